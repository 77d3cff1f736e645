package com.evvivo.tracker.internal;

import static fr.solrivo.smartguide.StartApp.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The AR screen. The SDK's native core is a no-op stand-in, so the test plays its part: it loads
 * the target collection and recognises a target by calling the Java methods the core calls.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvivoScreenTest {

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aRecognisedImageNamedAfterAPOIOpensIt() throws Exception {
        MainActivity activity = (MainActivity) StartApp.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ViewControllerDescription scan = MainApp.getSession(0).appStructure.getViewControllerDescription(15);
        scan.descriptions.put(activity.getString(R.string.evvivo_license_key), "key-of-the-structure");
        activity.replaceFragment(scan);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        EvvivoFragment screen = (EvvivoFragment) current(activity);
        assertEquals("key-of-the-structure", field(screen, "MY_SDK_LICENSE_KEY"));
        LinearLayout arLayout = screen.getView().findViewById(R.id.ar_layout);
        assertTrue(arLayout.getChildAt(0) instanceof CustomSurfaceView);

        TargetCollectionResourceInternal resource = (TargetCollectionResourceInternal) field(screen, "mTargetCollectionResource");
        assertEquals("file:///android_asset/tracker.wtc", resource.getPath());
        resource.loadingFinished();
        TrackerManagerInternal trackerManager = (TrackerManagerInternal) ((EvvivoSDK) field(screen, "mEvvivoSDK")).getTrackerManager();
        ImageTrackerInternal tracker = new ImageTrackerInternal(trackerManager, resource, (ImageTrackerListener) screen, null);

        // a target that names no POI opens nothing
        tracker.targetRecognized(new ImageTarget("X_99", null, null, null, 0, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(EvvivoFragment.class, current(activity).getClass());
        tracker.targetRecognized(new ImageTarget("X_4", null, null, null, 0, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(POIFullScreenFragment.class, current(activity).getClass());
    }
}
