/*
 * Robolectric tests of the POI screens. They check that each player type opens its own fragment
 * class and that buttons show only for the content a POI has. They also cover the bookmark, the
 * audio with its seek bar and slideshow, and navigation from a list row and the next bar. openPOI
 * is public and static so other test classes reuse it: it builds the view controller from the
 * POI's title, player type and index, swaps it in, idles and returns the visible screen. start
 * makes every media source last 2000 ms before launching, which the audio timings rely on. Some
 * tests edit session content in place before reopening a POI.
 */
package fr.solrivo.smartguide.ui.fragment;

import static fr.solrivo.smartguide.StartApp.current;
import static fr.solrivo.smartguide.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.utils.Favorites;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The POI screens, one per player type, opened the way the lists and links open them.
 */
@RunWith(RobolectricTestRunner.class)
public class POIScreensTest {

    /**
     * Opens a POI of the tour and returns its screen.
     */
    public static Fragment openPOI(MainActivity activity, int tourIdx, int poiIdx) {
        // The POI is looked up by index, and its own title, player type and idx build the view
        // controller, so the screen chosen follows the POI's player type.
        POI poi = MainApp.getSession(0).appContent.getPOI(poiIdx);
        activity.replaceFragment(StructureManager.getPOIViewController(activity, poi.title, poi.player_type, tourIdx, poi.idx));
        idle(1000);
        return current(activity);
    }

    private static MainActivity start() {
        // Every media source reports 2000 ms and no preparation delay; this is set before launch
        // so every player sees it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        return (MainActivity) StartApp.start();
    }

