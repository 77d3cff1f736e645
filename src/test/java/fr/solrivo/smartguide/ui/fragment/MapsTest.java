package fr.solrivo.smartguide.ui.fragment;

import static fr.solrivo.smartguide.StartApp.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.RuntimeEnvironment;

/**
 * The image map and the panorama strip.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1000);
    }

    /** The framework's zoom buttons have no controls under Robolectric; the map only sets their speed. */
    @org.robolectric.annotation.Implements(android.widget.ZoomButtonsController.class)
    public static class ShadowZoomButtons {
        @org.robolectric.annotation.Implementation
        protected void setZoomSpeed(long speed) {
        }
    }

    /** Mapbox's native map stand-in answers null to every call; a marker needs an id back. */
    @org.robolectric.annotation.Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView")
    public static class ShadowNativeMap {
        private long ids;

        @org.robolectric.annotation.Implementation
        protected long[] nativeAddMarkers(com.mapbox.mapboxsdk.annotations.Marker[] markers) {
            long[] added = new long[markers.length];
            for (int i = 0; i < added.length; i++) added[i] = ++ids;
            return added;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {ShadowZoomButtons.class, ShadowNativeMap.class})
    public void theGpsMapAddsAMarkerPerPOIOfItsTourAndAsksForTheLocation() throws Exception {
        MainActivity activity = (MainActivity) StartApp.start();
        activity.replaceFragment(MainApp.getSession(0).appStructure.getViewControllerDescription(17));
        idle();
        Fragment fragment = current(activity);
        fragment.setUserVisibleHint(true);
        // what the native renderer would report: its surface exists and the style has loaded
        java.lang.reflect.Field field = MapboxFragment.class.getDeclaredField("mapView");
        field.setAccessible(true);
        com.mapbox.mapboxsdk.maps.MapView mapView = (com.mapbox.mapboxsdk.maps.MapView) field.get(fragment);
        java.lang.reflect.Method surfaceCreated = com.mapbox.mapboxsdk.maps.MapView.class.getDeclaredMethod("onSurfaceCreated");
        surfaceCreated.setAccessible(true);
        surfaceCreated.invoke(mapView);
        idle();
        field = com.mapbox.mapboxsdk.maps.MapView.class.getDeclaredField("mapCallback");
        field.setAccessible(true);
        ((com.mapbox.mapboxsdk.maps.MapView.OnDidFinishLoadingStyleListener) field.get(mapView)).onDidFinishLoadingStyle();
        idle();
        field = MapboxFragment.class.getDeclaredField("mapboxMap");
        field.setAccessible(true);
        java.util.Set<String> snippets = new java.util.HashSet<>();
        for (com.mapbox.mapboxsdk.annotations.Marker marker : ((com.mapbox.mapboxsdk.maps.MapboxMap) field.get(fragment)).getMarkers())
            snippets.add(marker.getSnippet());
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (int poiIdx : MainApp.getSession(0).appContent.getTour(2).pois_idx)
            titles.add(MainApp.getSession(0).appContent.getPOI(poiIdx).getTitleCartel() + "    >");
        assertEquals(titles, snippets);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(mapView.getParent());
    }

    @Test
    public void theImageMapPlacesAPinPerPOIByItsCalibrationAndACalloutOpensThePOI() {
        MainActivity activity = (MainActivity) StartApp.start();
        activity.replaceFragment(MainApp.getSession(0).appStructure.getViewControllerDescription(16));
        idle();
        SMAMapView map = current(activity).getView().findViewById(R.id.map);
        for (int poiIdx : new int[]{1, 2, 4, 5})
            assertNotNull("pin of " + poiIdx, map.getPin(poiIdx));
        assertNull(map.getPin(3));
        // the calibration points span longitudes 4.80 to 4.82 over 1000 px, latitudes 45.80 to 45.79 over 600 px
        assertEquals(250, map.coordinateToPixelX(4.805), 1);
        assertEquals(150, map.coordinateToPixelY(45.7975), 1);
        layout(map);
        map.getPin(4).performClick();
        layout(map);
        map.getCallout().performClick();
        idle();
        assertEquals(POIFullScreenFragment.class, current(activity).getClass());
    }

    @Test
    public void aMapOpenedFromAPOIShowsThatPOIsPinAndCallout() {
        MainActivity activity = (MainActivity) StartApp.start();
        activity.replaceFragment(StructureManager.getMapViewController(activity, MainApp.getSession(0).appContent.getMap(1).getEngine(), "Plan", 1, 2));
        idle();
        SMAMapView map = current(activity).getView().findViewById(R.id.map);
        assertNotNull(map.getPin(2));
        assertNull(map.getPin(1));
        assertNotNull(map.getCallout());
    }

    @Test
    public void theEngineOfAMapPicksItsScreen() {
        MainActivity activity = (MainActivity) StartApp.start();
        assertEquals("fr.solrivo.smartguide.ui.fragment.MapFragment", StructureManager.getMapViewController(activity, null, "", 1, 0).action);
        assertEquals("fr.solrivo.smartguide.ui.fragment.MapboxFragment", StructureManager.getMapViewController(activity, "MapBox", "", 2, 0).action);
        assertEquals("fr.solrivo.smartguide.ui.fragment.MapFragment", StructureManager.getMapViewController(activity, "tiles", "", 1, 0).action);
    }

    @Test
    public void thePanoramaShowsItsPinsAndACalloutThatOpensThePOI() {
        MainActivity activity = (MainActivity) StartApp.start();
        activity.replaceFragment(MainApp.getSession(0).appStructure.getViewControllerDescription(19));
        idle();
        View panorama = current(activity).getView();
        layout(panorama);
        panorama.getViewTreeObserver().dispatchOnGlobalLayout();
        RelativeLayout container = panorama.findViewById(R.id.fragment_panorama_container);
        assertNotNull(((ImageView) panorama.findViewById(R.id.imageLeft)).getDrawable());
        // two pins a POI, one on each copy of the looping strip
        View pin = null;
        int pins = 0;
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof ImageView) {
                pins++;
                if (pin == null) pin = container.getChildAt(i);
            }
        assertEquals(4, pins);
        pin.performClick();
        layout(panorama);
        View callout = container.getChildAt(container.getChildCount() - 1);
        callout.performClick();
        idle();
        assertEquals(POIShortTextFragment.class, current(activity).getClass());
    }

    @Test
    public void theBeaconMapShowsTheZoneOfTheBeaconInRange() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = (MainActivity) StartApp.start();
        activity.replaceFragment(MainApp.getSession(0).appStructure.getViewControllerDescription(18));
        idle();
        SMAMapView map = current(activity).getView().findViewById(R.id.map);
        int layers = map.getChildCount();
        // the beacon of the loom hall comes in range, as MainActivity hands it to the beacon maps
        Beacon hall = MainApp.getSession(0).appContent.beacons.get(0);
        for (BeaconMapListener listener : activity.getBeaconMapListenerList())
            listener.onBeaconDetected(hall);
        idle();
        assertEquals(layers + 1, map.getChildCount());
        assertNotNull(map.getCallout());
        for (BeaconMapListener listener : activity.getBeaconMapListenerList())
            listener.noBeaconDetected();
        assertEquals(layers, map.getChildCount());
    }
}
