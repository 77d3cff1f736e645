package com.evvivo.tracker.internal;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.util.Vector2;
import com.evvivo.common.util.Vector3;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;

/**
 * Implementation of a {@link InstantTracker} that forwards its requests to the {@link TrackerManagerInternal}
 * and its events to the {@link InstantTrackerListener}.
 */
class d implements InstantTracker {

    @NonNull
    private final TrackerManagerInternal a;

    @NonNull
    private final InstantTrackerListener b;

    private final boolean c;

    /**
     * The listener receives this tracker as the source of every event forwarded below. The flag is
     * stored unchanged and is only read back through a().
     */
    d(@NonNull final TrackerManagerInternal manager, @NonNull final InstantTrackerListener listener, final boolean flag) {
        this.a = manager;
        this.b = listener;
        this.c = flag;
    }

    // Not called from Java code in this class; each forwards an event to the listener.
    @com.evvivo.common.annotations.internal.b
    private void changedState(final int trackingState) {
        // The state code is used as an index into InstantTrackingState.values(). A value outside 0
        // to count-1 throws ArrayIndexOutOfBoundsException, so the sender's numbering must match
        // the enum declaration order.
        this.b.onStateChanged(this, InstantTrackingState.values()[trackingState]);
    }

    @com.evvivo.common.annotations.internal.b
    private void startedTracking() {
        this.b.onTrackingStarted(this);
    }

    @com.evvivo.common.annotations.internal.b
    private void stoppedTracking() {
        this.b.onTrackingStopped(this);
    }

    @com.evvivo.common.annotations.internal.b
    private void tracked(final InstantTargetInternal instantTarget) {
        this.b.onTracked(this, instantTarget);
    }

    @com.evvivo.common.annotations.internal.b
    private void updateInitialization(final InitializePoseInternal initializePose) {
        this.b.onInitializationPoseChanged(this, initializePose);
    }

    boolean a() {
        return this.c;
    }

    @Override
    public boolean canStartTracking() {
        return this.a.canStartTracking();
    }

    @Override
    public void convertScreenCoordinateToPointCloudCoordinate(@Nullable final Vector2<Float> screenCoordinate, @Nullable final ScenePickingCallback callback) {
        convertScreenCoordinateToPointCloudCoordinate(screenCoordinate, callback, null);
    }

    @Override
    public void convertScreenCoordinateToPointCloudCoordinate(@Nullable final Vector2<Float> screenCoordinate, @Nullable final ScenePickingCallback callback, @Nullable final Handler callbackHandler) {
        // Both null checks run on the caller's thread before anything is posted, so the exception
        // reaches the caller instead of the handler thread.
        if(screenCoordinate == null) {
            throw new IllegalArgumentException("screenCoordinate may not be null.");
        }

        if(callback == null) {
            throw new IllegalArgumentException("callback may not be null.");
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                @SuppressWarnings("unchecked") final Vector3<Float> pointCloudCoordinate = (Vector3<Float>) d.this.a.convertScreenCoordinateToPointCloudCoordinate(screenCoordinate.x, screenCoordinate.y);
                // The result counts as valid only when all three components are non-null. The
                // vector is still passed to the callback when it is not valid.
                final boolean valid = pointCloudCoordinate.x != null && pointCloudCoordinate.y != null && pointCloudCoordinate.z != null;
                callback.onCompletion(valid, pointCloudCoordinate);
            }
        };

        // Without a handler, the conversion and the callback run synchronously on the calling
        // thread. With a handler, both run later on the handler's thread.
        if(callbackHandler == null) {
            runnable.run();
        } else {
            callbackHandler.post(runnable);
        }
    }

    @com.evvivo.common.annotations.internal.b
    void error(final int errorCode, @NonNull final String errorMessage) {
        this.b.onError(this, errorCode, errorMessage);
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

        // Same rule as for picking: with no handler the request is issued on the caller's thread,
        // otherwise it is posted to the handler.
        if(callbackHandler == null) {
            this.a.getPointCloud(callback);
        } else {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    d.this.a.getPointCloud(callback);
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

        if(callbackHandler == null) {
            this.a.getPointCloudPointer(callback);
        } else {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    d.this.a.getPointCloudPointer(callback);
                }
            });
        }
    }

    @Override
    public void setDeviceHeightAboveGround(final float height) {
        this.a.setDeviceHeightAboveGround(this, height);
    }

    @Override
    public void setState(final InstantTrackingState instantTrackingState) {
        this.a.setTrackingState(this, instantTrackingState);
    }

    @Override
    public void setTrackingPlaneOrientation(final float orientation) {
        this.a.setInstantTrackingPlaneOrientation(this, orientation);
    }

}
