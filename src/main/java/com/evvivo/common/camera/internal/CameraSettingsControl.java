/*
 * Settings a camera controller exposes: flash, facing, zoom, focus mode and manual focus distance,
 * the target texture, and the lists of camera ids and focus modes. CameraController1 implements it
 * alongside CameraController.
 */
package com.evvivo.common.camera.internal;

import com.evvivo.common.camera.CameraSettings;

/**
 * The settings of a running camera.
 */
public interface CameraSettingsControl {

    void setFlashEnabled(boolean flashEnabled);

    boolean isFlashOn();

    CameraSettings.CameraPosition getCameraPosition();

    void setCameraPosition(CameraSettings.CameraPosition cameraPosition);

    float getZoom();

    void setZoom(float zoom);

    /**
     * Zoom values run from 0 up to this maximum; in CameraController1 the maximum is the largest
     * zoom ratio, or 1 when there is none.
     */
    float getMaxZoom();

    CameraSettings.CameraFocusMode getFocusMode();

    void setFocusMode(CameraSettings.CameraFocusMode focusMode);

    float getManualFocusDistance();

    void setManualFocusDistance(float distance);

    boolean isManualFocusAvailable();

    void setTextureId(int textureId);

    String[] getCameraIds();

    String[] getSupportedFocusModes();
}
