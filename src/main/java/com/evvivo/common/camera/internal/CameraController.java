package com.evvivo.common.camera.internal;

/**
 * One camera API (Camera1 or Camera2) that feeds its frames to the native core.
 */
interface CameraController {

    /**
     * @return the native handle of the camera interface
     */
    long initNative(long nativePtr);

    boolean startCamera();

    void stopCamera();

    void destroy();
}
