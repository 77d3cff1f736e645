/*
 * Opens POI lists, the search list, related POIs and the keypad in the default session, and checks
 * what they show and which screen a tap opens. open() replaces the shown fragment with a view
 * controller from session 0 by index, idles the looper for a second, and returns the current
 * fragment. titles() and tapRow() lay a list out at 720 by 8000 pixels so every row exists as a
 * child, then read or click rows by row_title. Tests edit the shared session in place and reopen a
 * screen afterwards so it reads the change.
 */
package fr.solrivo.smartguide.ui.fragment;

import static fr.solrivo.smartguide.StartApp.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMAListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The POI lists, the search lists, the related POIs and the keypad.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsAndKeypadTest {

    private static void idle() {
        // One second of virtual time lets fragment transactions and list updates settle after a
        // tap or a replace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static Fragment open(MainActivity activity, int viewControllerIdx) {
        activity.replaceFragment(MainApp.getSession(0).appStructure.getViewControllerDescription(viewControllerIdx));
        idle();
        return current(activity);
    }

    private static SMAListView laidOut(SMAListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 8000);
        return list;
    }

    private static List<String> titles(SMAListView list) {
        List<String> titles = new ArrayList<>();
        // The list is laid out again each time the loop condition is checked, so the child count
        // reflects the current data.
        for (int i = 0; i < laidOut(list).getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private static void tapRow(SMAListView list, String title) {
        for (int i = 0; i < laidOut(list).getChildCount(); i++)
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        // Fails and names the title rather than passing without tapping anything.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void poiListShowsTheToursPOIsInOrderUnderTheirHeadersAndOpensThem() {
        MainActivity activity = (MainActivity) StartApp.start();
        // The start screen holds the POI list in its first child fragment.
        SMAListView list = current(activity).getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.list);
        // Header rows and POI rows come in one sequence in tour order, each read from row_title.
        assertEquals(Arrays.asList("The weaving rooms", "The loom hall", "The silk shuttle", "The drying loft", "The weaver's house",
                "The dye works", "The indigo vats", "The workshops", "The pattern book", "Weaving today"), titles(list));
        tapRow(list, "The drying loft");
        // Tapping a POI row opens that POI's full-screen fragment.
        assertEquals(POIFullScreenFragment.class, current(activity).getClass());
        // a list that names neither its cell type nor its image margin opens too
        MainApp.getSession(0).appStructure.getViewControllerDescription(1).descriptions.remove("list_cell_type");
        assertEquals(ListPOIFragment.class, open(activity, 1).getClass());
    }

    @Test
    public void searchKeepsThePOIsWhoseTitleOrNumberMatches() {
        MainActivity activity = (MainActivity) StartApp.start();
        // the first stop has no subtitle
        MainApp.getSession(0).appContent.getPOI(1).subtitle = "";
        View search = open(activity, 5).getView();
        SMAListView list = search.findViewById(R.id.list);
        // An empty query lists 8 rows. "LOOM" matches the loom hall's title regardless of case,
        // and "4" matches stop number 4.
        assertEquals(8, titles(list).size());
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("LOOM", false);
        assertEquals(Arrays.asList("1. The loom hall"), titles(list));
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("4", false);
        assertEquals(Arrays.asList("4. The drying loft"), titles(list));
        // the row that showed no subtitle shows the found stop's
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.row_subtitle).getVisibility());
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("", false);
        assertEquals(8, titles(list).size());
    }

    @Test
    public void relatedPOIsOfAPOIAreListedAndOpen() {
        MainActivity activity = (MainActivity) StartApp.start();
        // The loom hall is opened through POIScreensTest.openPOI. Its related-POI button must list
        // two stops, and tapping one must open its long-text screen.
        View loomHall = POIScreensTest.openPOI(activity, 1, 1).getView();
        loomHall.findViewById(R.id.poi_button_related_poi).performClick();
        idle();
        assertEquals(ListRelatedPOIFragment.class, current(activity).getClass());
        SMAListView list = current(activity).getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("2. The silk shuttle", "3. The indigo vats"), titles(list));
        tapRow(list, "2. The silk shuttle");
        assertEquals(POILongTextFragment.class, current(activity).getClass());
    }

    @Test
    public void keypadShowsTheMatchingPOIAndOKOpensIt() {
        MainActivity activity = (MainActivity) StartApp.start();
        View keypad = open(activity, 3).getView();
        TextView feedback = keypad.findViewById(R.id.pad_feedback);
        // The entry 99 names no stop, so the feedback says so and OK leaves the keypad in place.
        keypad.findViewById(R.id.pad_9).performClick();
        keypad.findViewById(R.id.pad_9).performClick();
        assertEquals("No stop has this number", feedback.getText().toString());
        keypad.findViewById(R.id.pad_ok).performClick();
        idle();
        assertEquals(KeypadPOIFragment.class, current(activity).getClass());
        // Two deletes empty the entry and bring back the prompt.
        keypad.findViewById(R.id.pad_delete).performClick();
        keypad.findViewById(R.id.pad_delete).performClick();
        assertEquals("Type the number of a stop", feedback.getText().toString());
        // a leading zero still names stop 4, for the live check and for OK alike
        keypad.findViewById(R.id.pad_0).performClick();
        keypad.findViewById(R.id.pad_4).performClick();
        assertEquals("The drying loft", feedback.getText().toString());
        keypad.findViewById(R.id.pad_ok).performClick();
        idle();
        assertEquals(POIFullScreenFragment.class, current(activity).getClass());
        // a keypad that names its tour under the single key opens its POIs too
        java.util.HashMap<String, Object> single = MainApp.getSession(0).appStructure.getViewControllerDescription(3).descriptions;
        // The same tour value moves from global_tours to global_tour, and the keypad is reopened
        // so it reads the edited description.
        single.put("global_tour", single.remove("global_tours"));
        keypad = open(activity, 3).getView();
        keypad.findViewById(R.id.pad_4).performClick();
        keypad.findViewById(R.id.pad_ok).performClick();
        idle();
        assertEquals(POIFullScreenFragment.class, current(activity).getClass());
    }
}
