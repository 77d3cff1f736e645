package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Callback for {@link InstantTracker} events.
 */
@SdkPublicApi
public interface InstantTrackerListener {

    /**
     * Called when an error occurred.
     *
     * @param instantTracker reference to the {@code InstantTracker}
     * @param errorCode code of the error
     * @param errorMessage human-readable error message
     */
    @SdkPublicApi
    void onError(InstantTracker instantTracker, int errorCode, String errorMessage);

    /**
     * Called when the initialization pose has been updated.
     *
     * @param instantTracker reference to the {@code InstantTracker}
     * @param initializationPose object representing the current initialization pose
     */
    @SdkPublicApi
    void onInitializationPoseChanged(InstantTracker instantTracker, InitializationPose initializationPose);

    /**
     * Called when the instant tracking state has been changed.
     *
     * @param instantTracker reference to the {@code InstantTracker}
     * @param state new instant tracking state
     */
    @SdkPublicApi
    void onStateChanged(InstantTracker instantTracker, InstantTrackingState state);

    /**
     * Called when the target has been tracked.
     *
     * @param instantTracker reference to the {@code InstantTracker}
     * @param instantTarget object representing the current position of the target in the scene
     */
    @SdkPublicApi
    void onTracked(InstantTracker instantTracker, InstantTarget instantTarget);

    /**
     * Called as soon as instant tracking has started.
     *
     * @param instantTracker reference to the {@code InstantTracker}
     */
    @SdkPublicApi
    void onTrackingStarted(InstantTracker instantTracker);

    /**
     * Called as soon as instant tracking has stopped.
     *
     * @param instantTracker reference to the {@code InstantTracker}
     */
    @SdkPublicApi
    void onTrackingStopped(InstantTracker instantTracker);
}
