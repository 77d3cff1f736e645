/*
 * Declares the public camera controls: flash on, off and its state; which way the camera faces;
 * the zoom level against its maximum; focus mode and manual focus distance, with a check for
 * whether manual focus exists; the texture that receives the frames; and a single listener.
 */
package com.evvivo.camera;

import com.evvivo.common.annotations.internal.SdkPublicApi;
import com.evvivo.common.camera.CameraSettings;

/**
 * Controls the camera the SDK runs.
 */
@SdkPublicApi
public interface CameraManager {

    void disableCameraFlashLight();

    void enableCameraFlashLight();

    CameraSettings.CameraPosition getCameraPosition();

    float getCurrentZoomLevel();

    CameraSettings.CameraFocusMode getFocusMode();

    CameraManagerListener getListener();

    float getManualFocusDistance();

    float getMaxZoomLevel();

    boolean isCameraFlashLightEnabled();

    boolean isManualFocusAvailable();

    void setCameraPosition(CameraSettings.CameraPosition cameraPosition);

    void setFocusMode(CameraSettings.CameraFocusMode focusMode);

    void setListener(CameraManagerListener listener);

    void setManualFocusDistance(float focusDistance);

    void setTextureId(int textureId);

    void setZoomLevel(float zoomLevel);
}
