/*
 * Holds the camera choices read at startup. Position and resolution have setters and default to
 * DEFAULT and AUTO. Focus mode, manual focus distance and the camera2 flag are final, with getters
 * only, so they keep their values below.
 */
package com.evvivo.common.startup;

import com.evvivo.common.annotations.internal.SdkPublicApi;
import com.evvivo.common.camera.CameraSettings;

/**
 * How the SDK starts its camera.
 */
@SdkPublicApi
public class StartupConfiguration {

    private CameraSettings.CameraPosition cameraPosition = CameraSettings.CameraPosition.DEFAULT;
    private CameraSettings.CameraResolution cameraResolution = CameraSettings.CameraResolution.AUTO;
    /**
     * Has no setter, so every instance reports CONTINUOUS.
     */
    private final CameraSettings.CameraFocusMode cameraFocusMode = CameraSettings.CameraFocusMode.CONTINUOUS;
    /**
     * Fixed at 0f; no setter changes it.
     */
    private final float cameraManualFocusDistance = 0f;
    /**
     * Fixed at true for every instance.
     */
    private final boolean camera2Enabled = true;

    public CameraSettings.CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public CameraSettings.CameraResolution getCameraResolution() {
        return cameraResolution;
    }

    public void setCameraResolution(CameraSettings.CameraResolution cameraResolution) {
        this.cameraResolution = cameraResolution;
    }

    public CameraSettings.CameraFocusMode getCameraFocusMode() {
        return cameraFocusMode;
    }

    public float getCameraManualFocusDistance() {
        return cameraManualFocusDistance;
    }

    public boolean isCamera2Enabled() {
        return camera2Enabled;
    }
}
