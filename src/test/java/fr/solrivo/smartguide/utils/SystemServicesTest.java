/*
 * Tests the app's links to system services and SDKs under Robolectric: beacon ranging, Estimote
 * proximity zones, Firebase push and local notifications, the logging identifier, geofence
 * entries, fatal-crash logging and Amplitude events. Most tests start the main activity through
 * StartApp and reach the listeners or private state the app registered by reflection. They then
 * play the device's side by calling those callbacks themselves. Effects that arrive on other
 * threads or later on the main looper are awaited by polling loops with sleeps and idle calls.
 * beaconScanReady is public static setup that must run before the activity starts.
 */
package fr.solrivo.smartguide.utils;

import static fr.solrivo.smartguide.StartApp.current;
import static fr.solrivo.smartguide.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.google.android.gms.location.Geofence;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.messaging.RemoteMessage;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.POIShortTextFragment;
import fr.solrivo.smartguide.ui.fragment.WebViewFragment;
import fr.solrivo.smartguide.utils.geofence.GeofenceTransitionsIntentService;
import fr.solrivo.smartguide.utils.logging.LoggingPropertyDefiner;
import fr.solrivo.smartguide.utils.notifications.CustomFirebaseMessagingService;
import fr.solrivo.smartguide.utils.notifications.CustomNotification;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Beacons, notifications and the logging identity.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemServicesTest {

    /** Location allowed, Bluetooth and GPS on: the main screen scans for beacons at once. */
    public static void beaconScanReady() {
        // Run before StartApp.start, so that the activity's checks at start-up already find
        // location allowed and both Bluetooth and GPS on.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void aBeaconInRangeForThreeSecondsShowsItsMessageWhoseButtonOpensItsPage() throws Exception {
        beaconScanReady();
        MainActivity activity = (MainActivity) StartApp.start();
        // The beacon manager appears only some time after start, so this polls up to 50 rounds of
        // a 20 ms sleep plus idle.
        for (int i = 0; i < 50 && activity.getBeaconManager() == null; i++) {
            Thread.sleep(20);
            idle(10);
        }
        // the device: the beacon of minor 10 comes in range and stays
        BeaconManager beaconManager = activity.getBeaconManager();
        // The ranging listener and region the activity registered are read from private fields, so
        // the test can report discoveries as the device would.
        Field listenerField = BeaconManager.class.getDeclaredField("rangingListener");
        listenerField.setAccessible(true);
        BeaconManager.RangingListener ranging = (BeaconManager.RangingListener) listenerField.get(beaconManager);
        Field regionField = BeaconManager.class.getDeclaredField("rangedRegion");
        regionField.setAccessible(true);
        Region region = (Region) regionField.get(beaconManager);
        Beacon beacon = new Beacon(UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), 1, 10);
        // Two discoveries about a second apart keep the beacon in range, but short of three
        // seconds no dialog may show yet.
        ranging.onBeaconsDiscovered(region, Collections.singletonList(beacon));
        idle(1000);
        ranging.onBeaconsDiscovered(region, Collections.singletonList(beacon));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // the time in the zone is the wall clock's
        Thread.sleep(3100);
        // After 3.1 s of real sleep, this third discovery passes the three-second stay and brings
        // up the beacon's message.
        ranging.onBeaconsDiscovered(region, Collections.singletonList(beacon));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Title, message and button text come from the shipped guide's entry for this beacon.
        assertEquals("Welcome to the loom hall", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("The looms start at eleven.", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("Programme", ((TextView) dialog.findViewById(R.id.dialog_button_right)).getText().toString());
        // The right button both dismisses the dialog and opens the beacon's page in a
        // WebViewFragment.
        dialog.findViewById(R.id.dialog_button_right).performClick();
        idle(1000);
        assertFalse(dialog.isShowing());
        assertEquals(WebViewFragment.class, current(activity).getClass());
        // still the same beacon: no second message
        ranging.onBeaconsDiscovered(region, Collections.singletonList(beacon));
        // The latest dialog is still the dismissed one, so no new message was shown for the same
        // beacon.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void proximityZonesLeftOneAfterTheOtherClearTheBeaconOnce() throws Exception {
        beaconScanReady();
        // a guide on Estimote's proximity SDK, with its cloud credentials
        MainApp.getSession(0).appStructure.beaconSdk = 2;
        MainApp.estimoteAppId = "loom-museum";
        MainApp.estimoteAppToken = "token";
        MainActivity activity = (MainActivity) StartApp.start();
        // Waits in the same way until at least two proximity observers exist, one per zone read
        // below.
        for (int i = 0; i < 50 && activity.getProximityObservers().size() < 2; i++) {
            Thread.sleep(20);
            idle(10);
        }
        List<com.estimote.proximity_sdk.api.ProximityZone> zones = new ArrayList<>();
        for (Object handler : activity.getProximityObservers()) {
            // Each observer keeps its zone in a field named $zone, read here to reach the zone's
            // enter and exit callbacks.
            Field zone = handler.getClass().getDeclaredField("$zone");
            zone.setAccessible(true);
            zones.add((com.estimote.proximity_sdk.api.ProximityZone) zone.get(handler));
        }
        // the device: the visitor enters the hall and leaves it, then the dye works' zone is left too
        zones.get(0).getOnEnter().invoke(new com.estimote.proximity_sdk.api.ProximityZoneContext("loom-hall"));
        idle(100);
        assertEquals("loom-hall", activity.getCandidateBeacon().estimote_tag);
        // The visitor leaves the hall, then a zone that was never entered. Afterwards no candidate
        // beacon may be left.
        zones.get(0).getOnExit().invoke(new com.estimote.proximity_sdk.api.ProximityZoneContext("loom-hall"));
        idle(100);
        zones.get(1).getOnExit().invoke(new com.estimote.proximity_sdk.api.ProximityZoneContext("dye-works"));
        idle(100);
        assertNull(activity.getCandidateBeacon());
    }

    /**
     * Android installs the manifest's content providers (Firebase's init provider among them)
     * before the application's onCreate; Robolectric installs none, so this application plays
     * that part of the platform.
     */
    public static class ProvidersInstalledApp extends MainApp {
        /**
         * The init provider is attached before super.onCreate, so the default FirebaseApp exists
         * when MainApp starts its own set-up.
         */
        @Override
        public void onCreate() {
            ProviderInfo firebaseInit = new ProviderInfo();
            // FirebaseInitProvider refuses the library's default authority, so the authority is
            // built from the app's own package.
            firebaseInit.authority = getPackageName() + ".firebaseinitprovider";
            new FirebaseInitProvider().attachInfo(this, firebaseInit);
            super.onCreate();
        }
    }

    @Test
    @Config(application = ProvidersInstalledApp.class)
    public void aPushMessageAndALocalNotificationReachTheSystem() throws Exception {
        // the shipped guide asks for notifications: Firebase has its app and the messaging service starts
        assertFalse(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
        // The first service the app started must be the messaging service.
        assertEquals(CustomFirebaseMessagingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Bundle data = new Bundle();
        // These are the keys FCM uses for a notification message, with title and body, rather than
        // a data-only message.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.notification.title", "The looms start");
        data.putString("gcm.notification.body", "Come to the loom hall at eleven");
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The push notification is posted under id 0 and on the channel named in the app's
        // resources.
        Notification push = shadowOf(manager).getNotification(0);
        assertEquals("The looms start", push.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID), push.getChannelId());

        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The local notification is posted under the id passed in, 7, and its tap intent opens
        // SplashActivity.
        new CustomNotification().display(activity, "Closing soon", "The museum closes at six", 7);
        Notification local = shadowOf(manager).getNotification(7);
        assertEquals("Closing soon", local.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("fr.solrivo.smartguide.ui.activity.SplashActivity",
                shadowOf(local.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theLoggingIdentifierIsWrittenOnceAndReadForTheLog() throws Exception {
        // Read before setLogPattern runs: the stored value then has nothing before its space, only
        // the 8-character suffix.
        String first = SharedPref.read("applicationUniqueIdentifier", "");
        // guid written after the first launch: "<guid> <8 characters>" from the second one on
        Method setLogPattern = MainApp.class.getDeclaredMethod("setLogPattern");
        setLogPattern.setAccessible(true);
        setLogPattern.invoke(MainApp.getInstance());
        String second = SharedPref.read("applicationUniqueIdentifier", "");
        // A second call must leave the stored value unchanged, so the identifier is written once
        // and then only read.
        setLogPattern.invoke(MainApp.getInstance());
        assertEquals(second, SharedPref.read("applicationUniqueIdentifier", ""));
        assertTrue(second, second.matches("b7e1c3a0-5d2f-4c1e-9a33-0f6d2a7c41e8 [0-9a-f]{8}"));
        assertTrue(first, first.matches(" [0-9a-f]{8}"));
        // The 8-character suffix is kept from the first value, and the guide's guid is put in
        // front of it.
        assertEquals(second.substring(second.length() - 8), first.substring(1));
        assertEquals(second, new LoggingPropertyDefiner().getPropertyValue());
    }

    @Test
    public void enteringAPOIsGeofenceOffersToDiscoverIt() throws Exception {
        // Only fine location is granted, and no beacon setup is done for this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = (MainActivity) StartApp.start();
        // the geofencing intent as Play services sends it: POI 2's and POI 1's geofences entered at once
        ArrayList<byte[]> geofences = new ArrayList<>();
        // Each geofence is marshalled to bytes, which is the form Play services puts in the
        // geofence_list extra and parses back from the intent.
        for (String poi : new String[]{"poi:2", "poi:1"}) {
            Geofence geofence = new Geofence.Builder().setRequestId(poi).setCircularRegion(45.7975, 4.805, 50)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        Intent intent = new Intent(activity, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        // buildService does not deliver the intent, and onHandleIntent is protected, so it is
        // called by reflection.
        GeofenceTransitionsIntentService service = Robolectric.buildService(GeofenceTransitionsIntentService.class, intent).create().get();
        Method onHandleIntent = GeofenceTransitionsIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The latest dialog's message ends with the POI's name, and its right button is labelled
        // to discover it.
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString().endsWith("The loom hall"));
        assertEquals(activity.getString(R.string.GEOFENCING_DISCOVER), ((TextView) dialog.findViewById(R.id.dialog_button_right)).getText().toString());
        dialog.findViewById(R.id.dialog_button_right).performClick();
        idle(1000);
        // Discover opens the POI's short-text screen.
        assertEquals(POIShortTextFragment.class, current(activity).getClass());
    }

    @Test
    public void aFatalExceptionIsLoggedThroughTheAppsLogConfigurationWithItsIdentifier() throws Exception {
        // The thread's name appears in the log tag and message. join makes sure the handler has
        // finished before the logs are read.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("loom jammed");
        }, "loom");
        crash.start();
        crash.join();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            logged |= item.tag.equals("FATAL EXCEPTION loom") && item.msg.matches("(?s).*[0-9a-f]{8} FATAL EXCEPTION loom: loom jammed.*");
        assertTrue(logged);
    }

    @Test
    public void theShippedGuideSendsItsPOITabURLAndMediaEventsToAmplitude() throws Exception {
        MainActivity activity = (MainActivity) StartApp.start();
        com.amplitude.api.AmplitudeClient amplitude = com.amplitude.api.Amplitude.getInstance();
        // Offline keeps events in Amplitude's local database instead of sending them, for both
        // instances the app uses.
        amplitude.setOffline(true);
        com.amplitude.api.Amplitude.getInstance("client_instance").setOffline(true);
        // Tab 5 of the shipped guide is a web view; a tel: URL call should give url_open, the POI
        // opened next gives poi_open, and its image click gives media_open.
        StartApp.openTab(activity, 5, WebViewFragment.class).onUrlCall("tel:+33400000000");
        Fragment poi = fr.solrivo.smartguide.ui.fragment.POIScreensTest.openPOI(activity, 1, 2);
        poi.getView().findViewById(R.id.poi_image).performClick();
        // The events are read back through the private database helper and its getEvents, passing
        // -1 for both bounds.
        Field dbHelper = com.amplitude.api.AmplitudeClient.class.getDeclaredField("dbHelper");
        dbHelper.setAccessible(true);
        Method getEvents = dbHelper.getType().getDeclaredMethod("getEvents", long.class, long.class);
        getEvents.setAccessible(true);
        Set<String> types = new HashSet<>();
        // Amplitude stores events on its own thread, so this polls up to 50 times 100 ms until the
        // four types are seen.
        for (int wait = 0; types.size() < 4 && wait < 50; wait++) {
            Thread.sleep(100);
            for (Object event : (List<?>) getEvents.invoke(dbHelper.get(amplitude), -1L, -1L))
                types.add(((org.json.JSONObject) event).getString("event_type"));
        }
        assertTrue(types.toString(), types.containsAll(Arrays.asList("poi_open", "tab_open", "url_open", "media_open")));
    }
}
