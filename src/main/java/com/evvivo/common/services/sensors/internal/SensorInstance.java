/*
 * Connects listeners to one sensor backend, chosen at construction: the rotation vector path when
 * the device reports a gyroscope, otherwise the compass and accelerometer path. The backend runs
 * only while the instance is STARTED and has at least one listener. start, stop, addListener and
 * removeListener each start or stop it when that condition changes. The dispatch methods pass
 * worker results to every listener.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("WeakerAccess")
final class SensorInstance {
    @Retention(RetentionPolicy.SOURCE)
    @interface SensorHint {
    }

    final int sensorType;
    private final SensorManagerBase manager;
    /**
     * Copy-on-write, so the worker thread can iterate while other threads add or remove;
     * duplicates are kept, so a listener added twice is called twice per event.
     */
    private final List<SensorDataListener> listeners = new CopyOnWriteArrayList<>();
    private SensorState state = SensorState.INITIALIZED;


    SensorInstance(@NonNull Context context, @SensorHint int sensorType) {
        this.sensorType = sensorType;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            // use rotationVector manager
            manager = new RotationVectorManager(context, this);
        } else {
            // use compass/accelerometer manager.
            manager = new CompassAccelerometerManager(context, this);
        }
    }


    void start() {
        state = SensorState.STARTED;

        // With no listeners the backend stays off; the first addListener will start it.
        if (!listeners.isEmpty()) {
            manager.start();
        }
    }


    void stop() {
        state = SensorState.STOPPED;

        if (!listeners.isEmpty()) {
            manager.stop();
        }
    }


    void destroy() {
        state = SensorState.DESTROYED;

        // After this, addListener no longer starts the backend, because state is no longer
        // STARTED.
        listeners.clear();
    }


    void addListener(@NonNull SensorDataListener listener) {
        // Checked before adding, so only the change from zero to one listener starts the backend.
        if (listeners.isEmpty() && state == SensorState.STARTED) {
            manager.start();
        }

        listeners.add(listener);
    }


    void removeListener(@NonNull SensorDataListener listener) {
        listeners.remove(listener);

        // Checked after removal, so going from one listener to zero while started stops the
        // backend.
        if (listeners.isEmpty() && state == SensorState.STARTED) {
            manager.stop();
        }
    }


    void dispatchAccuracyChanged(int accuracy) {
        for (SensorDataListener listener : listeners) {
            listener.onAccuracyChanged(accuracy);
        }
    }


    /**
     * The same array object goes to every listener and is overwritten on the worker's next pass,
     * so a listener that keeps it needs a copy.
     */
    void dispatchDeviceOrientation(float[] deviceOrientation) {
        for (SensorDataListener listener : listeners) {
            listener.onDeviceOrientationChanged(deviceOrientation);
        }
    }


    void dispatchDeviceRotation(float[] deviceRotation) {
        for (SensorDataListener listener : listeners) {
            listener.onDeviceRotationChanged(deviceRotation);
        }
    }


    private enum SensorState {
        INITIALIZED,
        STARTED,
        STOPPED,
        DESTROYED
    }
}
