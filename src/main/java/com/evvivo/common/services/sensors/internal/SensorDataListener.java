package com.evvivo.common.services.sensors.internal;

/**
 * Receives the device's orientation and rotation as 4x4 matrices.
 */
interface SensorDataListener {

    void onAccuracyChanged(int accuracy);

    void onDeviceOrientationChanged(float[] orientationMatrix);

    void onDeviceRotationChanged(float[] rotationMatrix);
}
