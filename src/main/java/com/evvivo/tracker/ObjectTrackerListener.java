/*
 * Reports an ObjectTracker's loading result, then its recognition, tracking and loss of
 * ObjectTarget instances.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Events of an ObjectTracker.
 */
@SdkPublicApi
public interface ObjectTrackerListener {

    void onTargetsLoaded(ObjectTracker tracker);

    void onErrorLoadingTargets(ObjectTracker tracker, int errorCode, String errorMessage);

    void onObjectRecognized(ObjectTracker tracker, ObjectTarget target);

    void onObjectTracked(ObjectTracker tracker, ObjectTarget target);

    void onObjectLost(ObjectTracker tracker, ObjectTarget target);
}
