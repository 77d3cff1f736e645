/*
 * Defines a cloud recognition service. It offers one-shot recognition, and continuous recognition
 * at an interval in milliseconds that reports interruptions to its own listener.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Recognition of the camera picture by a cloud target collection.
 */
@SdkPublicApi
public interface CloudRecognitionService {

    String getClientToken();

    String getTargetCollectionId();

    boolean isInitialized();

    void recognize(CloudRecognitionServiceListener listener);

    /**
     * The interval is a double in milliseconds. Interruptions go to the first listener and results
     * to the second.
     */
    void startContinuousRecognition(double intervalInMilliseconds, ContinuousCloudRecognitionServiceInterruptionListener interruptionListener, CloudRecognitionServiceListener recognitionListener);

    void stopContinuousRecognition();
}
