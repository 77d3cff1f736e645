package fr.solrivo.smartguide.utils;

import static fr.solrivo.smartguide.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.google.android.gms.location.Geofence;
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
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Beacons, notifications and the logging identity.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemServicesTest {

    @Test
    public void aBeaconInRangeForThreeSecondsShowsItsMessageWhoseButtonOpensItsPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = (MainActivity) StartApp.start();
        for (int i = 0; i < 50 && activity.getBeaconManager() == null; i++) {
            Thread.sleep(20);
            idle(10);
        }
        // the device: the beacon of minor 10 comes in range and stays
        BeaconManager beaconManager = activity.getBeaconManager();
        Field listenerField = BeaconManager.class.getDeclaredField("rangingListener");
        listenerField.setAccessible(true);
        BeaconManager.RangingListener ranging = (BeaconManager.RangingListener) listenerField.get(beaconManager);
        Field regionField = BeaconManager.class.getDeclaredField("rangedRegion");
        regionField.setAccessible(true);
        Region region = (Region) regionField.get(beaconManager);
        assertEquals(UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), region.getProximityUUID());
        Beacon beacon = new Beacon(UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), 1, 10);
        ranging.onBeaconsDiscovered(region, Collections.singletonList(beacon));
        idle(1000);
        ranging.onBeaconsDiscovered(region, Collections.singletonList(beacon));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // the time in the zone is the wall clock's
        Thread.sleep(3100);
        ranging.onBeaconsDiscovered(region, Collections.singletonList(beacon));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome to the loom hall", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("The looms start at eleven.", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("Programme", ((TextView) dialog.findViewById(R.id.dialog_button_right)).getText().toString());
        dialog.findViewById(R.id.dialog_button_right).performClick();
        idle(1000);
        assertFalse(dialog.isShowing());
        assertEquals(WebViewFragment.class, activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment().getClass());
        // still the same beacon: no second message
        ranging.onBeaconsDiscovered(region, Collections.singletonList(beacon));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPushMessageAndALocalNotificationReachTheSystem() throws Exception {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.notification.title", "The looms start");
        data.putString("gcm.notification.body", "Come to the loom hall at eleven");
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).get();
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification push = shadowOf(manager).getNotification(0);
        assertEquals("The looms start", push.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID), push.getChannelId());

        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new CustomNotification().display(activity, "Closing soon", "The museum closes at six", 7);
        Notification local = shadowOf(manager).getNotification(7);
        assertEquals("Closing soon", local.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("fr.solrivo.smartguide.ui.activity.SplashActivity",
                shadowOf(local.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theLoggingIdentifierIsWrittenOnceAndReadForTheLog() throws Exception {
        String first = SharedPref.read("applicationUniqueIdentifier", "");
        // guid written after the first launch: "<guid> <8 characters>" from the second one on
        Method setLogPattern = MainApp.class.getDeclaredMethod("setLogPattern");
        setLogPattern.setAccessible(true);
        setLogPattern.invoke(MainApp.getInstance());
        String second = SharedPref.read("applicationUniqueIdentifier", "");
        setLogPattern.invoke(MainApp.getInstance());
        assertEquals(second, SharedPref.read("applicationUniqueIdentifier", ""));
        assertTrue(second, second.matches("b7e1c3a0-5d2f-4c1e-9a33-0f6d2a7c41e8 [0-9a-f]{8}"));
        assertTrue(first, first.matches(" [0-9a-f]{8}"));
        assertEquals(second.substring(second.length() - 8), first.substring(1));
        assertEquals(second, new LoggingPropertyDefiner().getPropertyValue());
    }

    @Test
    public void enteringAPOIsGeofenceOffersToDiscoverIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = (MainActivity) StartApp.start();
        // the geofencing intent as Play services sends it: POI 1's geofence entered
        Geofence geofence = new Geofence.Builder().setRequestId("poi:1").setCircularRegion(45.7975, 4.805, 50)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>(Collections.singletonList(parcel.marshall()));
        parcel.recycle();
        Intent intent = new Intent(activity, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        GeofenceTransitionsIntentService service = Robolectric.buildService(GeofenceTransitionsIntentService.class, intent).create().get();
        Method onHandleIntent = GeofenceTransitionsIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString().endsWith("The loom hall"));
        assertEquals(activity.getString(R.string.GEOFENCING_DISCOVER), ((TextView) dialog.findViewById(R.id.dialog_button_right)).getText().toString());
        dialog.findViewById(R.id.dialog_button_right).performClick();
        idle(1000);
        assertEquals(POIShortTextFragment.class, activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment().getClass());
    }

    @Test
    public void aFatalExceptionIsLoggedBeforeThePlatformsHandlerGetsIt() throws Exception {
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        List<ILoggingEvent> lines = new ArrayList<>();
        AppenderBase<ILoggingEvent> log = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                lines.add(event);
            }
        };
        log.start();
        root.addAppender(log);
        List<String> order = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> order.add("platform after " + lines.size() + " log line"));
        Method registerErrorHandler = MainApp.class.getDeclaredMethod("registerErrorHandler");
        registerErrorHandler.setAccessible(true);
        registerErrorHandler.invoke(MainApp.getInstance());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("loom jammed"));
        root.detachAppender(log);
        assertEquals(Collections.singletonList("platform after 1 log line"), order);
        assertTrue(lines.get(0).getLoggerName().startsWith("FATAL EXCEPTION"));
        assertTrue(lines.get(0).getFormattedMessage().startsWith("loom jammed"));
    }

    @Test
    public void withAmplitudeOpeningAPOISendsItsEvent() throws Exception {
        MainActivity activity = (MainActivity) StartApp.start();
        AnalyticsUtils.get().start(activity, "amplitude", "client-key");
        try {
            com.amplitude.api.AmplitudeClient amplitude = com.amplitude.api.Amplitude.getInstance();
            amplitude.setOffline(true);
            com.amplitude.api.Amplitude.getInstance("client_instance").setOffline(true);
            fr.solrivo.smartguide.ui.fragment.POIScreensTest.openPOI(activity, 1, 2);
            Field dbHelper = com.amplitude.api.AmplitudeClient.class.getDeclaredField("dbHelper");
            dbHelper.setAccessible(true);
            Method getEvents = dbHelper.getType().getDeclaredMethod("getEvents", long.class, long.class);
            getEvents.setAccessible(true);
            String poiTitle = null;
            for (int wait = 0; poiTitle == null && wait < 50; wait++) {
                Thread.sleep(100);
                for (Object event : (List<?>) getEvents.invoke(dbHelper.get(amplitude), -1L, -1L))
                    if ("poi_open".equals(((org.json.JSONObject) event).getString("event_type")))
                        poiTitle = ((org.json.JSONObject) event).getJSONObject("event_properties").getString("poiTitle");
            }
            assertEquals(MainApp.getSession(0).appContent.getPOI(2).title, poiTitle);
        } finally {
            AnalyticsUtils.get().start(activity, "none", null);
        }
    }
}
