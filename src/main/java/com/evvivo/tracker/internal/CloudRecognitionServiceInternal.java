/*
 * Adapts the cloud recognition service interface to the tracker manager and turns incoming results
 * into listener events. Public calls such as recognize and startContinuousRecognition store the
 * caller's listeners and forward work to the manager. The protected annotated methods are the
 * return path. They deliver initialization outcomes, parsed recognition responses, errors and
 * interruptions to whichever listeners are stored at that moment. Continuous mode starts the
 * manager's continuous recognition and also runs a Java timer whose every tick issues one more
 * single recognition.
 */
package com.evvivo.tracker.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.tracker.CloudRecognitionService;
import com.evvivo.tracker.CloudRecognitionServiceInitializationCallback;
import com.evvivo.tracker.CloudRecognitionServiceListener;
import com.evvivo.tracker.CloudRecognitionServiceResponse;
import com.evvivo.tracker.ContinuousCloudRecognitionServiceInterruptionListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class CloudRecognitionServiceInternal implements CloudRecognitionService {

    /**
     * Top-level keys read from the tracking data when a target is found; each must hold a JSON
     * object, otherwise parsing throws and the maps stay empty or partly filled.
     */
    static final String targetInfoKey = "targetInfo";
    static final String metadataKey = "metadata";

    @NonNull
    private TrackerManagerInternal manager;
    @NonNull
    private String clientToken;
    @NonNull
    private String targetCollectionId;
    @Nullable
    private CloudRecognitionServiceInitializationCallback initializationCallback;
    @Nullable
    private CloudRecognitionServiceListener recognitionListener;
    @Nullable
    private ContinuousCloudRecognitionServiceInterruptionListener interruptionListener;
    /**
     * Set to true only by cloudRecognitionServiceInitialized; a reported failure leaves it false.
     */
    private boolean initialized = false;
    /**
     * Non-null only between startContinuousRecognition and stopContinuousRecognition, and it is
     * what stop checks to decide whether anything is running.
     */
    @Nullable
    private Timer continuousTimer = null;

    /*package*/ CloudRecognitionServiceInternal(@NonNull TrackerManagerInternal manager,
                                                @NonNull String clientToken,
                                                @NonNull String targetCollectionId,
                                                @Nullable CloudRecognitionServiceInitializationCallback initializationCallback) {
        this.manager = manager;
        this.clientToken = clientToken;
        this.targetCollectionId = targetCollectionId;
        this.initializationCallback = initializationCallback;
    }

    /**
     * Copies all entries of the given JSON object into a map of strings.
     */
    private HashMap<String, String> parseStringMap(JSONObject jsonStringsObject) throws JSONException {

        HashMap<String, String> map = new HashMap<>();

        Iterator<String> keys = jsonStringsObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // getString throws JSONException when the key has no value, and that exception ends
            // the whole parse in the caller.
            final String value = jsonStringsObject.getString(key);
            map.put(key, value);
        }

        return map;
    }

    @InternalAnnotation
    protected void cloudRecognitionServiceFailed(String error) {
        // Without an initialization callback a failure is dropped silently, and initialized stays
        // false.
        if (this.initializationCallback != null) {
            this.initializationCallback.onError(ErrorCodes.ERROR_CLOUD_RECOGNITION_FAILED, error);
        }
    }

    @InternalAnnotation
    protected void cloudRecognitionServiceInitialized() {
        // The flag is set before the callback runs, so code inside onInitialized already sees
        // isInitialized() return true.
        this.initialized = true;
        if (this.initializationCallback != null) {
            this.initializationCallback.onInitialized();
        }
    }

    @InternalAnnotation
    protected void cloudRecognitionServiceReceivedTrackingData(boolean targetFound, String trackingData) {
        // Empty maps are the defaults, so a not-found result or a parse error still gives the
        // listener non-null maps.
        HashMap<String, String> targetInfos = new HashMap<>();
        HashMap<String, String> metadata = new HashMap<>();
        if (targetFound) {
            try {
                JSONObject basicPayload = new JSONObject(trackingData);
                // If targetInfo parses but metadata is missing, targetInfos is already assigned
                // when the exception hits, so the response carries the target infos, empty
                // metadata and still targetFound true.
                targetInfos = parseStringMap(basicPayload.getJSONObject(CloudRecognitionServiceInternal.targetInfoKey));
                metadata = parseStringMap(basicPayload.getJSONObject(CloudRecognitionServiceInternal.metadataKey));
            } catch (JSONException e) {
                Log.e("evvivo", "Error parsing CloudRecognitionService response: " + e.getMessage());
            }
        }

        // With no listener stored, the parsed result is discarded.
        if (this.recognitionListener != null) {
            CloudRecognitionServiceResponse cloudRes = new CloudRecognitionServiceResponse(targetFound, targetInfos, metadata);
            this.recognitionListener.onResponse(cloudRes);
        }
    }

    @InternalAnnotation
    protected void recognitionFailed(int errorCode, String errorType) {
        if (this.recognitionListener != null) {
            this.recognitionListener.onError(errorCode, errorType);
        }
    }

    @Override
    @NonNull
    public String getClientToken() {
        return this.clientToken;
    }

    @Override
    @NonNull
    public String getTargetCollectionId() {
        return this.targetCollectionId;
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public void recognize(CloudRecognitionServiceListener listener) {
        // Stored before forwarding so the response or error reaches this listener; each later
        // call, including timer ticks, replaces it.
        this.recognitionListener = listener;
        this.manager.recognizeWithCloudService(this);
    }

    @InternalAnnotation
    protected void continuousInterruptionEncountered(double errorCode){
        if(this.interruptionListener != null){
            // The code arrives as a double and is truncated, e.g. 4.0 becomes 4 and 4.9 also
            // becomes 4.
            this.interruptionListener.onInterruption((int) (errorCode));
        }
    }

    @Override
    public void startContinuousRecognition(double intervalInMilliseconds, ContinuousCloudRecognitionServiceInterruptionListener interruptionListener, CloudRecognitionServiceListener recognitionListener) {
        // The native side gets the interval truncated to int while the timer gets it as long, e.g.
        // 1500.7 becomes 1500 for both.
        this.manager.startCloudContinuousRecognition(this, (int) intervalInMilliseconds);
        this.interruptionListener = interruptionListener;
        this.recognitionListener = recognitionListener;


        // A restart, as after a recognised target, replaces the running timer.
        if (continuousTimer != null) {
            // Cancelling first keeps only one timer issuing recognitions for this service.
            continuousTimer.cancel();
        }
        continuousTimer = new Timer();
        // The anonymous task needs a final reference; every tick passes this same listener to
        // recognize, re-storing it.
        final CloudRecognitionServiceListener ref = recognitionListener;

        // With an initial delay of zero the first recognition runs at once, then every interval;
        // Timer rejects a period of zero or less with IllegalArgumentException, after the native
        // start and the listener assignments have already happened.
        continuousTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own background thread, so recognize and the manager
                // call are made from that thread.
                CloudRecognitionServiceInternal.this.recognize(ref);
            }
        }, 0, (long) intervalInMilliseconds);
    }

    @Override
    public void stopContinuousRecognition() {
        // When no timer is running the call does nothing, and the manager's stop is not called
        // either.
        if (this.continuousTimer != null) {
            this.manager.stopCloudContinuousRecognition(this);
            this.continuousTimer.cancel();
            // Clearing the field makes a second stop a no-op and lets a later start create a fresh
            // timer.
            this.continuousTimer = null;
        }
    }
}
