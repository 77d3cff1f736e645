/*
 * Image tracker fed either by a cloud recognition service or by a target collection resource,
 * chosen by which constructor is used. Settings and native work go through the tracker manager.
 * The protected annotated methods turn recognition, loss, tracking, loading and
 * extended-tracking-quality events into calls on the stored listener, always passing this tracker
 * as the source. New extended target lists go to the manager first and are then written back into
 * the configuration.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.tracker.CloudRecognitionService;
import com.evvivo.tracker.ImageTarget;
import com.evvivo.tracker.ImageTracker;
import com.evvivo.tracker.ImageTrackerConfiguration;
import com.evvivo.tracker.ImageTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;

/**
 * Each public constructor sets exactly one of cloudService and targetCollectionResource; neither
 * field is read in this class.
 */
class ImageTrackerInternal implements ImageTracker {
    private TrackerManagerInternal manager;
    private ImageTrackerListener listener;
    private CloudRecognitionService cloudService;
    private TargetCollectionResource targetCollectionResource;
    private ImageTrackerConfiguration configuration;
    private boolean extendedTrackingActive = false;

    ImageTrackerInternal(TrackerManagerInternal manager, CloudRecognitionService cloudRecognitionService, ImageTrackerListener listener, ImageTrackerConfiguration configuration) {
        this(manager, listener, configuration);
        this.cloudService = cloudRecognitionService;
    }

    ImageTrackerInternal(TrackerManagerInternal manager, TargetCollectionResource targetCollectionResource, ImageTrackerListener imageTrackerListener, ImageTrackerConfiguration configuration) {
        this(manager, imageTrackerListener, configuration);
        this.targetCollectionResource = targetCollectionResource;
    }

    /**
     * Both public constructors call this first, so manager, listener and configuration are set
     * before the source-specific field.
     */
    private ImageTrackerInternal(TrackerManagerInternal manager, ImageTrackerListener listener, ImageTrackerConfiguration configuration) {
        this.manager = manager;
        this.listener = listener;
        this.configuration = configuration;

        // Any non-null extended target array, even an empty one, turns the flag on; this is the
        // only place it is assigned.
        if (this.configuration != null && this.configuration.getExtendedTargets() != null)
            this.extendedTrackingActive = true;
    }

    @InternalAnnotation
    protected void targetRecognized(ImageTarget target) {
        this.listener.onImageRecognized(this, target);
    }

    @InternalAnnotation
    protected void targetLost(ImageTarget target) {
        this.listener.onImageLost(this, target);
    }

    @InternalAnnotation
    protected void tracking(ImageTarget target) {
        this.listener.onImageTracked(this, target);
    }

    @InternalAnnotation
    protected void trackerInitialized() {
        this.listener.onTargetsLoaded(this);
    }

    @InternalAnnotation
    protected void trackerFailed(String error) {
        // Every load failure reaches the listener with the ERROR_LOADING_TARGETS code plus the
        // given message.
        this.listener.onErrorLoadingTargets(this, ErrorCodes.ERROR_LOADING_TARGETS, error);
    }

    @InternalAnnotation
    protected void updatedExtendedTrackingQuality(ImageTarget target, int oldQuality, int newQuality){
        this.listener.onExtendedTrackingQualityChanged(this, target, oldQuality, newQuality);
    }

    @Override
    public boolean isExtendedTrackingActive() {
        return this.extendedTrackingActive;
    }

    @Override
    public void setDistanceChangedThreshold(int threshold){
        this.manager.setDistanceChangedThreshold(this, threshold);
    }

    @Override
    public void setExtendedTargets(String[] extendedTargetPaths) {
        // The previously configured list goes as the manager's second argument and the new array
        // as its third; without a configuration the second argument is null.
        if(this.configuration != null)
        {
            this.manager.setExtendedTargets(this, this.configuration.getExtendedTargets(), extendedTargetPaths);
        }else{
            this.manager.setExtendedTargets(this, null, extendedTargetPaths);
        }

        // The configuration is updated only after the manager call, so the manager receives the
        // old list rather than the new one.
        if (this.configuration != null) {
            this.configuration.setExtendedTargets(extendedTargetPaths);
        }
    }

    @Override
    public void stopExtendedTracking() {
        manager.stopExtendedTracking();
    }

}
