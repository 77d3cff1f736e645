package com.evvivo.tracker;

import com.evvivo.common.tracking.RecognizedTarget;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * The events every deprecated tracker reports: recognised, lost, tracked targets and the quality of extended tracking.
 */
@SdkPublicApi
public interface TrackerEventListener<T extends Tracker> {

    void onTargetRecognized(T tracker, String targetName);

    void onTargetLost(T tracker, String targetName);

    void onTracking(T tracker, RecognizedTarget recognizedTarget);

    void onExtendedTrackingQualityChanged(T tracker, String targetName, int oldTrackingQuality, int newTrackingQuality);
}
