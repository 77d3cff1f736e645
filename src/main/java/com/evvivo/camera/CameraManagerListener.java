package com.evvivo.camera;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * an Interface to receive camera events.
 */
@SdkPublicApi
public interface CameraManagerListener {
    /**
     * is called when the camera has been opened.
     */
    @SdkPublicApi void onCameraOpen();

    /**
     * is called when the camera has been released.
     */
    @SdkPublicApi void onCameraReleased();

    /**
     * is called when the camera could not be opened successfully.
     */
    @SdkPublicApi void onCameraOpenFailure();

    /**
     * is called when an error occurred within the manager.
     *
     * @param code the error code.
     * @param error the error description.
     */
    @SdkPublicApi void onError(int code, String error);
}
