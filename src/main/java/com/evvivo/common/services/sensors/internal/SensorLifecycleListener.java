/*
 * Lets an implementer be notified when sensors start and when they stop.
 */
package com.evvivo.common.services.sensors.internal;

public interface SensorLifecycleListener {

    void onSensorsStarted();

    void onSensorsStopped();
}
