/*
 * Reports loading, recognition, tracking, loss and extended-tracking quality changes of an
 * ImageTracker. Each event receives the tracker, and the target where there is one.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Events of an ImageTracker.
 */
@SdkPublicApi
public interface ImageTrackerListener {

    void onTargetsLoaded(ImageTracker tracker);

    void onErrorLoadingTargets(ImageTracker tracker, int errorCode, String errorMessage);

    void onImageRecognized(ImageTracker tracker, ImageTarget target);

    void onImageTracked(ImageTracker tracker, ImageTarget target);

    void onImageLost(ImageTracker tracker, ImageTarget target);

    /**
     * Passes both the previous and the new quality, so a receiver can react to the change without
     * storing state.
     */
    void onExtendedTrackingQualityChanged(ImageTracker tracker, ImageTarget target, int oldTrackingQuality, int newTrackingQuality);
}
