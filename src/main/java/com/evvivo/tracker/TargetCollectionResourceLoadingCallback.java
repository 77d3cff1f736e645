package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Result of the loading of a TargetCollectionResource.
 */
@SdkPublicApi
public interface TargetCollectionResourceLoadingCallback {

    void onError(int errorCode, String errorMessage);

    void onFinish();
}
