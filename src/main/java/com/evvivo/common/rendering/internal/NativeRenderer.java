/*
 * Wraps a pointer to a renderer in the native core and exposes that renderer's lifecycle and
 * drawing calls as native methods. The pointer is set once in the constructor and never changes.
 */
package com.evvivo.common.rendering.internal;

/**
 * The native core's renderer: it draws the camera picture and the AR content.
 */
public class NativeRenderer {

    /**
     * Received from the caller and returned unchanged by getNativePtr.
     */
    private final long rendererInterfacePtr;

    public NativeRenderer(long rendererInterfacePtr) {
        this.rendererInterfacePtr = rendererInterfacePtr;
    }

    public long getNativePtr() {
        return rendererInterfacePtr;
    }

    public native void onDrawFrame();

    public native void onPause();

    public native void onResume();

    public native void onSurfaceChanged(int width, int height, int displayRotation);

    public native void onSurfaceCreated();

    public native void onUpdate();

    public native void destroy();

    public native void setRenderingAPI(int renderingAPI);
}
