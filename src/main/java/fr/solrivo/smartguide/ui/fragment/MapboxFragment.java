/*
 * Shows a Mapbox map for either a whole tour or a single point of interest, depending on whether
 * the view controller description passed in the arguments carries a POI index. onCreateView builds
 * the map view and reads the arguments. The button, markers and camera are set up in
 * initContentViews, which runs once the fragment is both started and visible (or at start in
 * single-POI mode) and then waits for the map asynchronously. After the map is ready, the fragment
 * turns on the location layer if fine location is granted, and otherwise requests the permission
 * and resumes through onPermissionResult. Lifecycle callbacks are forwarded to the map view
 * created in onCreateView, so they assume that view exists.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineListener;
import com.mapbox.android.core.location.LocationEnginePriority;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerOptions;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.PermissionManager;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as its own location listener and as the callback of the Mapbox PermissionsManager; the
 * engine listener is attached while waiting for a first location or while started, and removed
 * after the first location it receives or in onStop.
 */
public class MapboxFragment extends BaseFragment implements LocationEngineListener, PermissionsListener {

    /**
     * Bound to the looper of the thread that constructs the fragment; used only to delay attaching
     * the map view.
     */
    private Handler handler = new Handler();
    private boolean isLocated = false;
    private boolean requestingLocation = false;
    /**
     * True between onStart and onStop; together with isVisible it gates the call to
     * initContentViews from setUserVisibleHint.
     */
    private boolean isStarted;
    /**
     * Set by a true visibility hint and cleared only in onStop, so a later false hint does not
     * undo it.
     */
    private boolean isVisible = false;
    /** Set once the map view has its button and markers; a new map view needs them again. */
    private boolean contentViewsInitialized = false;
    private LinearLayout view;
    private MapView mapView;

    /**
     * Maps each marker's coordinate to its POI index so an info window click can find its POI; two
     * POIs at the same coordinate share one key, and the later one wins.
     */
    protected HashMap<LatLng, Integer> markerList = new HashMap<>();

    private MapboxMap mapboxMap;
    private PermissionsManager permissionsManager;
    private Location originLocation;

    private LocationLayerPlugin locationPlugin;
    private LocationEngine locationEngine;
    private MarkerOptions positionMarker;

    public final int LOCATION_PERMISSION_ID = 1;

    /**
     * Non-null means single-POI mode: one marker, the camera centered on it, and info window
     * clicks that do nothing.
     */
    private POI mapPoi;
    private Map map;
    private LinearLayout mapViewContainer;

