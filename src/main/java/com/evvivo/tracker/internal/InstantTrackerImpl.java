/*
 * Adapts the public instant tracker API onto a shared manager object and routes events back to one
 * listener. Requests are delegated to the manager, and calls that change tracking settings pass
 * this tracker so the manager knows which tracker is asking. Callback-based requests check their
 * arguments, then run either at once on the caller's thread or later on a supplied Handler. All
 * fields are final and set in the constructor, so an instance carries no changing state.
 */
package com.evvivo.tracker.internal;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.common.util.Vector2;
import com.evvivo.common.util.Vector3;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;

/**
 * Implementation of a {@link InstantTracker} that forwards its requests to the {@link TrackerManagerInternal}
 * and its events to the {@link InstantTrackerListener}.
 */
class InstantTrackerImpl implements InstantTracker {

    /**
     * Receives every request; this class keeps no tracking data of its own and returns the
     * manager's answers unchanged.
     */
    @NonNull
    private final TrackerManagerInternal manager;

    @NonNull
    private final InstantTrackerListener listener;

    private final boolean platformAssisted;

    /**
     * The listener receives this tracker as the source of every event forwarded below. The flag is
     * stored unchanged and is only read back through isEnabled().
     */
    InstantTrackerImpl(@NonNull final TrackerManagerInternal manager, @NonNull final InstantTrackerListener listener, final boolean platformAssisted) {
        this.manager = manager;
        this.listener = listener;
        this.platformAssisted = platformAssisted;
    }

    // Not called from Java code in this class; each forwards an event to the listener.
    @InternalAnnotation
    private void changedState(final int trackingState) {
        // The int is used as an ordinal index into InstantTrackingState.values(), so 0 maps to the
        // first declared constant, and any value outside 0 to count minus 1 throws
        // ArrayIndexOutOfBoundsException.
        this.listener.onStateChanged(this, InstantTrackingState.values()[trackingState]);
    }

    @InternalAnnotation
    private void startedTracking() {
        this.listener.onTrackingStarted(this);
    }

    @InternalAnnotation
    private void stoppedTracking() {
        this.listener.onTrackingStopped(this);
    }

    @InternalAnnotation
    private void tracked(final InstantTargetInternal instantTarget) {
        this.listener.onTracked(this, instantTarget);
    }

    @InternalAnnotation
    private void updateInitialization(final InitializePoseInternal initializePose) {
        this.listener.onInitializationPoseChanged(this, initializePose);
    }

    /**
     * Whether the tracker runs with platform assisted tracking.
     */
    boolean isEnabled() {
        return this.platformAssisted;
    }

    @Override
    public boolean canStartTracking() {
        return this.manager.canStartTracking();
    }

    @Override
    public void convertScreenCoordinateToPointCloudCoordinate(@Nullable final Vector2<Float> screenCoordinate, @Nullable final ScenePickingCallback callback) {
        // A null handler makes the three-argument overload convert and call back synchronously on
        // the calling thread.
        convertScreenCoordinateToPointCloudCoordinate(screenCoordinate, callback, null);
    }

    @Override
    public void convertScreenCoordinateToPointCloudCoordinate(@Nullable final Vector2<Float> screenCoordinate, @Nullable final ScenePickingCallback callback, @Nullable final Handler callbackHandler) {
        // Both checks run before anything is posted, so a bad argument throws on the caller's
        // thread even when a handler is supplied.
        if(screenCoordinate == null) {
            throw new IllegalArgumentException("screenCoordinate may not be null.");
        }

        if(callback == null) {
            throw new IllegalArgumentException("callback may not be null.");
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                @SuppressWarnings("unchecked") final Vector3<Float> pointCloudCoordinate = (Vector3<Float>) InstantTrackerImpl.this.manager.convertScreenCoordinateToPointCloudCoordinate(screenCoordinate.x, screenCoordinate.y);
                // The result counts as valid only when all three components are non-null; a partly
                // filled vector is still passed to the callback, with valid set to false.
                final boolean valid = pointCloudCoordinate.x != null && pointCloudCoordinate.y != null && pointCloudCoordinate.z != null;
                callback.onCompletion(valid, pointCloudCoordinate);
            }
        };

        // Without a handler the conversion and callback finish before this method returns; with
        // one, both run later on the handler's thread, so the manager is queried at that time, not
        // at the call.
        if(callbackHandler == null) {
            runnable.run();
        } else {
            callbackHandler.post(runnable);
        }
    }

    @InternalAnnotation
    void error(final int errorCode, @NonNull final String errorMessage) {
        // Passes the code and message through unchanged, with this tracker as the source.
        this.listener.onError(this, errorCode, errorMessage);
    }

    @Override
    public void requestCurrentPointCloud(@Nullable final PointCloudCallback callback) {
        requestCurrentPointCloud(callback, null);
    }

    @Override
    public void requestCurrentPointCloud(@Nullable final PointCloudCallback callback, @Nullable final Handler callbackHandler) {
        if(callback == null) {
            throw new IllegalArgumentException("callback may not be null.");
        }

        // Only the call into the manager moves to the handler's thread; the callback is handed to
        // the manager, so when and where it fires is up to the manager.
        if(callbackHandler == null) {
            this.manager.getPointCloud(callback);
        } else {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    InstantTrackerImpl.this.manager.getPointCloud(callback);
                }
            });
        }
    }

    @Override
    public void requestCurrentPointCloudNativePointer(@Nullable final PointCloudNativeCallback callback) {
        requestCurrentPointCloudNativePointer(callback, null);
    }

    @Override
    public void requestCurrentPointCloudNativePointer(@Nullable final PointCloudNativeCallback callback, @Nullable final Handler callbackHandler) {
        if(callback == null) {
            throw new IllegalArgumentException("callback may not be null.");
        }

        // Same dispatch rule as requestCurrentPointCloud, but asks the manager for the native
        // pointer form of the point cloud.
        if(callbackHandler == null) {
            this.manager.getPointCloudPointer(callback);
        } else {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    InstantTrackerImpl.this.manager.getPointCloudPointer(callback);
                }
            });
        }
    }

    @Override
    public void setDeviceHeightAboveGround(final float height) {
        // Passes this tracker along so the manager applies the height to this instance; the value
        // is not checked here.
        this.manager.setDeviceHeightAboveGround(this, height);
    }

    @Override
    public void setState(final InstantTrackingState instantTrackingState) {
        this.manager.setTrackingState(this, instantTrackingState);
    }

    @Override
    public void setTrackingPlaneOrientation(final float orientation) {
        this.manager.setInstantTrackingPlaneOrientation(this, orientation);
    }

}
