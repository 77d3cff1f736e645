/*
 * Robolectric tests that open the app's map screens and check what they draw and where taps lead.
 * The screens covered are the GPS map's markers and location layer, the calibrated image map with
 * its pins and callouts, the choice of screen by map engine, the looping panorama strip, and the
 * beacon map's zone layer. Two shadows replace parts the test JVM cannot run: the zoom buttons,
 * and the native map, which has to hand back marker ids and a camera. Each test starts the app
 * through StartApp, swaps in a screen, and runs the main looper with idle before asserting. Pins
 * and callouts are found by their POI's title through find.
 */
package fr.solrivo.smartguide.ui.fragment;

import static fr.solrivo.smartguide.StartApp.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.beacon.Beacon;
import fr.solrivo.smartguide.data.beacon.BeaconMapListener;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.map.SMAMapView;
import fr.solrivo.smartguide.utils.StructureManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The image map and the panorama strip.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * Runs everything queued on the main looper within one second of simulated time, so that
     * fragment transactions, posted layouts and delayed tasks have finished before the next
     * assertion; tests call it after each step that posts work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * The pin (described by the POI's title) or the callout (showing it) of a POI on the map.
     */
    private static View find(View map, int poiIdx, int flag) {
        // Collects every view under the map whose text or content description matches the POI's
        // title, depending on the flag.
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        map.findViewsWithText(found, MainApp.getSession(0).appContent.getPOI(poiIdx).title, flag);
        // A text match hits the callout's inner text view, so its parent (the callout itself) is
        // returned, while a content-description match is the pin itself; an empty result gives
        // null, which the tests use to assert that a POI has no pin.
        return found.isEmpty() ? null : flag == View.FIND_VIEWS_WITH_TEXT ? (View) found.get(0).getParent() : found.get(0);
    }

    /**
     * Passed as the flag of find: PIN matches on content description, CALLOUT on visible text.
     */
    private static final int PIN = View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION, CALLOUT = View.FIND_VIEWS_WITH_TEXT;

    /** The framework's zoom buttons have no controls under Robolectric; the map only sets their speed. */
    @org.robolectric.annotation.Implements(android.widget.ZoomButtonsController.class)
    public static class ShadowZoomButtons {
        /**
         * Left empty: the call is accepted and does nothing, so building the map does not fail on
         * it.
         */
        @org.robolectric.annotation.Implementation
        protected void setZoomSpeed(long speed) {
        }
    }

    /** Mapbox's native map stand-in answers null to every call; a marker needs an id back, the location layer a camera. */
    @org.robolectric.annotation.Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView")
    public static class ShadowNativeMap {
        /**
         * Counter shared by every call on this shadow instance, so each marker gets a distinct id
         * starting at 1.
         */
        private long ids;

        @org.robolectric.annotation.Implementation
        protected long[] nativeAddMarkers(com.mapbox.mapboxsdk.annotations.Marker[] markers) {
            // One id per marker, in order: a first call with three markers returns 1, 2, 3, and a
            // following call with two returns 4, 5.
            long[] added = new long[markers.length];
            for (int i = 0; i < added.length; i++) added[i] = ++ids;
            return added;
        }

        /** The camera where the valley's map starts it (its extras: start_center, start_zoom). */
        @org.robolectric.annotation.Implementation
        protected com.mapbox.mapboxsdk.camera.CameraPosition nativeGetCameraPosition() {
            return new com.mapbox.mapboxsdk.camera.CameraPosition.Builder().target(new com.mapbox.mapboxsdk.geometry.LatLng(45.795, 4.81)).zoom(14).build();
        }
    }

    /** The Mapbox view that the GPS map screen built in code. */
    private static com.mapbox.mapboxsdk.maps.MapView mapView(Fragment mapScreen) throws ReflectiveOperationException {
        // The private field is read by reflection; a rename of the field makes getDeclaredField
        // throw and fails every test that uses this helper.
        java.lang.reflect.Field field = MapboxFragment.class.getDeclaredField("mapView");
        field.setAccessible(true);
        return (com.mapbox.mapboxsdk.maps.MapView) field.get(mapScreen);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {ShadowZoomButtons.class, ShadowNativeMap.class})
    public void theGpsMapTabAddsAMarkerPerPOIOfItsTourAndShowsTheLocationOnceAllowed() throws Exception {
        MainActivity activity = (MainActivity) StartApp.start();
        // the visitor refuses location when the app starts
        StartApp.answerPermissions(activity, false);
        // the valley is a tab: the pager makes it the visible page
        Fragment fragment = StartApp.openTab(activity, 4, MapboxFragment.class);
        // what the native renderer would report: its surface exists and the style has loaded
        com.mapbox.mapboxsdk.maps.MapView mapView = mapView(fragment);
        // The map view's private surface callback is invoked by hand, so the map goes on as if the
        // renderer had reported a surface.
        java.lang.reflect.Method surfaceCreated = com.mapbox.mapboxsdk.maps.MapView.class.getDeclaredMethod("onSurfaceCreated");
        surfaceCreated.setAccessible(true);
        surfaceCreated.invoke(mapView);
        idle();
        // The view's mapCallback field is cast to the style-loaded listener and fired; the markers
        // are expected on the map only after this step and the idle that follows.
        java.lang.reflect.Field field = com.mapbox.mapboxsdk.maps.MapView.class.getDeclaredField("mapCallback");
        field.setAccessible(true);
        ((com.mapbox.mapboxsdk.maps.MapView.OnDidFinishLoadingStyleListener) field.get(mapView)).onDidFinishLoadingStyle();
        idle();
        field = MapboxFragment.class.getDeclaredField("mapboxMap");
        field.setAccessible(true);
        // Markers are compared by snippet, as sets, so order does not matter and duplicate titles
        // collapse into one entry.
        java.util.Set<String> snippets = new java.util.HashSet<>();
        for (com.mapbox.mapboxsdk.annotations.Marker marker : ((com.mapbox.mapboxsdk.maps.MapboxMap) field.get(fragment)).getMarkers())
            snippets.add(marker.getSnippet());
        java.util.Set<String> titles = new java.util.HashSet<>();
        // Each expected snippet is the cartel title of a POI in tour 2 followed by four spaces and
        // ">".
        for (int poiIdx : MainApp.getSession(0).appContent.getTour(2).pois_idx)
            titles.add(MainApp.getSession(0).appContent.getPOI(poiIdx).getTitleCartel() + "    >");
        assertEquals(titles, snippets);
        // The last permission request recorded is for fine location, even though the visitor
        // refused it at start-up.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // After the refusal, the map view is still attached to a parent.
        assertNotNull(mapView.getParent());
        // the map asks again and the visitor allows it: the user's location layer starts
        StartApp.answerPermissions(activity, true);
        idle();
        // The fragment's private locationPlugin field is read to check that the location layer was
        // switched on once permission was granted.
        field = MapboxFragment.class.getDeclaredField("locationPlugin");
        field.setAccessible(true);
        assertTrue(((com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin) field.get(fragment)).isLocationLayerEnabled());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {ShadowZoomButtons.class, ShadowNativeMap.class})
    public void aGpsMapOfOnePOIWithNoButtonColourShowsItsButtonOnceAcrossARestart() throws Exception {
        MainActivity activity = (MainActivity) StartApp.start();
        StartApp.answerPermissions(activity, false);
        // Removes the location icon colour key from every MapboxFragment description, so the map
        // that opens next has no button colour.
        for (fr.solrivo.smartguide.data.structure.ViewControllerDescription map : MainApp.getSession(0).appStructure.searchForViewControllerList("MapboxFragment"))
            map.descriptions.remove(activity.getString(R.string.mapbox_color_location_icon));
        activity.replaceFragment(StructureManager.getMapViewController(activity, "MapBox", "The valley", 2, 5));
        idle();
        com.mapbox.mapboxsdk.maps.MapView mapView = mapView(current(activity));
        // The child count is taken before a full pause, stop, restart, start, resume cycle; the
        // count being equal afterwards means the restart adds no second button.
        int children = mapView.getChildCount();
        StartApp.controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(children, mapView.getChildCount());
    }

    @Test
    public void theImageMapPlacesAPinPerPOIByItsCalibrationAndACalloutOpensThePOI() {
        MainActivity activity = (MainActivity) StartApp.start();
        activity.replaceFragment(MainApp.getSession(0).appStructure.getViewControllerDescription(16));
        idle();
        SMAMapView map = current(activity).getView().findViewById(R.id.map);
        // POIs 1, 2, 4 and 5 must each have a pin, and POI 3 must have none.
        for (int poiIdx : new int[]{1, 2, 4, 5})
            assertNotNull("pin of " + poiIdx, find(map, poiIdx, PIN));
        assertNull(find(map, 3, PIN));
        // the calibration points span longitudes 4.80 to 4.82 over 1000 px, latitudes 45.80 to 45.79 over 600 px
        assertEquals(250, map.coordinateToPixelX(4.805), 1);
        assertEquals(150, map.coordinateToPixelY(45.7975), 1);
        // the plan and its pins show at once
        assertTrue(find(map, 4, PIN).isShown() && find(map, 4, PIN).getWidth() > 0 && map.getChildAt(0).getWidth() > 0);
        // Tapping the pin opens its callout, and tapping the callout opens the POI full screen.
        find(map, 4, PIN).performClick();
        idle();
        find(map, 4, CALLOUT).performClick();
        idle();
        assertEquals(POIFullScreenFragment.class, current(activity).getClass());
    }

    @Test
    public void aMapOpenedFromAPOIShowsThatPOIsPinAndCallout() {
        MainActivity activity = (MainActivity) StartApp.start();
        // Opened with the engine of map 1 and the title "Plan": POI 2's pin and callout must
        // already show, and POI 1 must have no pin.
        activity.replaceFragment(StructureManager.getMapViewController(activity, MainApp.getSession(0).appContent.getMap(1).getEngine(), "Plan", 1, 2));
        idle();
        SMAMapView map = current(activity).getView().findViewById(R.id.map);
        assertNotNull(find(map, 2, PIN));
        assertNull(find(map, 1, PIN));
        assertNotNull(find(map, 2, CALLOUT));
    }

    @Test
    public void theEngineOfAMapPicksItsScreen() {
        MainActivity activity = (MainActivity) StartApp.start();
        // A null engine gives MapFragment and "MapBox" gives MapboxFragment, while an engine the
        // code does not know, such as "tiles", leaves the action null.
        assertEquals("fr.solrivo.smartguide.ui.fragment.MapFragment", StructureManager.getMapViewController(activity, null, "", 1, 0).action);
        assertEquals("fr.solrivo.smartguide.ui.fragment.MapboxFragment", StructureManager.getMapViewController(activity, "MapBox", "", 2, 0).action);
        assertNull(StructureManager.getMapViewController(activity, "tiles", "", 1, 0).action);
    }

    @Test
    public void thePanoramaStripCarriesItsPinsLoopsAtTheImagesCopiesAndACalloutOpensThePOI() {
        MainActivity activity = (MainActivity) StartApp.start();
        activity.replaceFragment(MainApp.getSession(0).appStructure.getViewControllerDescription(19));
        idle();
        View panorama = current(activity).getView();
        RelativeLayout container = panorama.findViewById(R.id.fragment_panorama_container);
        // The left copy of the panorama image has been given a drawable.
        assertNotNull(((ImageView) panorama.findViewById(R.id.imageLeft)).getDrawable());
        // two pins a POI, one on each copy of the looping strip
        View pin = null;
        int pins = 0;
        // Each ImageView child of the container is counted as a pin, and the first one found is
        // kept for the drag and click steps.
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof ImageView) {
                pins++;
                if (pin == null) pin = container.getChildAt(i);
            }
        // Four pins: two POIs, each pinned once on each copy of the strip.
        assertEquals(4, pins);
        // dragged, the strip carries its pins with the image
        HorizontalScrollView strip = panorama.findViewById(R.id.fragment_panorama_scroll_view);
        int width = container.getWidth();
        // The strip starts scrolled to half the container's width.
        assertEquals(width / 2, strip.getScrollX());
        int[] before = new int[2], after = new int[2];
        // A pin's on-screen x before and after a 10 px scroll differs by exactly 10, so the pins
        // move with the image.
        pin.getLocationOnScreen(before);
        strip.scrollBy(10, 0);
        pin.getLocationOnScreen(after);
        assertEquals(before[0] - 10, after[0]);
        // past three quarters it goes back by one copy of the image
        strip.setScrollX(width * 3 / 4 + 10);
        assertEquals(width / 4, strip.getScrollX());
        pin.performClick();
        // The callout is taken as the container's last child, the view that the pin click adds.
        View callout = container.getChildAt(container.getChildCount() - 1);
        // the callout wraps its title, shows above its pin and then stays laid out
        idle();
        assertTrue(callout.isShown() && callout.getWidth() > 0);
        // After idling, the callout no longer asks for layout, so it does not keep laying itself
        // out again.
        assertFalse(callout.isLayoutRequested());
        callout.performClick();
        idle();
        assertEquals(POIShortTextFragment.class, current(activity).getClass());
    }

    @Test
    public void theBeaconMapShowsTheZoneOfTheBeaconInRange() {
        // Prepares beacon scanning before the app starts, so the beacon map screen can register
        // its listener.
        fr.solrivo.smartguide.utils.SystemServicesTest.beaconScanReady();
        MainActivity activity = (MainActivity) StartApp.start();
        activity.replaceFragment(MainApp.getSession(0).appStructure.getViewControllerDescription(18));
        idle();
        SMAMapView map = current(activity).getView().findViewById(R.id.map);
        // The layer count before any beacon is in range; each detection is expected to add one
        // child, the zone.
        int layers = map.getChildCount();
        // the beacon of the loom hall comes in range, as MainActivity hands it to the beacon maps
        Beacon hall = MainApp.getSession(0).appContent.beacons.get(0);
        // Every registered beacon map listener gets the same beacon, as MainActivity would hand it
        // on.
        for (BeaconMapListener listener : activity.getBeaconMapListenerList())
            listener.onBeaconDetected(hall);
        idle();
        assertEquals(layers + 1, map.getChildCount());
        // the callout of the beacon's POI stands on that POI's pin
        View pin = find(map, hall.pois_idx.get(0), PIN), callout = find(map, hall.pois_idx.get(0), CALLOUT);
        // The centres of the pin and the callout must line up horizontally, within 2 px.
        assertEquals(pin.getLeft() + pin.getWidth() / 2, callout.getLeft() + callout.getWidth() / 2, 2);
        for (BeaconMapListener listener : activity.getBeaconMapListenerList())
            listener.noBeaconDetected();
        // With no beacon detected, the zone layer is removed and the count drops back, checked
        // without idling.
        assertEquals(layers, map.getChildCount());
    }
}
