/*
 * Lists the CloudTracker events: loading results, recognition failures, interruptions with a
 * suggested restart time, and successful recognitions.
 */
package com.evvivo.tracker;

import org.json.JSONObject;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Events of a CloudTracker.
 */
@SdkPublicApi
public interface CloudTrackerEventListener extends TrackerEventListener<CloudTracker> {

    void onRecognitionInterruption(CloudTracker cloudTracker, double suggestedTimeUntilRestart);

    void onTrackerLoadingError(CloudTracker cloudTracker, String errorMessage);

    void onRecognitionFailed(CloudTracker cloudTracker, int errorCode, String errorMessage);

    void onTrackerFinishedLoading(CloudTracker cloudTracker);

    /**
     * Successful means the request completed. The recognized flag says whether a target matched,
     * and the result comes as an org.json object.
     */
    void onRecognitionSuccessful(CloudTracker cloudTracker, boolean recognized, JSONObject jsonObject);
}
