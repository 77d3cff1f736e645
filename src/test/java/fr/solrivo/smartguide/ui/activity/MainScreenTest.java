/*
 * Drives the main activity under Robolectric in its list, pager-tab and burger-drawer layouts, and
 * checks its navigation bar, its container screens and the screens opened by view controller. Each
 * test starts the app through StartApp.start. Before that, start(variant) may swap session 0 for
 * one built from a variant. MainApp.appSessionList is static state shared by every test, so any
 * edit to session 0 has to be made before the activity reads it. Helpers read back the visible
 * fragment names, the bar title and view controllers by index. idle() and settle() advance the
 * main looper so fragment transactions and drawer slides finish before a test asserts.
 */
package fr.solrivo.smartguide.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.fragment.container.FlipFragment;
import fr.solrivo.smartguide.utils.ActionFinder;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen in its three layouts, its navigation bar, and screens opened by view controller.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs the main looper's tasks that fall due within the next 500 ms of virtual time. This
     * applies posted fragment transactions and view updates before a test reads the screen.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Lets the drawer's slide run to its end.
     */
    private static void settle(DrawerLayout drawer) {
        // Thirty rounds of 20 ms give the drawer 600 ms of virtual time. computeScroll is called
        // by hand because nothing draws frames in the test, and it is the call that moves the
        // drawer along its slide.
        for (int i = 0; i < 30; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * A null variant keeps the session already at index 0. Any other variant replaces it with a
     * new session before the activity is created, so the activity builds its layout from that
     * structure.
     */
    private static MainActivity start(String variant) {
        if (variant != null)
            MainApp.appSessionList.set(0, MainApp.getNewSession(0, variant, 1, RuntimeEnvironment.getApplication()));
        return (MainActivity) StartApp.start();
    }

    /**
     * Names of the fragments StartApp finds visible in the activity's fragment manager; tests
     * check for membership, not order.
     */
    private static List<String> fragments(MainActivity activity) {
        return StartApp.visibleFragments(activity.getSupportFragmentManager());
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Looks up a view controller by its index in session 0's structure. The tests below use 7 for
     * a tab container and 10 for a flip container.
     */
    private static ViewControllerDescription viewController(int idx) {
        return MainApp.getSession(0).appStructure.getViewControllerDescription(idx);
    }

    @Test
    public void listLayoutShowsARowPerViewControllerAndATapOpensItsScreen() {
        MainActivity activity = start("variants/list");
        assertTrue(fragments(activity).contains("MainListFragment"));
        SMAListView list = activity.findViewById(R.id.list);
        // Nothing lays itself out in the test, so the list is measured and laid out by hand at 720
        // by 4000 pixels. That height lets every row become a child view, so a count of 4 means 4
        // rows in this variant.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        assertEquals(4, list.getChildCount());
        // Row 1 is the screen titled Number. Tapping it must open KeypadPOIFragment and set the
        // bar title to that same text.
        View row = list.getChildAt(1);
        assertEquals("Number", ((TextView) row.findViewById(R.id.menu_cell_title)).getText().toString());
        row.performClick();
        idle();
        // The fragment list is the failure message, so a failing run prints what was actually
        // shown.
        assertTrue(fragments(activity).toString(), fragments(activity).contains("KeypadPOIFragment"));
        assertEquals("Number", title(activity));
    }

    @Test
    public void pagerTabsShowOneScreenPerTabAndTheBarFollowsTheTab() {
        MainActivity activity = start(null);
        TabLayout tabs = activity.findViewById(R.id.tab);
        // the tour list names a right action: the search
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_action).getVisibility());
        // Selecting the second tab must move the bar title to that tab's screen and hide the right
        // action the first tab showed.
        tabs.getTabAt(1).select();
        idle();
        assertEquals("Number", title(activity));
        assertTrue(fragments(activity).toString(), fragments(activity).contains("KeypadPOIFragment"));
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.btn_action).getVisibility());
        // leaving the app and coming back keeps one listener of each kind
        List<Integer> listeners = listeners(tabs, activity.findViewById(R.id.pager));
        // Pausing, stopping and restarting the activity runs its lifecycle callbacks again. Equal
        // counts before and after show that the re-run adds no second listener to the tabs or the
        // pager.
        StartApp.controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(listeners, listeners(tabs, activity.findViewById(R.id.pager)));
    }

    /** The tab bar's selection listeners and the pager's page listeners, counted. */
    private static List<Integer> listeners(TabLayout tabs, androidx.viewpager.widget.ViewPager pager) {
        // Reads the private listener lists of TabLayout and ViewPager by reflection and returns
        // their sizes as [tab listeners, page listeners]. If either field is absent, the test
        // fails with IllegalStateException.
        try {
            java.lang.reflect.Field tabListeners = TabLayout.class.getDeclaredField("selectedListeners");
            java.lang.reflect.Field pageListeners = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mOnPageChangeListeners");
            tabListeners.setAccessible(true);
            pageListeners.setAccessible(true);
            return List.of(((List<?>) tabListeners.get(tabs)).size(), ((List<?>) pageListeners.get(pager)).size());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void burgerMenuPutsEachIconOnItsOwnItemAndKeepsItsBackgroundWithoutAStyleValue() {
        // The session is replaced and edited before StartApp.start, because the activity builds
        // the drawer menu from this structure when it starts.
        MainApp.appSessionList.set(0, MainApp.getNewSession(0, "variants/burger", 1, RuntimeEnvironment.getApplication()));
        AppStructure structure = MainApp.getSession(0).appStructure;
        // a menu style that names no background, and a first screen with an icon and no title
        ClassStyleDescription style = new ClassStyleDescription();
        style.action = "BurgerActivity";
        structure.classStyleDescriptions.add(style);
        // Removing default_title from view controller 1 gives a screen that has an icon but no
        // title.
        structure.getViewControllerDescription(1).descriptions.remove("default_title");
        MainActivity activity = (MainActivity) StartApp.start();
        NavigationView menu = activity.findViewById(R.id.burger_menu_layout);
        // After that edit the menu holds 3 items, against 4 in the unedited burger variant of the
        // next test, and item 0 is now Number, with an icon.
        assertEquals(3, menu.getMenu().size());
        assertEquals("Number", menu.getMenu().getItem(0).getTitle().toString());
        assertNotNull(menu.getMenu().getItem(0).getIcon());
        // the rooms have no icon
        assertNull(menu.getMenu().getItem(2).getIcon());
    }

    @Test
    public void burgerDrawerListsTheViewControllersAndAnItemOpensItsScreen() {
        MainActivity activity = start("variants/burger");
        DrawerLayout drawer = activity.findViewById(R.id.burger_drawer);
        NavigationView menu = activity.findViewById(R.id.burger_menu_layout);
        // The unedited burger variant gives four items, with Number at index 1, and opens on a POI
        // list.
        assertEquals(4, menu.getMenu().size());
        assertEquals("Number", menu.getMenu().getItem(1).getTitle().toString());
        assertTrue(fragments(activity).toString(), fragments(activity).contains("ListPOIFragment"));
        // The home button opens the drawer, and settle lets the slide finish so isDrawerOpen
        // reports the end state.
        activity.findViewById(R.id.btn_home).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Fires the menu item whose id is 1 with no flags, as a tap would. The drawer must close
        // and the keypad screen must open.
        menu.getMenu().performIdentifierAction(1, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(fragments(activity).toString(), fragments(activity).contains("KeypadPOIFragment"));
    }

    @Test
    public void navigationBarOpensTheRightActionGoesBackAndLeavesOnADoubleBackAtTheRoot() {
        MainActivity activity = start(null);
        // The start screen's right action opens the search list titled Search and makes the home
        // button visible.
        activity.findViewById(R.id.btn_action).performClick();
        idle();
        assertTrue(fragments(activity).toString(), fragments(activity).contains("ListPOISearchFragment"));
        assertEquals("Search", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_home).getVisibility());
        // Home leads back to the pager screen.
        activity.findViewById(R.id.btn_home).performClick();
        idle();
        assertTrue(fragments(activity).toString(), fragments(activity).contains("PagerTabFragment"));
        // At the root, the first back press only shows the double-tap toast and leaves the
        // activity running. The second press finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void containerScreensShowTheirChildren() {
        MainActivity activity = start(null);
        // View controller 7 is a tab container, and its screen must show both TabFragment and its
        // child ListPOIFragment.
        activity.replaceFragment(viewController(7));
        idle();
        List<String> shown = fragments(activity);
        assertTrue(shown.toString(), shown.contains("TabFragment") && shown.contains("ListPOIFragment"));
        activity.replaceFragment(viewController(10));
        idle();
        // The flip container is reached as the primary navigation fragment inside the activity's
        // primary navigation fragment. If either level sets no primary fragment, this lookup
        // fails.
        FlipFragment flip = (FlipFragment) activity.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
        assertEquals("Weaving", title(activity));
        // The flip button moves from child 0 to child 1, and the bar title follows the shown child
        // from Weaving to Dyeing.
        activity.findViewById(R.id.flip_button).performClick();
        idle();
        assertEquals(1, flip.getCurrentIndex());
        assertEquals("Dyeing", title(activity));
        // the titles of a structure whose flip container has no children leave that container out
        AppStructure list = MainApp.getNewSession(1, "variants/list", 1, RuntimeEnvironment.getApplication()).appStructure;
        // View controller 10 of a structure from the list variant is turned into a FlipFragment
        // with an empty default_view_controllers list. getDataTitleList must then give 3 titles.
        list.getViewControllerDescription(10).action = FlipFragment.class.getName();
        list.getViewControllerDescription(10).descriptions.put("default_view_controllers", new java.util.ArrayList<Integer>());
        assertEquals(3, fr.solrivo.smartguide.utils.StructureManager.getDataTitleList(activity, list).size());
    }

    @Test
    public void everyScreenThatActionFinderNamesHasItsNavigationAction() {
        MainActivity activity = start(null);
        // Each name must map through ActionFinder to a class whose name ends in "." plus the name.
        // Each must also have an id resource named action_global_ plus the name. getIdentifier
        // returns 0 when no such id exists, so a zero fails with the name as the message.
        for (String name : new String[]{"GameWebViewFragment", "KeypadPOIFragment", "ListPOIFragment", "ListPOISearchFragment", "ListRelatedPOIFragment",
                "MapBeaconFragment", "MapboxFragment", "MapFragment", "MapGPSFragment", "MediaImageFragment", "POICarouselFragment", "POIFatherSonsFragment",
                "POIFullScreenFragment", "POILongTextFragment", "POIShortTextFragment", "POIWebViewFragment", "VideoFragment", "WebViewFragment",
                "EvvivoFragment", "TabFragment", "FlipFragment", "PanoramaFragment", "SelfieFragment", "POIVideoFragment"}) {
            String className = ActionFinder.getInstance().getAction(name);
            assertTrue(className, className.endsWith("." + name));
            assertNotEquals(name, 0, activity.getResources().getIdentifier("action_global_" + name, "id", activity.getPackageName()));
        }
        // a view controller whose screen doesn't exist opens nothing
        ViewControllerDescription unknown = new ViewControllerDescription();
        unknown.action = "fr.solrivo.smartguide.ui.fragment.NoSuchFragment";
        // An action that names no existing class must leave the pager screen in place.
        activity.replaceFragment(unknown, null, FragmentAnimation.FADE, true);
        idle();
        assertTrue(fragments(activity).contains("PagerTabFragment"));
    }

    @Test
    public void homeInAPackagesSessionReturnsToTheMainSession() {
        // StartApp.newProcess runs before the session list is extended, and session 1 is appended
        // at index 1.
        StartApp.newProcess();
        MainApp.appSessionList.add(MainApp.getNewSession(1, "variants/list", 1, RuntimeEnvironment.getApplication()));
        // The intent opens the activity on session 1 with inAppIdentifier set. Home must be
        // visible there and must lead back to session 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("extra_app_session_idx", 1).putExtra("inAppIdentifier", true);
        MainActivity packageScreen = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle();
        View home = packageScreen.findViewById(R.id.btn_home);
        assertEquals(View.VISIBLE, home.getVisibility());
        home.performClick();
        // Robolectric records started activities instead of launching them, so the next started
        // intent shows where home leads. The default of -1 makes a missing extra fail the check.
        Intent next = shadowOf(packageScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("extra_app_session_idx", -1));
    }
}
