package com.evvivo.common.camera.internal;

/**
 * Camera events. A camera implementation reports started, stopped and error; whoever listens to
 * the camera service hears them as opened, released and open failure.
 */
public interface CameraCallback {

    void onCameraOpened();

    void onCameraReleased();

    void onCameraOpenFailure();

    default void onCameraStarted() {
        onCameraOpened();
    }

    default void onCameraStopped() {
        onCameraReleased();
    }

    default void onCameraError() {
        onCameraOpenFailure();
    }
}
