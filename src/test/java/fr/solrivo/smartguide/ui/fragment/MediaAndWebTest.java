/*
 * Robolectric tests of the media and web screens: the image gallery and its zoom, the video
 * player, how a web page's links route, the JavaScript bridge, and the game page's audio links.
 * Before each test, start makes every ShadowMediaPlayer source report a 2000 ms duration and
 * launches a fresh activity. open swaps in a screen by its view-controller index and idles.
 * current finds the visible screen through two levels of primary navigation fragments. click hands
 * a URL straight to the web view's client, as a tapped link would be, then idles.
 */
package fr.solrivo.smartguide.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.imageview.SMAZoomableImageView;
import fr.solrivo.smartguide.ui.components.video.SMAVideoView;
import fr.solrivo.smartguide.ui.fragment.selfie.SelfieFragment;
import fr.solrivo.smartguide.utils.JavascriptInterface;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Media images, the video player, web pages with their links and the App bridge, the game page.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaAndWebTest {

    /**
     * Set anew before each test by start.
     */
    private MainActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private Fragment current() {
        // The activity's primary navigation fragment hosts the screens, and the primary fragment
        // of its child manager is the screen shown; a missing level makes the chained call throw a
        // NullPointerException.
        return activity.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private Fragment open(int viewControllerIdx) {
        activity.replaceFragment(MainApp.getSession(0).appStructure.getViewControllerDescription(viewControllerIdx));
        idle();
        return current();
    }

    private String title() {
        // The text of the activity's title bar, which the screens set.
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    private void click(SMAWebView webView, String url) {
        // Only the client's routing of the URL runs here: no page is loaded. The boolean it
        // returns is ignored, and the tests check the intents and screens that result instead.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
    }

    @Before
    public void start() {
        // MediaInfo(2000, 0) gives every source a 2000 ms duration and no preparation delay; it is
        // set before the activity starts so that every player created afterwards sees it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity = (MainActivity) StartApp.start();
    }

    @Test
    public void theGalleryStepsThroughThePOIsImagesWhichZoom() {
        // Opens POI 1 of tour 1 through the shared helper and taps its additional-media button.
        POIScreensTest.openPOI(activity, 1, 1).getView().findViewById(R.id.poi_button_additional_media).performClick();
        idle();
        assertEquals(MediaPagerFragment.class, current().getClass());
        // The title shows the position of the image and the count, here the first of two.
        assertEquals("1/2", title());
        current().getView().findViewById(R.id.nextImage).performClick();
        idle();
        assertEquals("2/2", title());
        // The zoomable image of the pager's first child fragment; a zoom of 2 must read back as 2,
        // within 0.01.
        SMAZoomableImageView image = current().getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.media_image);
        image.zoomBy(2f, 100, 100);
        assertEquals(2f, image.getZoom(), 0.01f);
        // an image screen that names no media, with a display type, opens empty
        activity.replaceFragment(fr.solrivo.smartguide.utils.StructureManager.getImageViewController(activity, 0, 1));
        idle();
        assertEquals(MediaImageFragment.class, current().getClass());
    }

    @Test
    public void theVideoPlaysFromTheShippedFileAndPauses() {
        View video = open(13).getView();
        SMAVideoView player = video.findViewById(R.id.videoView);
        // The same button toggles playback: the first tap plays and the second pauses.
        player.findViewById(R.id.video_play_pause).performClick();
        assertTrue(player.isPlaying());
        player.findViewById(R.id.video_play_pause).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void theLinksOfAWebPageAct() {
        Fragment page = open(11);
        SMAWebView webView = page.getView().findViewById(R.id.web_view);
        // Screen 11 loads its page from the app's assets.
        assertEquals("file:///android_asset/visit.html", shadowOf(webView).getLastLoadedUrl());
        // Telephone links start a dial intent, mail links a chooser, and this video link a view
        // intent; each is read off the shadow's queue of started activities.
        click(webView, "tel:+33400000000");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        click(webView, "mailto:visit@example.org");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        click(webView, "https://www.youtube.com/watch?v=looms");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(webView, "poi://1");
        assertEquals(POIShortTextFragment.class, current().getClass());
        activity.onBackPressed();
        idle();
        click(webView, "action://play_movie?file=loom_film.mp4");
        assertEquals(VideoFragment.class, current().getClass());
        activity.onBackPressed();
        idle();
        // An ordinary web link opens a new web screen with that address, not the current one.
        click(webView, "https://example.org/history");
        assertEquals(WebViewFragment.class, current().getClass());
        SMAWebView history = current().getView().findViewById(R.id.web_view);
        assertEquals("https://example.org/history", shadowOf(history).getLastLoadedUrl());
        // a page that names no title shows its address
        assertEquals("example.org/history", title());
        // in that page a link of the same site loads in place; another site opens outside the app, away from the App bridge
        click(history, "https://example.org/timeline");
        assertEquals("https://example.org/timeline", shadowOf(history).getLastLoadedUrl());
        click(history, "https://elsewhere.example/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // The outside link must leave the page's address unchanged.
        assertEquals("https://example.org/timeline", shadowOf(history).getLastLoadedUrl());
        activity.onBackPressed();
        idle();
        click(webView, "action://selfie");
        assertEquals(SelfieFragment.class, current().getClass());
    }

    @Test
    public void thePagesScriptReadsAndWritesDataAndNavigatesThroughTheBridge() throws Exception {
        Fragment page = open(11);
        // The bridge is built directly on the page's fragment, without any script running.
        JavascriptInterface app = new JavascriptInterface(activity, null, MainApp.getSession(0).appContent, (WebViewFragment) page, MainApp.getSession(0).appStructure);
        // The stored data round-trips: the JSON written is read back with the same value.
        assertTrue(app.setPersistentDataAsJSON("{\"visits\":2}"));
        assertEquals(2, new org.json.JSONObject(app.getPersistentDataAsJSON()).getInt("visits"));
        app.toggleFavorite("1:4");
        assertTrue(app.isPoiFavorite("1:4"));
        // the bridge is called off the main thread
        Thread bridge = new Thread(() -> app.navigatePushViewController(13, false));
        bridge.start();
        bridge.join();
        idle();
        assertEquals(VideoFragment.class, current().getClass());
    }

    @Test
    public void theGamePagePlaysTheSoundItsLinksName() {
        Fragment game = open(12);

        SMAWebView webView = game.getView().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/game.html", shadowOf(webView).getLastLoadedUrl());
        // A sound link shows the audio bar.
        click(webView, "action://play_audio?file=chime.wav");
        assertEquals(View.VISIBLE, game.getView().findViewById(R.id.background_audio).getVisibility());
        // it plays at once: two seconds long, one already heard
        assertEquals("00:01", ((TextView) game.getView().findViewById(R.id.time_remaining)).getText().toString());
        // a link without its query plays nothing; one that names no sound hides the audio bar
        click(webView, "action://play_audio");
        // Without a query the bar is left as it was; an empty file value hides it.
        assertEquals(View.VISIBLE, game.getView().findViewById(R.id.background_audio).getVisibility());
        click(webView, "action://play_audio?file=");
        assertEquals(View.GONE, game.getView().findViewById(R.id.background_audio).getVisibility());
    }
}
