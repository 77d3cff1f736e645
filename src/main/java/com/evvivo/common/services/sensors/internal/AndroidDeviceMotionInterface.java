/*
 * Sends device accuracy, orientation and rotation, received as a SensorDataListener, straight to
 * native methods. The constructor calls createNative at once, so native setup happens when the
 * object is built.
 */
package com.evvivo.common.services.sensors.internal;

import com.evvivo.common.jni.internal.NativeBinding;

/**
 * Hands the device motion to the native core.
 */
class AndroidDeviceMotionInterface implements SensorDataListener, NativeBinding {

    /**
     * Set to zero before createNative runs, and written by no Java code after that.
     */
    private long nativePtr;

    AndroidDeviceMotionInterface() {
        nativePtr = 0L;
        createNative();
    }

    @Override
    public native void onAccuracyChanged(int accuracy);

    @Override
    public native void onDeviceOrientationChanged(float[] orientationMatrix);

    @Override
    public native void onDeviceRotationChanged(float[] rotationMatrix);

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    @Override
    public long getNativePtr() {
        return nativePtr;
    }
}
