/*
 * Builds orientation from the magnetometer and accelerometer. Two framework listeners copy each
 * new reading into a worker thread, which low-pass filters both and turns them into a rotation
 * matrix in the base class's sensorMatrix. The base class creates the worker before registering
 * the listeners and unregisters them before discarding the worker, so the listeners check for a
 * null worker and log instead of failing. Accuracy changes come from the magnetometer listener
 * alone and go to the owning SensorInstance.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import androidx.annotation.NonNull;

final class CompassAccelerometerManager extends SensorManagerBase {

    private static final String TAG = "CompassAccelerometerMng";
    /**
     * Starts at -1 so the first accuracy report is forwarded unless it is also -1; repeats of the
     * same value are dropped.
     */
    private int lastAccuracy = -1;


    CompassAccelerometerManager(@NonNull Context context, @NonNull SensorInstance instance) {
        super(context, instance);
    }


    @Override
    protected SensorEventProcessor createWorker(@NonNull Context context, @NonNull SensorInstance instance) {
        return new CompassAccelerometerWorker(context, instance);
    }


    @Override
    protected void registerSensors() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);


        if (sensorManager != null) {
            // instance.sensorType is passed as the sampling rate; DeviceMotionService sets it to
            // SENSOR_DELAY_GAME.
            sensorManager.registerListener(compassListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), instance.sensorType);
            sensorManager.registerListener(accelerometerListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), instance.sensorType);
        }
    }


    @Override
    protected void unregisterSensors() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            sensorManager.unregisterListener(compassListener);
            sensorManager.unregisterListener(accelerometerListener);
        }
    }


    private SensorEventListener compassListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Only changes are dispatched: reports of 2, 2, 3 forward 2 and then 3.
            if (accuracy != lastAccuracy) {
                lastAccuracy = accuracy;

                instance.dispatchAccuracyChanged(lastAccuracy);
            }
        }


        @Override
        public void onSensorChanged(SensorEvent event) {
            // createWorker in this class always builds a CompassAccelerometerWorker, so the cast
            // matches whenever worker is set.
            if (worker != null) {
                ((CompassAccelerometerWorker) worker).setMagnetometerValues(event.values);
            } else {
                Log.w(TAG, "Sensor Worker is not available.");
            }
        }
    };


    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }


        @Override
        public void onSensorChanged(SensorEvent event) {
            if (worker != null) {
                ((CompassAccelerometerWorker) worker).setAccelerometerValues(event.values);
            } else {
                Log.w(TAG, "Sensor Worker is not available.");
            }
        }
    };


    private static class CompassAccelerometerWorker extends SensorEventProcessor {
        /**
         * Static, so every worker of this class shares one filter instance.
         */
        private static final LowPassFilter lowPassFilter = new LowPassFilter(25);

        /*
         * Receives the inclination matrix computed by SensorManager.getRotationMatrix.
         */
        private final float[] rotationMatrix = new float[16];
        /**
         * Filter outputs, kept between passes and rewritten by each filter call.
         */
        private float[] filteredAccelerometer = new float[3];
        private float[] filteredMagnetometer = new float[3];
        /**
         * Volatile because the sensor callbacks write these fields and the worker thread reads
         * them.
         */
        private volatile float[] accelerometerValues;
        private volatile float[] magnetometerValues;


        CompassAccelerometerWorker(@NonNull Context context, @NonNull SensorInstance instance) {
            super(context, instance);
        }


        @SuppressWarnings("WeakerAccess")
        void setAccelerometerValues(float[] values) {
            // Stores a copy: the framework reuses the event's array while the worker thread reads.
            accelerometerValues = values.clone();
        }


        @SuppressWarnings("WeakerAccess")
        void setMagnetometerValues(float[] values) {
            // Copied for the same reason as the accelerometer values.
            magnetometerValues = values.clone();
        }


        @Override
        boolean computeOrientation() {
            // Returns false, so the base loop tries again, until both sensors have delivered at
            // least one reading.
            if (accelerometerValues != null && magnetometerValues != null) {
                lowPassFilter.filter(accelerometerValues, filteredAccelerometer);
                lowPassFilter.filter(magnetometerValues, filteredMagnetometer);
                // Writes the device rotation into sensorMatrix, which run() in the base class
                // reads after this returns true.
                SensorManager.getRotationMatrix(sensorMatrix, rotationMatrix, filteredAccelerometer, filteredMagnetometer);

                return true;
            }

            return false;
        }
    }
}
