/*
 * Base class for the sensor backends. start creates a fresh worker thread and then registers the
 * subclass's sensor listeners; stop unregisters them and waits for the thread to end. Subclasses
 * feed raw readings into the worker and implement computeOrientation to fill sensorMatrix. The
 * worker's loop then derives two matrices from it and dispatches both through the SensorInstance.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.opengl.Matrix;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.camera.internal.CameraUtils;
import com.evvivo.common.rendering.internal.RenderLoopController;

abstract class SensorManagerBase {

    protected final Context context;
    final SensorInstance instance;
    @Nullable
    SensorEventProcessor worker;


    SensorManagerBase(@NonNull Context context, @NonNull SensorInstance instance) {
        this.context = context;
        this.instance = instance;
    }


    void start() {
        // A new thread is made on each start because a finished Thread cannot be started again; it
        // exists before registerSensors so the first callbacks find it.
        worker = createWorker(context, instance);
        worker.start();

        registerSensors();
    }


    void stop() {
        // Unregistered first, so no callback reaches the worker while it is being stopped.
        unregisterSensors();

        if (worker != null) {
            worker.interrupt();
            try {
                // Waits until run() leaves its loop; if this wait is interrupted the error is
                // logged and the reference is still cleared.
                worker.join();
            } catch (InterruptedException exception) {
                Log.e("SensorInstanceManager", "Stopping the SensorWorker was interrupted.", exception);
            }

            worker = null;
        }
    }


    protected abstract void unregisterSensors();


    protected abstract void registerSensors();


    protected abstract SensorEventProcessor createWorker(@NonNull Context context, @NonNull SensorInstance instance);


    protected abstract static class SensorEventProcessor extends Thread {
        private final Context context;
        private final SensorInstance instance;
        /**
         * Written by subclasses in computeOrientation and read by run() on this same thread.
         */
        float[] sensorMatrix = new float[16];
        private float[] tempMatrix = new float[16];
        private float[] resultMatrix = new float[16];
        private float[] portraitMatrix = new float[16];
        /**
         * The loop never blocks, so the interrupt flag alone would not end it; interrupt() sets
         * this flag as well.
         */
        private volatile boolean stopRequested = false;


        SensorEventProcessor(@NonNull Context context, @NonNull SensorInstance instance) {
            super("SensorEventProcessor");
            this.context = context;
            this.instance = instance;
        }


        abstract boolean computeOrientation();


        @Override
        public void interrupt() {
            super.interrupt();

            stopRequested = true;
        }


        @Override
        public void run() {
            while (!stopRequested) {
                // Polls without pausing until the subclass has data.
                if (!computeOrientation()) {
                    continue;
                }

                // Set the tempMatrix to a rotation of 90 degrees about the x-axis.
                Matrix.setRotateM(tempMatrix, 0, 90, 1, 0, 0);

                // Multiply the sensorMatrix by the tempMatrix and store the result in resultMatrix.
                Matrix.multiplyMM(resultMatrix, 0, sensorMatrix, 0, tempMatrix, 0);

                instance.dispatchDeviceOrientation(resultMatrix);

                // Device rotation is built separately: a 180 degree turn about x is applied before
                // sensorMatrix.
                Matrix.setRotateM(tempMatrix, 0, 180, 1, 0, 0);
                Matrix.multiplyMM(resultMatrix, 0, tempMatrix, 0, sensorMatrix, 0);

                // On devices whose natural orientation is portrait, the rotation is also turned
                // -90 degrees about z.
                if (!CameraUtils.isDefaultOrientationLandscape(context)) {
                    // Set the tempMatrix to a rotation of -90 degrees about the z-axis.
                    Matrix.setRotateM(tempMatrix, 0, -90, 0, 0, 1);

                    // Multiply the resultMatrix by tempMatrix (portrait to landscape) and store the result again in resultMatrix.
                    Matrix.multiplyMM(portraitMatrix, 0, tempMatrix, 0, resultMatrix, 0);
                    // portraitMatrix serves as a scratch buffer because multiplyMM must not write
                    // into one of its own inputs.
                    System.arraycopy(portraitMatrix, 0, resultMatrix, 0, 16);
                }

                instance.dispatchDeviceRotation(resultMatrix);

                // When the render loop is not running, the thread ends on its own, and a later
                // stop() returns from join at once.
                if (!RenderLoopController.INSTANCE.isRunning()) {
                    return;
                }
            }
        }
    }
}
