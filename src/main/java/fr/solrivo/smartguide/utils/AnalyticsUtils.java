/*
 * Sends app analytics events to either Amplitude or Firebase, the provider being picked by a
 * string given to start. get() lazily creates one shared instance, and start must run on it before
 * any event is sent, because sendData switches on the stored provider. The public event helpers
 * turn their arguments into a JSONObject of string values and pass it to sendData. sendData logs
 * the object to the Amplitude instance or instances, or converts it to a Bundle for Firebase.
 * startSession records a start time, and endSession computes and logs the elapsed milliseconds.
 */
package fr.solrivo.smartguide.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.solrivo.smartguide.application.MainApp;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class AnalyticsUtils {

    private static String TAG = "StatisticsUtils";

    /**
     * Name of the second Amplitude instance, which start initializes with the caller's key. Events
     * go to it as well only once clientInstance is true.
     */
    private static String CLIENT_INSTANCE_NAME = "client_instance";

    /**
     * The constructor also sets this, so get() and the constructor always agree on the shared
     * object.
     */
    private static AnalyticsUtils singleInstance;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Key used to initialize the default Amplitude instance, kept apart from the key the caller
     * passes to start.
     */
    private final String DEFAULT_KEY = "YOUR_AMPLITUDE_API_KEY";
    /**
     * Set only by startSession. endSession reads it, so calling endSession before startSession
     * throws a NullPointerException.
     */
    public Date startDate;
    /**
     * True only after start ran the Amplitude branch with a non-null key. From then on every
     * Amplitude event is logged twice, once per instance.
     */
    private boolean clientInstance = false;
    /**
     * Set by start. A switch on a null String throws a NullPointerException, so sending any event
     * before start fails.
     */
    private String provider;

    private AnalyticsUtils() {
        singleInstance = this;
    }

    //Starts the analytics provider
    @SuppressLint("MissingPermission")
    public void start(Context context, String provider, String key) {
        // Stored before the switch, so an unknown provider is still kept. sendData then matches no
        // case and only writes the "Event sent" log line.
        this.provider = provider;

        switch(provider){
            case "amplitude":
                // With a null key no Amplitude instance is initialized here, yet provider still
                // becomes "amplitude".
                if (key != null) {
                    Amplitude.getInstance(CLIENT_INSTANCE_NAME).
                            initialize(context, key).enableForegroundTracking(MainApp.getInstance());
                    Amplitude.getInstance(CLIENT_INSTANCE_NAME).trackSessionEvents(true);
                    clientInstance = true;
                    // The default instance gets DEFAULT_KEY, and the app's package name is
                    // attached to it as the user property app_guid.
                    Amplitude.getInstance().
                            initialize(context, DEFAULT_KEY).enableForegroundTracking(MainApp.getInstance());
                    Amplitude.getInstance().trackSessionEvents(true);

                    Identify identify = new Identify().set("app_guid", context.getPackageName());
                    Amplitude.getInstance().identify(identify);

                }
                break;
            case "firebase" :
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                break;
            // Reached by any other provider string, since matching is case-sensitive.
            default:
                Log.e(TAG, "StatisticsUtils has not been started");
                LoggerFactory.getLogger(AnalyticsUtils.class).error("StatisticsUtils has not been started");

        }

    }

    public static AnalyticsUtils get() {
        if (singleInstance == null) {
            singleInstance = new AnalyticsUtils();
        }
        return singleInstance;
    }

    private void sendData(String event, JSONObject properties) {
        if (singleInstance == null) {
            Log.e(TAG, "StatisticsUtils has not been started");
            LoggerFactory.getLogger(AnalyticsUtils.class).error("StatisticsUtils has not been started");
            return;
        }

        switch(this.provider){
            case "amplitude" :
                Amplitude.getInstance().logEvent(event, properties);
                if (clientInstance)
                    Amplitude.getInstance(CLIENT_INSTANCE_NAME).logEvent(event, properties);
                break;
            case "firebase" :
                // Firebase takes a Bundle, so each JSON value is stored in its string form. A
                // nested object or array becomes its JSON text.
                Bundle bundle = new Bundle();

                Iterator<String> keys = properties.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    try {
                        bundle.putString(key, String.valueOf(properties.get(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // mFirebaseAnalytics is set only when start ran with "firebase".
                mFirebaseAnalytics.logEvent(event, bundle);
                break;
        }

        Log.i(TAG, "Event sent " + event);
    }

    /**
     * Event names as sent to the provider.
     */
    final String EVENT_POI = "poi_open";
    final String EVENT_POI_TIMER_AUDIO = "poi_timer_audio";
    final String EVENT_END_SESSION = "session";
    final String EVENT_TAB_OPEN = "tab_open";
    final String EVENT_URL_OPEN = "url_open";
    final String EVENT_MEDIA_OPEN = "media_open";

    //JSONObject builder - building a "dynamic" one
    private JSONObject setEventProperties(String tag, String title) {
        JSONObject jsonEventProperties = new JSONObject();
        try {
            jsonEventProperties.put(tag, title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonEventProperties;
    }

    //JSONObject builder - the number of parameters is 'dynamic'
    private JSONObject setEventProperties(HashMap<String, String> properties) {
        JSONObject jsonEventProperties = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : properties.entrySet())
                jsonEventProperties.put(entry.getKey(), entry.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonEventProperties;
    }

    //POI opened event
    public void sendOpenPOIEvent(String title) {
        // For example, sendOpenPOIEvent("Hall") sends poi_open with {"poiTitle":"Hall"}.
        sendData(EVENT_POI, setEventProperties("poiTitle", title));
    }

    //POI closed event
    public void sendTimerAudioOnPOIClose(int index, int timer) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("poiIdx", "" + index);
        properties.put("timer", "" + timer);
    }

    /**
     * For example, sendTabOpen("Main", 2) sends tab_open with tabPosition "2" and tabController
     * "Main". Numbers are sent as strings.
     */
    public void sendTabOpen(String name, int position) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("tabPosition", "" + position);
        properties.put("tabController", name);
        sendData(EVENT_TAB_OPEN, setEventProperties(properties));
    }

    public void sendUrlOpen(String title) {
        sendData(EVENT_URL_OPEN, setEventProperties("url", title));
    }

    public void sendMediaOpen(String idx, String category) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("mediaCategory", category);
        properties.put("mediaIdx", idx);
        sendData(EVENT_MEDIA_OPEN, setEventProperties(properties));
    }


    //Start date session
    public void startSession() {
        // Calling this again restarts the timer that endSession measures from.
        startDate = new Date();
        Log.i(TAG, "start session");
        LoggerFactory.getLogger(AnalyticsUtils.class).info("start session");
    }

    //Timer session
    public void endSession() {

        // For example, if 90 seconds pass between startSession and endSession, mills is 90000.
        long mills = new Date().getTime() - startDate.getTime();
        HashMap<String, String> properties = new HashMap<>();
        properties.put("timer", "" + mills);
        Log.i(TAG, "end session " + mills);
        LoggerFactory.getLogger(AnalyticsUtils.class).info("end session " + mills);
    }
}