    /**
     * Read from the arguments in onCreateView and consulted for nearly every option afterwards, so
     * later methods assume it is set.
     */
    private ViewControllerDescription viewController;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The map view is built in code rather than inflated, and is attached to this layout's
        // container later, in initContentViews.
        view = (LinearLayout) inflater.inflate(R.layout.fragment_mapbox, container, false);
        mapView = new MapView(getActivity());
        // onCreate runs before this method, so the saved state reaches the map view here, where
        // the map view first exists.
        mapView.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");
        }

        // A POI index in the description is what switches the fragment into single-POI mode.
        if (viewController.getDescription(resourceString(R.string.poi_poi_idx)) != null) {
            mapPoi = appContent.getPOI((int) viewController.getDescription(resourceString(R.string.poi_poi_idx)));
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Within this method only a true hint changes the flag; it is reset in onStop.
        if (isVisibleToUser) {
            isVisible = true;
        }

        // Both conditions must hold because map setup needs a started fragment; onStart makes the
        // same check from the other side.
        if (isVisible && isStarted) {
            initContentViews();
        }
    }

    @Override
    protected void initContentViews() {
        // Keeps the two callers, setUserVisibleHint and onStart, from both running setup on the
        // same map view.
        if (contentViewsInitialized) {
            return;
        }
        contentViewsInitialized = true;
        MapboxMapOptions options = null;
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("MapboxMapOptions")) {
            options = (MapboxMapOptions) bundle.getParcelable("MapboxMapOptions");
        }

        // The tour index is read unconditionally, so single-POI mode also needs a tour, whose map
        // index is used to find the POI's point.
        int tour_idx = (Integer) viewController.getDescription(resourceString(R.string.global_tour));
        final Tour tour = appContent.getTour(tour_idx);

        FloatingActionButton fab = new FloatingActionButton(getActivity());
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams layoutRelativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The margin in pixels is the rounded Utils.getDp value times 8; a value of 2.75 rounds to
        // 3 and gives 24 on each side.
        int margin = (Math.round(Utils.getDp(getActivity())) * 8);
        layoutRelativeLayoutParams.setMargins(margin, margin, margin, margin);

        fab.setLayoutParams(layoutRelativeLayoutParams);

        // A color set on this view controller wins; otherwise the first description registered
        // under "MapboxFragment" in the app structure supplies the tint, and with neither the
        // button keeps its default look. Color.parseColor throws IllegalArgumentException for a
        // string it cannot parse.
        if (viewController.getDescription(resourceString(R.string.mapbox_color_location_icon)) != null) {
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor((String) viewController.getDescription(resourceString(R.string.mapbox_color_location_icon)))));
            fab.setBackgroundColor(Color.parseColor((String) viewController.getDescription(resourceString(R.string.mapbox_color_location_icon))));
        } else {
            List<ViewControllerDescription> viewControllerDescriptions = appStructure.searchForViewControllerList("MapboxFragment");
            if (viewControllerDescriptions != null && viewControllerDescriptions.size() > 0
                    && viewControllerDescriptions.get(0).getDescription(resourceString(R.string.mapbox_color_location_icon)) != null) {
                fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor((String) viewControllerDescriptions.get(0).getDescription(resourceString(R.string.mapbox_color_location_icon)))));
            }
        }
        fab.setImageDrawable(assetManager.getDrawable("location_icon.png"));
        relativeLayout.addView(fab);
        // Centering may first have to request permission; the flag lets onPermissionResult check
        // that GPS is on once permission arrives after this click.
        fab.setOnClickListener(v -> {
            centerCameraOnPosition();
            requestingLocation = true;
        });

        fab.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_MAP_LOCATION));

        // Attach the map view to its container once the layout is in place
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable fires one second later, possibly after the view is gone, hence the
                // null checks; a map view that already has a parent is left where it is.
                if (view != null && mapView != null) {
                    mapViewContainer = view.findViewById(R.id.mapbox_container);
                    if (mapView.getParent() == null) {
                        mapViewContainer.removeAllViews();
                        mapViewContainer.addView(mapView);
                    }
                }
            }
        }, 1000);
        // The button overlay is added to the map view itself, so it appears wherever the map view
        // is later attached.
        mapView.addView(relativeLayout);
        // In single-POI mode the map comes from the POI's own map index; otherwise it comes from
        // the tour's map.
        mapView.getMapAsync(mapboxMap -> {
            if (mapPoi != null) {
                map = appContent.getMap(mapPoi.getMapIdx());
            } else {
                map = appContent.getMap(tour.map_idx);
            }

            this.mapboxMap = mapboxMap;

            // In single-POI mode this start camera is replaced further down by one centered on the
            // POI.
            if (map.getStartLocation() != null && map.getStartZoom() != -1) {
                mapboxMap.setCameraPosition(new CameraPosition.Builder()
                        .target(map.getStartLocation())
                        .zoom(map.getStartZoom())
                        .build());
            }

            mapboxMap.setOnInfoWindowClickListener(marker -> {

                // Clicks navigate only in tour mode, where the marker's position is looked up in
                // markerList to get the POI index.
                if (viewController.getDescription(resourceString(R.string.poi_poi_idx)) == null) {
                    POI poi = appContent.getPOI(markerList.get(marker.getPosition()));
                    if (poi != null) {
                        List<Integer> pois_idx = null;
                        FragmentAnimation animation;
                        // With the bottom bar option true, the POI screen receives the tour's full
                        // POI list and fades in; otherwise it receives no list and slides in from
                        // the right.
                        if (
                                (viewController.getDescription(resourceString(R.string.display_poi_bottom_bar)) != null) &&
                                        ((boolean) viewController.getDescription(resourceString(R.string.display_poi_bottom_bar)))
                        ) {
                            pois_idx = tour.pois_idx;
                            animation = FragmentAnimation.FADE;
                        } else {
                            animation = FragmentAnimation.SLIDE_RIGHT;
                        }
                        RestrictedTourPOI restrictedTourPOI = new RestrictedTourPOI(poi, tour_idx);

                        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(
                                StructureManager.getPOIViewController(
                                        getActivity(),
                                        restrictedTourPOI.title,
                                        restrictedTourPOI.player_type,
                                        restrictedTourPOI.tour_idx,
                                        restrictedTourPOI.idx,
                                        pois_idx),
                                null,
                                animation);
                    }
                }
                return false;
            });

            IconFactory iconFactory = IconFactory.getInstance(getActivity());
            UiSettings uiSettings = this.mapboxMap.getUiSettings();
            uiSettings.setLogoEnabled(false);
            uiSettings.setAttributionEnabled(false);

            if (map.getUrlMapboxSkinning() != null) {
                // When the map has its own style URL, the location layer is restyled on the UI
                // thread once that style has loaded.
                mapboxMap.setStyleUrl(map.getUrlMapboxSkinning(), style -> getActivity().runOnUiThread(this::applyStyle));
            }

            // Tour mode: one marker per POI of the tour, placed at the POI's point on the tour's
            // map, with a snippet ending in "    >".
            if (mapPoi == null) {
                if (tour.pois_idx != null) {
                    for (int idx : tour.pois_idx) {
                        POI poi = appContent.getPOI(idx);
                        Map.MapPoint map_point = poi.mapPoint(tour.map_idx);

                        Icon icon;

                        // A pin media index of 0 selects the bundled default pin. Otherwise the
                        // media's file name plus ".png" is loaded from external private storage in
                        // two-step mode, or from the app assets if not.
                        if (map_point.pin_media_idx == 0) {
                            icon = iconFactory.fromAsset("map_pin.png");
                        } else {
                            Media mediaPin = appContent.getMedia(map_point.pin_media_idx);
                            if (MainApp.getInstance().isTwoStep) {
                                icon = iconFactory.fromPath(
                                        assetManager.getAbsoluteUrl(assetManager.getExternalPrivateStorageSuffix() + assetManager.getExtensionDirectory() + mediaPin.filename + ".png")
                                );
                            } else {
                                icon = iconFactory.fromAsset(mediaPin.filename + ".png");
                            }
                        }

                        Bitmap pinBitmap = icon.getBitmap();
                        // Pins are scaled to 64 by 64 pixels without filtering, so custom and
                        // default pins show at the same size.
                        Bitmap scaledPinBitmap = Bitmap.createScaledBitmap(pinBitmap, 64, 64, false);
                        Icon markerIcon = iconFactory.fromBitmap(scaledPinBitmap);
                        LatLng coordMarker = new LatLng(map_point.map_lat, map_point.map_lng);
                        this.mapboxMap.addMarker(new MarkerOptions().position(coordMarker).snippet(poi.getTitleCartel() + "    >").icon(markerIcon));
                        // Recorded by coordinate for the info window click handler.
                        markerList.put(coordMarker, idx);
                    }
                }
            } else {
                int poi_idx = (int) viewController.getDescription(resourceString(R.string.poi_poi_idx));

                Map.MapPoint map_point;

                // Prefers the POI's point on the tour's map and falls back to getFirstMapPoint; if
                // neither exists, no marker is added and the camera stays at the map's start.
                if (mapPoi.mapPoint(tour.map_idx) != null) {
                    map_point = mapPoi.mapPoint(tour.map_idx);
                } else {
                    map_point = mapPoi.getFirstMapPoint(tour.map_idx);
                }
                if (map_point != null) {
                    LatLng position = new LatLng(map_point.map_lat, map_point.map_lng);

                    Icon icon;

                    if(map_point.pin_media_idx == 0){
                        icon = iconFactory.fromAsset("map_pin.png");
                    } else {
                        Media mediaPin = appContent.getMedia(map_point.pin_media_idx);
                        if(MainApp.getInstance().isTwoStep){
                            icon = iconFactory.fromPath(
                                    assetManager.getAbsoluteUrl(assetManager.getExternalPrivateStorageSuffix()+ assetManager.getExtensionDirectory() + mediaPin.filename + ".png")
                            );
                        } else {
                            icon = iconFactory.fromAsset(mediaPin.filename + ".png");
                        }
                    }

                    Bitmap pinBitmap = icon.getBitmap();
                    Bitmap scaledPinBitmap = Bitmap.createScaledBitmap(pinBitmap, 64, 64, false);
                    Icon markerIcon = iconFactory.fromBitmap(scaledPinBitmap);
                    mapboxMap.addMarker(new MarkerOptions().position(position).snippet(mapPoi.getTitleCartel()).icon(markerIcon));
                    mapboxMap.selectMarker(new Marker(new MarkerOptions().position(position).snippet(mapPoi.getTitleCartel()).icon(markerIcon)));
                    // Stored as in tour mode, though the click handler ignores markers while a POI
                    // index is set.
                    markerList.put(position, poi_idx);
                    // Centers on the POI at the map's start zoom, replacing any start position
                    // applied above.
                    mapboxMap.setCameraPosition(new CameraPosition.Builder()
                            .target(position)
                            .zoom(map.getStartZoom())
                            .build());
                }
            }
            // applyStyle runs before enableLocationPlugin here, so on this first pass it returns
            // without effect while no engine exists; later calls style the layer.
            getActivity().runOnUiThread(() -> {
                applyStyle();
                enableLocationPlugin();
            });
        });
    }

    /**
     * Shown when permission is denied; its action opens this app's details page in system
     * settings, where location can be granted.
     */
    private void locationPermissionRefusedAndHide() {
        Snackbar.make(mapView, R.string.ANDROID_PERMISSION_ALWAYS_DENIED, Snackbar.LENGTH_LONG)
                .setAction(R.string.ANDROID_SETTINGS, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * A new engine is built on every call with permission, replacing the previous one, while the
     * plugin is created once per map view, with whichever engine existed then.
     */
    private void enableLocationPlugin() {
        // Without permission a PermissionsManager is created first, because
        // onRequestPermissionsResult passes answers on to onPermissionResult only through it;
        // below Android M nothing is requested.
        if (PermissionManager.Companion.isAccessFineGranted(getActivity())) {
            initializeLocationEngine();
            if (locationPlugin == null) {
                locationPlugin = new LocationLayerPlugin(mapView, mapboxMap, locationEngine);
            }
            locationPlugin.setLocationLayerEnabled(true);
        } else {
            permissionsManager = new PermissionsManager(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] perm = new String[1];
                perm[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                requestPermissions(perm, 0);
            }
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        // The previous engine is detached and deactivated first, so it no longer calls this
        // listener or keeps tracking.
        if (locationEngine != null) {
            locationEngine.removeLocationEngineListener(this);
            locationEngine.deactivate();
        }
        locationEngine = new LocationEngineProvider(getActivity().getApplicationContext())
                .obtainBestLocationEngineAvailable();
        locationEngine.setPriority(LocationEnginePriority.HIGH_ACCURACY);
        locationEngine.activate();
        // With a cached location the camera can center at once when mapbox_center_on_user is true;
        // otherwise the listener waits for the first update, which onLocationChanged handles.
        Location lastLocation = locationEngine.getLastLocation();
        if (lastLocation != null) {
            originLocation = lastLocation;
            if (viewController.descriptions.containsKey(resourceString(R.string.mapbox_center_on_user)) && (boolean) viewController.getDescription(resourceString(R.string.mapbox_center_on_user))) {
                setCameraPosition(lastLocation);
            }
        } else {
            locationEngine.addLocationEngineListener(this);
        }
    }

    /**
     * Without permission this only asks for it. With permission, the user is prompted if GPS is
     * off, and the camera moves to the engine's last location when there is one.
     */
    private void centerCameraOnPosition() {
        if (!PermissionManager.Companion.isAccessFineGranted(getActivity())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] perm = new String[1];
                perm[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                requestPermissions(perm, 0);
            }
        } else {
            checkLocationEnabled();
            if (locationEngine != null) {
                Location lastLocation = locationEngine.getLastLocation();
                if (lastLocation != null) {
                    setCameraPosition(lastLocation);
                }
            }

        }
    }

    /**
     * Animates to the location at a fixed zoom of 13.
     */
    private void setCameraPosition(Location location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()), 13.0));
    }

    /**
     * Checks only the GPS provider; when the system returns no LocationManager, location counts as
     * enabled and nothing is asked.
     */
    private void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = true;
        if (locationManager != null) {
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        if (!enabled) {
            new PermissionManager().requestLocation(getActivity());
        }
    }

    /**
     * Its action asks for fine location again, which needs Android M or later.
     */
    private void locationPermissionRefused() {
        Snackbar.make(mapView, R.string.ANDROID_PERMISSION_LOCATION_DENIED, Snackbar.LENGTH_LONG)
                .setAction(R.string.ANDROID_PERMISSION_ENABLE, new View.OnClickListener() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    public void onClick(View v) {
                        String[] perm = new String[1];
                        perm[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                        requestPermissions(perm, 0);
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Answers reach onPermissionResult only through the manager, which enableLocationPlugin
        // creates when permission is missing.
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void applyStyle() {
        // Returns without effect until enableLocationPlugin has built an engine.
        if (locationEngine != null) {
            LocationLayerOptions.Builder optionsBuilder = LocationLayerOptions.builder(getActivity());
            // Fully transparent background with no elevation; when a user location pin color is
            // configured, it colors both the accuracy circle and the foreground.
            optionsBuilder.backgroundTintColor(Color.parseColor("#00000000"));
            optionsBuilder.elevation(0f);
            if (viewController.descriptions.containsKey(resourceString(R.string.mapbox_color_user_location_pin))) {
                optionsBuilder.accuracyColor(Color.parseColor(viewController.getDescription(resourceString(R.string.mapbox_color_user_location_pin)).toString()));
                optionsBuilder.foregroundTintColor(Color.parseColor(viewController.getDescription(resourceString(R.string.mapbox_color_user_location_pin)).toString()));
            }


            LocationLayerOptions option = optionsBuilder.build();
            locationPlugin.applyStyle(option);
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

    }

    @Override
    public void onPermissionResult(boolean granted) {
        // On grant, the engine and layer are set up, the GPS check deferred from a button click
        // runs, and the layer is styled now that the plugin exists; on denial, a snackbar points
        // to settings.
        if (granted) {
            enableLocationPlugin();
            if (requestingLocation) {
                checkLocationEnabled();
                requestingLocation = false;
            }
            applyStyle();
        } else {
            locationPermissionRefusedAndHide();
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Null locations are ignored; the first real one is stored, may center the camera, and
        // then removes the listener, so later updates do not move the camera again.
        if (location != null) {
            originLocation = location;
            if (viewController.descriptions.containsKey(resourceString(R.string.mapbox_center_on_user)) && (boolean) viewController.getDescription(resourceString(R.string.mapbox_center_on_user))) {
                setCameraPosition(location);
            }
            locationEngine.removeLocationEngineListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 12 re-runs enableLocationPlugin, which rebuilds the engine if
        // permission is now granted and asks for it again otherwise.
        if (requestCode == 12) {
            enableLocationPlugin();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate comes before onCreateView, so on first creation mapView is still null and
        // isStarted is false, and this call cannot start setup.
        setUserVisibleHint(false);
        if(mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
    }

    @Override
    @SuppressWarnings({"MissingPermission"})
    public void onStart() {
        super.onStart();
        // The engine and plugin resume only if an earlier map session created them; re-adding the
        // listener means the next location again goes through onLocationChanged.
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates();
            locationEngine.addLocationEngineListener(this);
        }
        if (locationPlugin != null) {
            locationPlugin.onStart();
        }
        isStarted = true;
        // In single-POI mode, setup starts without waiting for a visibility hint.
        if (isVisible || mapPoi != null) {
            initContentViews();
        }

        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Updates and listening stop while the fragment is stopped, and onStart resumes them.
        if (locationEngine != null) {
            locationEngine.removeLocationEngineListener(this);
            locationEngine.removeLocationUpdates();
        }
        if (locationPlugin != null) {
            locationPlugin.onStop();
        }
        isStarted = false;
        // Both flags are reset, so a later start waits for a new visibility hint unless the
        // fragment is in single-POI mode.
        isVisible = false;
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Apart from the replacement in initializeLocationEngine, the engine is deactivated here,
        // when the fragment itself is destroyed rather than just its view.
        if (locationEngine != null) {
            locationEngine.deactivate();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        // The next view has a new map view, which gets its own button, markers and plugin.
        locationPlugin = null;
        contentViewsInitialized = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outstate) {
        super.onSaveInstanceState(outstate);
        mapView.onSaveInstanceState(outstate);
    }

    @Override
    protected void initDesign(String skin) {
    }
}
