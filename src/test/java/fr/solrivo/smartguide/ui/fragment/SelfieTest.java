/*
 * Tests the selfie screen from end to end, and the picture composition on its own. The first test
 * adds a front camera, opens the selfie fragment and answers its camera request. It then picks a
 * filter, hands over a picture, checks the composed bitmap, and saves it to Pictures/Selfies. It
 * also makes a save fail and opens the gallery. The second test calls the presenter's composition
 * on small bitmaps to show how the filter is scaled.
 */
package fr.solrivo.smartguide.ui.fragment;

import static fr.solrivo.smartguide.StartApp.current;
import static fr.solrivo.smartguide.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.selfie.SelfieFragment;
import fr.solrivo.smartguide.ui.fragment.selfie.SelfiePresenter;
import fr.solrivo.smartguide.utils.StructureManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * Native graphics mode gives real Bitmap pixels, which the getPixel checks on composed pictures
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfieTest {

    @Test
    public void selfieShowsTheFiltersComposesThePictureAndKeepsIt() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is added as front-facing so the fragment has a camera to open and preview.
        ShadowCamera.addCameraInfo(0, front);
        MainActivity activity = (MainActivity) StartApp.start();
        // The start-up requests are refused, so the last requested permission checked below is the
        // one the selfie fragment asks for.
        StartApp.answerPermissions(activity, false);
        activity.replaceFragment(StructureManager.getSelfieViewController(activity, "Selfie"));
        idle(1000);
        SelfieFragment selfie = (SelfieFragment) current(activity);
        // the visitor allows the camera: it opens and previews
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        StartApp.answerPermissions(activity, true);
        // The opened camera sits in a private field, read by reflection so its shadow can tell
        // whether the preview runs.
        java.lang.reflect.Field camera = SelfieFragment.class.getDeclaredField("camera");
        camera.setAccessible(true);
        assertTrue(shadowOf((Camera) camera.get(selfie)).isPreviewing());
        View view = selfie.getView();
        RecyclerView filters = view.findViewById(R.id.selfie_filters);
        assertEquals(2, filters.getAdapter().getItemCount());
        // A RecyclerView creates its item views only once measured and laid out; without these two
        // calls getChildAt(1) would be null.
        filters.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 720, 200);
        filters.getChildAt(1).findViewById(R.id.selfie_filters_item_image).performClick();
        // Clicking the item at position 1 gives filter 2, so the fragment numbers its filters from
        // one.
        assertEquals(2, selfie.getSelectedFilter());

        // the camera hands its picture over
        Bitmap picture = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        selfie.onPictureTaken(picture);
        Bitmap composed = selfie.getSelfie();
        // The 40 by 60 picture comes out 1500 wide, so the selfie's size does not follow the
        // camera picture's size.
        assertEquals(1500, composed.getWidth());
        assertEquals(View.VISIBLE, view.findViewById(R.id.selfie_image).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.selfie_edit_controls).getVisibility());
        // the filter's band lies over the bottom of the picture, the picture shows above it
        assertEquals(Color.RED, composed.getPixel(750, 100));
        assertEquals(0xFF1565C0, composed.getPixel(10, 2240));

        view.findViewById(R.id.selfie_save).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Selfies");
        // The save runs on another thread, so this polls up to 100 times 50 ms, five seconds in
        // all, until a file appears.
        for (int i = 0; i < 100 && (folder.list() == null || folder.list().length == 0); i++)
            Thread.sleep(50);
        assertEquals(1, folder.list().length);
        // storage that can't be written: the save fails on its own thread, and the app goes on
        for (File saved : folder.listFiles())
            saved.delete();
        folder.delete();
        // A plain file now stands where the folder was, so the next save has no folder to write
        // into.
        assertTrue(folder.createNewFile());
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Uncaught exceptions of the saving thread land in this list instead of the app's handler;
        // the list is copy-on-write because they arrive off the test thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            view.findViewById(R.id.selfie_save).performClick();
            Thread.sleep(500);
        } finally {
            // Restored in finally so that a failure here still leaves later tests with the app's
            // handler.
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }
        assertEquals(java.util.List.of(), crashes);

        view.findViewById(R.id.selfie_gallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals("image/*", gallery.getType());
    }

    @Test
    public void theFilterIsStretchedOverTheWholeSelfie() {
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        Bitmap filter = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        filter.setPixel(0, 0, Color.BLUE);
        // Worked case: in the 2 by 2 filter only (0,0) is blue, and the rest stays transparent, as
        // in any new bitmap. Stretched to 1500 by 2250, (100,100) falls in the filter's top-left
        // quarter and reads blue. (1400,2200) falls in its transparent bottom-right quarter, where
        // the green picture shows through.
        Bitmap selfie = new SelfiePresenter().assemblePictureAndFilter(picture, filter);
        assertEquals(2250, selfie.getHeight());
        assertEquals(Color.BLUE, selfie.getPixel(100, 100));
        assertEquals(Color.GREEN, selfie.getPixel(1400, 2200));
    }
}
