/*
 * Builds orientation from the rotation vector sensor. One framework listener copies each reading
 * into a worker thread, which converts it to a rotation matrix in the base class's sensorMatrix.
 * The base class creates the worker before registering and unregisters before discarding it, so
 * the listener checks for a null worker and logs instead. Accuracy changes go to the owning
 * SensorInstance only when they differ from the last value seen.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import androidx.annotation.NonNull;

final class RotationVectorManager extends SensorManagerBase {

    private static final String TAG = "RotationVectorManager";
    /**
     * The -1 starting value lets the first report through unless that report is also -1.
     */
    private int lastAccuracy = -1;


    RotationVectorManager(@NonNull Context context, @NonNull SensorInstance instance) {
        super(context, instance);
    }


    @Override
    protected SensorEventProcessor createWorker(@NonNull Context context, @NonNull SensorInstance _instance) {
        return new RotationVectorWorker(context, _instance);
    }


    @Override
    protected void registerSensors() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            // instance.sensorType serves as the sampling rate for the registration.
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), instance.sensorType);
        }
    }


    @Override
    protected void unregisterSensors() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }


    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (accuracy != lastAccuracy) {
                lastAccuracy = accuracy;

                instance.dispatchAccuracyChanged(lastAccuracy);
            }
        }


        @Override
        public void onSensorChanged(SensorEvent event) {
            // createWorker here always builds a RotationVectorWorker, so the cast matches whenever
            // worker is set.
            if (worker != null) {
                ((RotationVectorWorker) worker).setRotationVector(event.values);
            } else {
                Log.w(TAG, "Sensor Worker is not available.");
            }
        }
    };


    private static class RotationVectorWorker extends SensorEventProcessor {
        /**
         * Volatile because the sensor callback writes it and the worker thread reads it.
         */
        private volatile float[] rotationVector;


        private RotationVectorWorker(@NonNull Context context, @NonNull SensorInstance _instance) {
            super(context, _instance);
        }


        @SuppressWarnings("WeakerAccess")
        void setRotationVector(float[] values) {
            // Keeps a copy of event.values, which the framework reuses while the worker thread reads.
            rotationVector = values.clone();
        }


        @Override
        boolean computeOrientation() {
            // Stays false, so the base loop keeps polling, until the first event arrives.
            if (rotationVector != null) {
                // Fills the 16-element sensorMatrix as a 4x4 matrix, because
                // getRotationMatrixFromVector picks the layout from the array length.
                SensorManager.getRotationMatrixFromVector(sensorMatrix, rotationVector);

                return true;
            }

            return false;
        }
    }
}
