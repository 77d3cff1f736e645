package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Result of the start of a CloudRecognitionService.
 */
@SdkPublicApi
public interface CloudRecognitionServiceInitializationCallback {

    void onError(int errorCode, String errorMessage);

    void onInitialized();
}
