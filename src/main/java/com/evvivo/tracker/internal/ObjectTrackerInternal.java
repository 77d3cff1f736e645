/*
 * Turns the native core's object tracking callbacks into ObjectTrackerListener events. Each
 * callback forwards to the stored listener, with this tracker as the source. The methods cover
 * recognition, tracking and loss of an ObjectTarget, plus load success and load failure.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.tracker.ObjectTarget;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;

/**
 * Forwards the native core's object tracking events to the listener.
 */
class ObjectTrackerInternal implements ObjectTracker {

    private final ObjectTrackerListener listener;

    /**
     * Of its four arguments, only the listener is stored; it receives every event sent from this
     * class.
     */
    ObjectTrackerInternal(TrackerManagerInternal manager, TargetCollectionResource targetCollectionResource, ObjectTrackerListener listener, Object configuration) {
        this.listener = listener;
    }

    @InternalAnnotation
    protected void targetRecognized(ObjectTarget target) {
        this.listener.onObjectRecognized(this, target);
    }

    @InternalAnnotation
    protected void targetLost(ObjectTarget target) {
        this.listener.onObjectLost(this, target);
    }

    @InternalAnnotation
    protected void tracking(ObjectTarget target) {
        this.listener.onObjectTracked(this, target);
    }

    @InternalAnnotation
    protected void trackerInitialized() {
        this.listener.onTargetsLoaded(this);
    }

    @InternalAnnotation
    protected void trackerFailed(String error) {
        // Every load failure reports ERROR_LOADING_TARGETS, whatever its cause. The native message
        // is passed through as the error text.
        this.listener.onErrorLoadingTargets(this, ErrorCodes.ERROR_LOADING_TARGETS, error);
    }
}
