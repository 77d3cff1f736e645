package com.evvivo.common.camera.internal;

import com.evvivo.common.jni.internal.NativeBinding;

import java.nio.ByteBuffer;

/**
 * This is the internal Camera interface used for native communication.
 */
class AndroidCameraInterface implements NativeBinding {

    /**
     * This is the native handle returned by getNativePtr(). The constructor zeroes it before
     * createNative() runs.
     */
    private long nativePtr;

    /**
     * Constructor
     *
     * @param cameraServicePtr - native CameraService instance
     */
    AndroidCameraInterface(long cameraServicePtr) {
        nativePtr = 0L;
        // The native object is created before the camera service pointer is handed to it.
        createNative();

        setCameraServicePointer(cameraServicePtr);
    }

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    /**
     * Update the camera image with an byte array.
     *
     * @param imageData the image bytes
     * @param byteLength the number of bytes
     */
    public native void update(byte[] imageData, int byteLength);

    /**
     * Update the camera image with an YUV image given as separate planes.
     *
     * @param yByteBuffer Y plane
     * @param uByteBuffer U plane
     * @param vByteBuffer V plane
     * @param yRowStride Y rowStride
     * @param uvRowStride UV rowStride
     * @param uvPixelStride UV pixelStride
     */
    public native void updateYUV(ByteBuffer yByteBuffer, ByteBuffer uByteBuffer, ByteBuffer vByteBuffer
            , int yRowStride, int uvRowStride, int uvPixelStride);

    /**
     * Set the target TextureId for this camera feed.
     *
     * @param textureId the TextureId
     */
    public native void setTargetTextureId(int textureId);

    /**
     * These setters pass camera state straight to the native side. Nothing is checked or stored in
     * Java.
     */
    public native void updateCameraFieldOfView(float horizontalFOV);
    public native void updatePreviewSize(int previewWidth, int previewHeight);
    public native void setCameraPosition(boolean front);
    public native void setCameraLandscape(boolean landscape);
    public native void setCameraMirrored(boolean mirrored);
    public native void setSensorPositioning(boolean isAccurate, boolean isUpsidedown);
    public native void setCoreRendering(boolean isEnabled);
    public native void stopCamera();

    private native void setCameraServicePointer(long cameraServicePointer);
    @Override
    public native void createNative();
    @Override
    public native void destroyNative();
}