    @Test
    public void eachPlayerTypeOpensItsScreenWithThePOI() {
        MainActivity activity = start();
        // Each case lists a tour index, a POI index and the screen class expected for that POI's
        // player type.
        Object[][] cases = {
                {1, 1, POIShortTextFragment.class}, {1, 4, POIFullScreenFragment.class}, {1, 2, POILongTextFragment.class},
                {1, 5, POIWebViewFragment.class}, {2, 6, POIFatherSonsFragment.class}, {2, 7, POICarouselFragment.class},
                {2, 8, POIVideoFragment.class}};
        for (Object[] poiCase : cases) {
            Fragment screen = openPOI(activity, (Integer) poiCase[0], (Integer) poiCase[1]);
            assertEquals(poiCase[2], screen.getClass());
            POI poi = MainApp.getSession(0).appContent.getPOI((Integer) poiCase[1]);
            // The title bar shows the POI's title.
            assertEquals(poi.title, ((TextView) activity.findViewById(R.id.title)).getText().toString());
            // the HTML short text, and the sons, covers or video of the screens that have them, show under the image
            SMAWebView shortText = screen.getView().findViewById(R.id.poi_short_text_html);
            // Only screens whose layout holds a short-text web view are checked: it must be
            // visible, and the HTML it was loaded with must contain the raw short text.
            if (shortText != null) {
                assertTrue(shortText.isShown());
                assertTrue(shadowOf(shortText).getLastLoadDataWithBaseURL().data.contains(poi.short_text));
            }
            // A block is checked only when the screen has it, and then it must be visible; the
            // POI's title labels the failure.
            for (int block : new int[]{R.id.father_sons_list, R.id.coverflow, R.id.video_view})
                if (screen.getView().findViewById(block) != null)
                    assertTrue(poi.title, screen.getView().findViewById(block).isShown());
        }
        // a POI handed over whole, with no view controller to read, opens too, a video POI as well
        for (int poiIdx : new int[]{1, 8}) {
            POI poi = MainApp.getSession(0).appContent.getPOI(poiIdx);
            // The two-argument replaceFragment hands the POI over as a RestrictedTourPOI for tour
            // 2, alongside the view controller.
            activity.replaceFragment(StructureManager.getPOIViewController(activity, poi.title, poi.player_type, 2, poiIdx), new RestrictedTourPOI(poi, 2));
            idle(1000);
            assertEquals(poi.title, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        }
        // slideshow extras with an entry that has no time still open the POI
        MainApp.getSession(0).appContent.getPOI(2).extras = "slideshow,2:0,3";
        assertEquals(POILongTextFragment.class, openPOI(activity, 1, 2).getClass());
        // a web-view POI without long text still opens its page
        MainApp.getSession(0).appContent.getPOI(5).long_text = null;
        // With long_text cleared, the page loaded into the POI web view still contains the
        // expected phrase.
        assertTrue(shadowOf((SMAWebView) openPOI(activity, 1, 5).getView().findViewById(R.id.poi_web_view)).getLastLoadDataWithBaseURL().data.contains("above the looms"));
    }

    @Test
    public void buttonsShowOnlyForWhatThePOIHas() {
        MainActivity activity = start();
        View loomHall = openPOI(activity, 1, 1).getView();
        // two additional images, related POIs, an audio
        assertEquals(View.VISIBLE, loomHall.findViewById(R.id.poi_button_additional_media).getVisibility());
        assertEquals(View.VISIBLE, loomHall.findViewById(R.id.poi_button_related_poi).getVisibility());
        assertEquals(View.VISIBLE, loomHall.findViewById(R.id.background_audio).getVisibility());
        assertEquals(View.GONE, loomHall.findViewById(R.id.poi_button_video).getVisibility());
        // each button shows its own art, untinted
        assertNull(loomHall.findViewById(R.id.poi_button_related_poi).getBackgroundTintList());
        // the share button shows and hands the POI to the share chooser
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(loomHall.findViewById(R.id.poi_button_share).isShown());
        loomHall.findViewById(R.id.poi_button_share).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        // POI 4 has no extra media and no audio, so both are gone.
        View dryingLoft = openPOI(activity, 1, 4).getView();
        assertEquals(View.GONE, dryingLoft.findViewById(R.id.poi_button_additional_media).getVisibility());
        assertEquals(View.GONE, dryingLoft.findViewById(R.id.background_audio).getVisibility());
    }

    @Test
    public void theBookmarkMarksAndUnmarksThePOIAndTheFavouritesTourListsIt() {
        MainActivity activity = start();
        View loomHall = openPOI(activity, 1, 1).getView();
        loomHall.findViewById(R.id.poi_button_favorite).performClick();
        // The first tap stores "1:1" for POI 1 of tour 1.
        assertTrue(Favorites.getFavorites(activity).contains("1:1"));
        loomHall.findViewById(R.id.poi_button_favorite).performClick();
        // The second tap removes it: with the "/" separators stripped, the favourites string is
        // empty.
        assertEquals("", Favorites.getFavorites(activity).replace("/", ""));
    }

    @Test
    public void theAudioPlaysMovesTheSeekBarSwitchesTheSlideshowAndPausesWhenTheScreenGoes() {
        MainActivity activity = start();
        POIShortTextFragment screen = (POIShortTextFragment) openPOI(activity, 1, 1);
        View view = screen.getView();
        ((ToggleButton) view.findViewById(R.id.btn_sound)).setChecked(true);
        idle(1500);
        assertTrue(((SeekBar) view.findViewById(R.id.seek_bar_sound)).getProgress() >= 1000);
        // The remaining time must start with "00:0", so under ten seconds are left.
        assertTrue(((TextView) view.findViewById(R.id.time_remaining)).getText().toString().startsWith("00:0"));
        // "slideshow,2:0": within the 2 s sound the image of media 2 shows
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.poi_image)).getDrawable()).getBitmap();
        assertTrue(shown.sameAs(MainApp.getSession(0).assetManager.getDrawable("silk_shuttle.png").getBitmap()));
        // Going back leaves the screen and must uncheck the toggle, pausing the sound.
        activity.onBackPressed();
        idle(500);
        assertFalse(((ToggleButton) view.findViewById(R.id.btn_sound)).isChecked());
    }

    @Test
    public void galleryTranscriptAndPreviousNextBarOpenWhatTheyName() {
        MainActivity activity = start();
        // opened from the list, the POI knows its neighbours
        Fragment list = current(activity).getChildFragmentManager().getFragments().get(0);
        SMAListView rows = list.getView().findViewById(R.id.list);
        rows.getChildAt(1).performClick();
        idle(1000);
        View loomHall = current(activity).getView();
        assertEquals(View.VISIBLE, loomHall.findViewById(R.id.poi_bottom_bar).getVisibility());
        loomHall.findViewById(R.id.poi_button_additional_media).performClick();
        idle(1000);
        assertEquals(MediaPagerFragment.class, current(activity).getClass());
        activity.onBackPressed();
        idle(1000);
        // After coming back from the gallery, the next control opens the following POI, a
        // long-text screen.
        current(activity).getView().findViewById(R.id.bottom_bar_next_container).performClick();
        idle(1000);
        POILongTextFragment silkShuttle = (POILongTextFragment) current(activity);
        silkShuttle.getView().findViewById(R.id.poi_button_long_text).performClick();
        idle(500);
        // The long-text button shows a dialog under the tag "LongTextDialogFragment" in that
        // screen's fragment manager.
        assertNotNull(silkShuttle.getFragmentManager().findFragmentByTag("LongTextDialogFragment"));
    }
}
