/*
 * Declares the deprecated cloud tracker, which offers one-shot recognition and continuous
 * recognition, plus its token and collection id.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * A deprecated tracker of a cloud target collection.
 */
@SdkPublicApi
public interface CloudTracker extends Tracker {

    void deactivateContinuousRecognitionHandling();

    String getAuthenticationToken();

    String getCollectionId();

    void recognize();

    /**
     * The interval's unit is not fixed here; CloudRecognitionService states milliseconds.
     */
    void startContinuousRecognition(double interval);

    void stopContinuousRecognition();

    void stopExtendedTracking();
}
