/*
 * Reports one cloud recognition, as either an error code and message or a response.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Result of one cloud recognition.
 */
@SdkPublicApi
public interface CloudRecognitionServiceListener {

    void onError(int errorCode, String errorMessage);

    void onResponse(CloudRecognitionServiceResponse response);
}
