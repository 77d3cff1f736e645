/*
 * Relays the outcome of a target collection load to an optional callback: loadingFinished calls
 * onFinish, and loadingFailed passes the error code and message to onError.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.tracker.TargetCollectionResource;
import com.evvivo.tracker.TargetCollectionResourceLoadingCallback;

/**
 * A target collection that the native core loads; it reports the result through the callback.
 */
class TargetCollectionResourceInternal implements TargetCollectionResource {

    /**
     * May be null; both relay methods then do nothing, so a load can run without anyone listening.
     */
    private final TargetCollectionResourceLoadingCallback callback;

    TargetCollectionResourceInternal(TrackerManagerInternal manager, String path, TargetCollectionResourceLoadingCallback callback) {
        this.callback = callback;
    }

    @InternalAnnotation
    protected void loadingFinished() {
        if (callback != null) {
            callback.onFinish();
        }
    }

    @InternalAnnotation
    protected void loadingFailed(int errorCode, String errorMessage) {
        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }
}
