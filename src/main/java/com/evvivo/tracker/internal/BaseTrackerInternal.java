/*
 * Shares listener handling for the deprecated trackers. Subclasses register listeners in
 * mListeners and call the protected dispatch methods. Each dispatch method calls every listener,
 * in list order, with this tracker cast to T.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.tracker.Tracker;
import com.evvivo.tracker.TrackerEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the deprecated trackers: the listeners, and the target events they all report.
 *
 * @param <T> the tracker type its listeners receive
 * @param <L> the listener type
 */
public abstract class BaseTrackerInternal<T extends Tracker, L extends TrackerEventListener<T>> implements Tracker {

    protected final Tracker.TrackingType mTrackingType;
    /**
     * A plain ArrayList with no locking, so adding listeners and dispatching must happen on one
     * thread or be synchronized by the caller.
     */
    protected final List<L> mListeners = new ArrayList<>();

    protected BaseTrackerInternal(Tracker.TrackingType trackingType) {
        this.mTrackingType = trackingType;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // This cast is unchecked and, after erasure, performs no check here. A subclass must
        // itself be a T, or listeners receive the wrong tracker type.
        return (T) this;
    }

    protected void targetRecognized(String name) {
        // The size is read on every pass, so a listener added during dispatch is also called in
        // the same round.
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onTargetRecognized(self(), name);
        }
    }

    protected void targetLost(String name) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onTargetLost(self(), name);
        }
    }

    protected void tracking(RecognizedTarget recognizedTarget) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onTracking(self(), recognizedTarget);
        }
    }

    protected void updatedExtendedTrackingQuality(String name, int oldQuality, int newQuality) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onExtendedTrackingQualityChanged(self(), name, oldQuality, newQuality);
        }
    }

    protected abstract void destroyTracker();
}
