/*
 * Runs the app's AR screen under Robolectric from start to recognition. It puts a license key into
 * the view controller description at index 15, opens it, and checks that the fragment took that
 * key and put a CustomSurfaceView first in its AR layout. It then completes loading the target
 * collection, builds an image tracker reporting to the fragment, starts device motion through the
 * SDK's private service manager and checks that two rotation readings arrive. Last, a target named
 * X_4 must bring up the POI full-screen fragment.
 */
package com.evvivo.tracker.internal;

import static fr.solrivo.smartguide.StartApp.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.LinearLayout;

import com.evvivo.EvvivoSDK;
import com.evvivo.tracker.ImageTarget;
import com.evvivo.tracker.ImageTrackerListener;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.EvvivoFragment;
import fr.solrivo.smartguide.ui.fragment.POIFullScreenFragment;
import fr.solrivo.smartguide.utils.evvivo.CustomSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The AR screen. The SDK's native core is a no-op stand-in, so the test plays its part: it loads
 * the target collection and recognises a target by calling the Java methods the core calls.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvivoScreenTest {

    /**
     * Reads a private field declared on the object's own class; an inherited field is not found,
     * and getDeclaredField throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The native core's device-motion input: the stand-in core keeps nothing, so this one counts. */
    @Implements(className = "com.evvivo.common.services.sensors.internal.AndroidDeviceMotionInterface")
    public static class ShadowCoreMotion {
        /**
         * Static so the test can read what the shadow instance stored, and thread-safe because the
         * readings are polled from the test thread.
         */
        static final List<float[]> rotations = new CopyOnWriteArrayList<>();

        @Implementation
        protected void onDeviceRotationChanged(float[] matrix) {
            rotations.add(matrix.clone());
        }
    }

    @Test
    @Config(shadows = ShadowCoreMotion.class)
    public void aRecognisedImageNamedAfterAPOIOpensIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotationSensor);
        MainActivity activity = (MainActivity) StartApp.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ViewControllerDescription scan = MainApp.getSession(0).appStructure.getViewControllerDescription(15);
        // The map key is the text of the license key string resource, and the assertion below
        // shows the fragment read its key from that entry.
        scan.descriptions.put(activity.getString(R.string.evvivo_license_key), "key-of-the-structure");
        activity.replaceFragment(scan);
        // Half a second of main looper time lets the fragment transaction and the work it posts
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        EvvivoFragment screen = (EvvivoFragment) current(activity);
        assertEquals("key-of-the-structure", field(screen, "MY_SDK_LICENSE_KEY"));
        LinearLayout arLayout = screen.getView().findViewById(R.id.ar_layout);
        assertTrue(arLayout.getChildAt(0) instanceof CustomSurfaceView);

        TargetCollectionResourceInternal resource = (TargetCollectionResourceInternal) field(screen, "mTargetCollectionResource");
        resource.loadingFinished();
        TrackerManagerInternal trackerManager = (TrackerManagerInternal) ((EvvivoSDK) field(screen, "mEvvivoSDK")).getTrackerManager();
        // The fragment itself is passed as the tracker's listener, so a recognition reaches the
        // screen.
        ImageTrackerInternal tracker = new ImageTrackerInternal(trackerManager, resource, (ImageTrackerListener) screen, null);

        // the core starts the device motion; each rotation reading reaches it while the screen runs
        Object serviceManager = field(field(field(screen, "mEvvivoSDK"), "sdk"), "serviceManager");
        // The helper from the SDK test calls the private methods; device_motion names the service
        // to create and start.
        EvvivoSdkTest.callPrivate(serviceManager, "initService", new Class<?>[]{String.class, long.class}, "device_motion", 0L);
        EvvivoSdkTest.callPrivate(serviceManager, "startService", new Class<?>[]{String.class}, "device_motion");
        float[] last = null;
        for (float x : new float[]{0f, 0.5f}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationSensor, new float[]{x, 0f, 0f, 1f}).build());
            float[] previous = last;
            // Polls up to 100 times at 50 ms intervals until the newest stored matrix differs from
            // the one before this reading. For the first reading, previous is null, so any stored
            // matrix ends the wait.
            for (int i = 0; i < 100 && java.util.Arrays.equals(last, previous); i++) {
                Thread.sleep(50);
                last = ShadowCoreMotion.rotations.isEmpty() ? null : ShadowCoreMotion.rotations.get(ShadowCoreMotion.rotations.size() - 1);
            }
            assertFalse("reading " + x, java.util.Arrays.equals(last, previous));
        }
        // Only the name is set, so the screen has to map X_4 to a POI for the last assertion to
        // hold.
        tracker.targetRecognized(new ImageTarget("X_4", null, null, null, 0, null));
        // A second of main looper time lets the fragment replacement run before the current
        // fragment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(POIFullScreenFragment.class, current(activity).getClass());
    }
}
