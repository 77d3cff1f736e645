/*
 * Checks that one rotation-vector reading sent through Robolectric's sensor manager reaches a
 * DeviceMotionService listener as a 4x4 matrix, and that the lifecycle listener hears the start
 * and the stop. The gyroscope feature and the rotation sensor are registered before the service is
 * built. The service is then initialized, given its data listener, started and sent the event, and
 * the test waits on a latch for the rotation before checking the matrix.
 */
package com.evvivo.common.services.sensors.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceMotionServiceTest {

    @Test
    public void theRotationSensorReachesTheListenersAsMatrices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensorManager = shadowOf(sensorManager);
        Sensor rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowSensorManager.addSensor(rotationSensor);

        // A thread-safe list because the lifecycle callbacks are not assumed to run on the test
        // thread.
        List<String> lifecycle = new CopyOnWriteArrayList<>();
        DeviceMotionService service = new DeviceMotionService(context, new SensorLifecycleListener() {
            @Override public void onSensorsStarted() { lifecycle.add("started"); }
            @Override public void onSensorsStopped() { lifecycle.add("stopped"); }
        });
        service.initialize(0);
        CountDownLatch rotation = new CountDownLatch(1);
        float[][] received = new float[1][];
        // Counted atomically for the same reason, and read only after stop.
        java.util.concurrent.atomic.AtomicInteger rotations = new java.util.concurrent.atomic.AtomicInteger();
        service.addListener(new SensorDataListener() {
            @Override public void onAccuracyChanged(int accuracy) { }
            @Override public void onDeviceOrientationChanged(float[] matrix) { }
            @Override public void onDeviceRotationChanged(float[] matrix) {
                // A copy, so later writes to the passed array cannot change what the assertions
                // read.
                received[0] = matrix.clone();
                rotations.incrementAndGet();
                rotation.countDown();
            }
        });
        service.start();
        assertTrue(service.isStarted());

        // the identity rotation (x, y, z, w = 0, 0, 0, 1)
        SensorEvent event = SensorEventBuilder.newBuilder(rotationSensor, new float[]{0f, 0f, 0f, 1f}).build();
        shadowSensorManager.sendSensorEventToListeners(event);

        assertTrue("rotation dispatched", rotation.await(5, TimeUnit.SECONDS));
        // 16 entries make a 4x4 matrix.
        assertEquals(16, received[0].length);
        // the device rotation turns the identity by 180 degrees about x: y and z are flipped
        assertEquals(-1f, received[0][10], 1e-4f);
        service.stop();
        // added before the start, the listener hears the one rotation once
        assertEquals(1, rotations.get());
        service.teardown();
        // Exactly one started and one stopped, in that order, across start, stop and teardown.
        assertEquals(List.of("started", "stopped"), lifecycle);
    }
}
