/*
 * Checks two components under Robolectric. The first is the app's dialog, as PermissionManager
 * raises it when GPS is off on a plain AppCompatActivity. The second is the main screen's pager,
 * which must stay on its page when swiped.
 */
package fr.solrivo.smartguide.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager;
import fr.solrivo.smartguide.utils.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    @Test
    public void dialogShowsItsLayoutAndItsPositiveButtonReachesTheListener() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // GPS is switched off on the shadow LocationManager, so requestLocation shows the
        // location-denied dialog that the test then reads.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        new PermissionManager().requestLocation(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.ANDROID_PERMISSION_LOCATION_DENIED), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // The right button dismisses the dialog and starts the location settings screen, which
        // Robolectric records instead of opening.
        dialog.findViewById(R.id.dialog_button_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theMainScreensPagerRefusesSwipes() {
        MainActivity activity = (MainActivity) StartApp.start();
        SMAViewPager pager = activity.findViewById(R.id.pager);
        long now = SystemClock.uptimeMillis();
        // A press at x 600 is not intercepted. A move and a release 500 pixels to the left, 10 and
        // 20 ms later, then go straight to onTouchEvent, and the pager must stay on page 0.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 400, 0)));
        pager.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pager.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 400, 0));
        assertEquals(0, pager.getCurrentItem());
    }
}
