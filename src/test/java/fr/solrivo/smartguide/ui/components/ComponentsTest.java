package fr.solrivo.smartguide.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.components.map.SMAMapView;
import fr.solrivo.smartguide.ui.components.map.listener.MapCalloutClickListener;
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager;
import fr.solrivo.smartguide.utils.PermissionManager;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    private final List<String> events = new ArrayList<>();

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void dialogShowsItsLayoutAndItsPositiveButtonReachesTheListener() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        new PermissionManager().requestLocation(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.ANDROID_PERMISSION_LOCATION_DENIED), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_button_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void listBindsItsDataViewsAndReportsTheTappedOne() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SMAListView list = new SMAListView(activity);
        activity.setContentView(list);
        List<SMADataView> rows = new ArrayList<>();
        for (String title : Arrays.asList("Loom", "Shuttle")) {
            SMADataView row = new SMADataView(R.layout.list_row_menu);
            row.setTitle(title);
            rows.add(row);
        }
        list.initData(1, rows, (itemView, dataView) -> {
            ((TextView) itemView.findViewById(R.id.row_title)).setText(dataView.getTitle());
            itemView.setOnClickListener(v -> events.add(dataView.getTitle()));
        });
        layout(list, 720, 1280);
        assertEquals(2, list.getChildCount());
        assertEquals("Shuttle", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList("Shuttle"), events);
    }

    @Test
    public void theMainScreensPagerRefusesSwipes() {
        MainActivity activity = (MainActivity) StartApp.start();
        SMAViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        long now = SystemClock.uptimeMillis();
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 400, 0)));
        pager.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pager.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 400, 0));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void audioPlayerPlaysPausesReportsItsProgressAndItsEnd() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SMAAssetManager assetManager = MainApp.getSession(0).assetManager;
        List<int[]> progress = new ArrayList<>();
        SMAAudioPlayer player = new SMAAudioPlayer(MainApp.getInstance(), assetManager, "audio_loom", new SMAAudioPlayerListener() {
            @Override public void onSongProgress(int current, int duration) { progress.add(new int[]{current, duration}); }
            @Override public void onSongFinish(int numberPlays) { events.add("finished " + numberPlays); }
        });
        assertEquals(2000, player.getMaxTimeMilli());
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(player.isPlaying());
        assertFalse(progress.isEmpty());
        assertEquals(2000, progress.get(progress.size() - 1)[1]);
        player.pause();
        assertFalse(player.isPlaying());
        player.seekTo(1900);
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("finished 1"), events);
        player.release();
    }

    @Test
    public void webViewReadsARelativePageFromTheSessionAndHandsLinksToItsListener() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SMAAssetManager assetManager = new SMAAssetManager(activity);
        assetManager.setExtensionDirectory("guide/");
        SMAWebView webView = new SMAWebView(activity);
        SMAWebViewListener listener = new SMAWebViewListener() {
            @Override public void onUrlLoadProgress(int progress, int max) { }
            @Override public void onUrlCall(String url) { events.add(url); }
        };
        webView.loadPath("pages/visit.html", assetManager, listener);
        assertEquals("file:///android_asset/guide/pages/visit.html", shadowOf(webView).getLastLoadedUrl());
        webView.loadPath("https://example.org/", assetManager, listener);
        assertEquals("https://example.org/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "poi://3"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "action://play_audio?file=a.mp3"));
        assertEquals(Arrays.asList("poi://3", "action://play_audio?file=a.mp3"), events);
    }

    @Test
    public void mapPlacesAPinFromItsCoordinatesAfterDefineBounds() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SMAMapView map = new SMAMapView(activity);
        map.init(1000, 500, (fileName, context) -> null, new MapCalloutClickListener() {
            @Override public void onCalloutClick(int pinIdx) { events.add("open " + pinIdx); }
            @Override public android.graphics.drawable.Drawable getCalloutDisclosureDrawable() { return null; }
        });
        map.setScaleLimits(0f, 3f);
        map.setScale(1f);
        // the map spans longitudes 3.0 to 4.0 and latitudes 46.0 (top) to 45.5 (bottom)
        map.defineBounds(3.0f, 46.0f, 4.0f, 45.5f);
        map.addPin(3.25, 45.75, null, "Loom hall", 7);
        FrameLayout root = new FrameLayout(activity);
        root.addView(map, new ViewGroup.LayoutParams(1000, 500));
        activity.setContentView(root);
        layout(root, 1000, 500);
        View pin = map.getPin(7);
        // a quarter of the width, half of the height; the pin's bottom centre is on the point
        assertEquals(250, pin.getLeft() + pin.getWidth() / 2, 1);
        assertEquals(250, pin.getBottom(), 1);
        pin.performClick();
        layout(root, 1000, 500);
        map.getCallout().performClick();
        assertEquals(Arrays.asList("open 7"), events);
    }
}
