/*
 * Wraps a SensorInstance as a named Service. initialize builds the sensor instance and a native
 * listener and returns the native pointer. start and stop hand the stored listener set to the
 * sensors and notify the optional SensorLifecycleListener, and teardown releases both. The
 * listener set survives stop, so each start registers every listener again.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.SensorManager;

import com.evvivo.common.Service;

import java.util.HashSet;

public class DeviceMotionService implements Service {

    public final static String DEVICE_MOTION_NAME = "device_motion";

    private ServiceState state = ServiceState.STOPPED;
    private final Context context;
    private final SensorLifecycleListener sensorHandler;
    private SensorInstance sensorInstance;
    private AndroidDeviceMotionInterface nativeInterface;

    /**
     * Listeners remembered across start and stop; null until initialize.
     */
    private HashSet<SensorDataListener> listeners;

    public DeviceMotionService(Context context, SensorLifecycleListener sensorHandler) {
        this.sensorHandler = sensorHandler;
        this.context = context;
    }

    @Override
    public long initialize(long config) {
        // SENSOR_DELAY_GAME becomes the sampling rate the managers pass when they register
        // sensors.
        sensorInstance = new SensorInstance(context, SensorManager.SENSOR_DELAY_GAME);
        nativeInterface = new AndroidDeviceMotionInterface();
        listeners = new HashSet<>();
        listeners.add(nativeInterface);

        return nativeInterface.getNativePtr();
    }

    @Override
    public boolean start() {
        if (sensorInstance != null) {
            // State is set before sensorInstance.start(), so when the loop adds the first
            // listener, SensorInstance sees STARTED and starts its manager.
            state = ServiceState.STARTED;

            sensorInstance.start();
            for (SensorDataListener sensorDataListener: listeners) {
                sensorInstance.addListener(sensorDataListener);
            }
        }

        if (sensorHandler != null) {
            sensorHandler.onSensorsStarted();
        }

        // Reports true even when initialize was never called; in that case only the handler is
        // notified.
        return true;
    }

    @Override
    public boolean isStarted() {
        return state.equals(ServiceState.STARTED);
    }

    @Override
    public void stop() {
        if (sensorInstance != null) {
            state = ServiceState.STOPPED;

            // stop() halts the manager if listeners exist; the removals below then find state
            // STOPPED and do not stop it a second time.
            sensorInstance.stop();
            for (SensorDataListener sensorDataListener: listeners) {
                sensorInstance.removeListener(sensorDataListener);
            }
        }

        if (sensorHandler != null) {
            sensorHandler.onSensorsStopped();
        }
    }


    @Override
    public void teardown() {
        if (sensorInstance != null) {
            sensorInstance.destroy();
            nativeInterface.destroyNative();
        }
    }

    /**
     * Requires initialize() first, because listeners and sensorInstance are null before it. Before
     * start() the listener only joins the set, which start() hands to the sensors.
     */
    public void addListener(SensorDataListener sensorDataListener) {
        listeners.add(sensorDataListener);
        if (isStarted()) {
            sensorInstance.addListener(sensorDataListener);
        }
    }

    /**
     * While the service is started, removing the last listener makes SensorInstance stop its
     * manager.
     */
    public void removeListener(SensorDataListener sensorDataListener) {
        listeners.remove(sensorDataListener);
        sensorInstance.removeListener(sensorDataListener);
    }
}
