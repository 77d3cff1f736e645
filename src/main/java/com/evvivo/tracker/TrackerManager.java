package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * The TrackerManager provides the interface to create, destroy and handle various trackers.
 */
@SdkPublicApi
public interface TrackerManager {

    /**
     * Indicates the server region to use for this manager.
     */
    @SdkPublicApi
    @Deprecated
    enum ServerRegion {
        /**
         * Use the server located in the Americas.
         */
        @Deprecated @SdkPublicApi AMERICAS,
        /**
         * Use the server located in Europe.
         */
        @Deprecated @SdkPublicApi EUROPE
    }

    /**
     * Creates a new 2D client tracker.
     *
     * @param targetsPath       the path of the 2D target images resources (<b>.wto</b> file)
     * @return the newly created ClientTracker object
     */
    @SdkPublicApi
    @Deprecated
    ClientTracker create2dClientTracker(String targetsPath);

    /**
     * Creates a new 2D client tracker.
     *
     * @param targetsPath       the path of the 2D target images resources (<b>.wto</b> file)
     * @param extendedTargets   listing of targets that may be loaded with their extended version
     * @return the newly created ClientTracker object
     */
    @SdkPublicApi
    @Deprecated
    ClientTracker create2dClientTracker(String targetsPath, String[] extendedTargets);

    /**
     * Creates a new 2D cloud tracker.
     *
     * @param cloudCollectionToken the cloud collection token.
     * @param cloudKey      your cloud recognition key.
     * @return the newly created CloudTracker object.
     */
    @SdkPublicApi
    @Deprecated
    CloudTracker create2dCloudTracker(String cloudCollectionToken, String cloudKey);

    /**
     * Creates a new 2D cloud tracker.
     *
     * @param cloudCollectionToken the cloud collection token.
     * @param cloudKey      your cloud recognition key.
     * @param extendedTargets listing of targets that should be flagged as extended targets.
     * @return the newly created CloudTracker object.
     */
    @SdkPublicApi
    @Deprecated
    CloudTracker create2dCloudTracker(String cloudCollectionToken, String cloudKey, String[] extendedTargets);

    /**
     * Creates a new 3D client tracker.
     *
     * @param targetsPath       the path of the 3D object resources (<b>.wto</b> file).
     * @return the newly created ClientTracker object.
     */
    @SdkPublicApi
    @Deprecated
    ClientTracker create3dClientTracker(String targetsPath);

    /**
     * Create a new CloudRecognitionService object.
     *
     * @param cloudCollectionToken the cloud collection token.
     * @param cloudPluginToken     the cloudplugin token.
     * @param cloudInitCallback    the initialisation callback to asynchronously get notified when the plugin is ready or not.
     * @return the CloudRecognitionService object.
     */
    @SdkPublicApi
    @Deprecated
    CloudRecognitionService createCloudRecognitionService(String cloudCollectionToken, String cloudPluginToken, CloudRecognitionServiceInitializationCallback cloudInitCallback);

    /**
     * Creates a CloudRecognitionService object.
     * Settings for the cloud recognition service can be defined using CloudRecognitionServiceConfiguration.
     *
     * @param cloudCollectionToken the cloud collection token.
     * @param cloudPluginToken     the cloudplugin token.
     * @param cloudInitCallback    the initialisation callback to asynchronously get notified when the plugin is ready or not.
     * @param configuration        configuration for this CloudRecognitionService.
     * @return the CloudRecognitionService object.
     */
    @SdkPublicApi
    CloudRecognitionService createCloudRecognitionService(String cloudCollectionToken, String cloudPluginToken, CloudRecognitionServiceInitializationCallback cloudInitCallback, CloudRecognitionServiceConfiguration configuration);

    /**
     * Creates a new ImageTracker
     *
     * @param cloudRecognitionService     Cloud Recognition Service to use for the tracker.
     * @param imageTrackerListener        Listener to observe the tracking state
     * @param imageTrackerConfiguration   Configuration for image target tracking. {@link ImageTrackerConfiguration} for more details.
     * @return the newly created ImageTracker object
     */
    @SdkPublicApi
    ImageTracker createImageTracker(CloudRecognitionService cloudRecognitionService, ImageTrackerListener imageTrackerListener, ImageTrackerConfiguration imageTrackerConfiguration);

    /**
     * Creates a new ImageTracker
     *
     * @param targetCollectionResource    Target Collection Resource to use for the tracker.
     * @param imageTrackerListener        Listener to observe the tracking state
     * @param imageTrackerConfiguration   Configuration for image target tracking. {@link ImageTrackerConfiguration} for more details.
     * @return the newly created ImageTracker object
     */
    @SdkPublicApi
    ImageTracker createImageTracker(TargetCollectionResource targetCollectionResource, ImageTrackerListener imageTrackerListener, ImageTrackerConfiguration imageTrackerConfiguration);

    /**
     * Creates an InstantTracker.
     *
     * @param instantTrackerListener        Listener to observe the state and interaction of InstantTracker
     * @param instantTrackerConfiguration   Configuration options for InstantTracker
     * @return the newly created InstantTracker object
     */
    @SdkPublicApi
    InstantTracker createInstantTracker(InstantTrackerListener instantTrackerListener, InstantTrackerConfiguration instantTrackerConfiguration);

    /**
     * Creates a new ObjectTracker
     *
     * @param targetCollectionResource Target collection resource to use for this object tracker
     * @param objectTrackerListener    Listener to observe the object tracking state
     * @param objectTrackerConfiguration   Configuration object for object target tracking.
     * @return the newly created ObjectTracker object
     */
    @SdkPublicApi
    ObjectTracker createObjectTracker(TargetCollectionResource targetCollectionResource, ObjectTrackerListener objectTrackerListener, Object objectTrackerConfiguration);

    /**
     * Creates a Target Collection Resource from a local path or URL.
     *
     * @param targetCollectionResourcePathOrURL path or URL pointing to the file that should be loaded and used with this Target Collection Resource
     * @param targetCollectionResourceLoadingCallback callback to get notified when loading finished
     * @return the TargetCollectionResource object
     */
    @SdkPublicApi
    TargetCollectionResource createTargetCollectionResource(String targetCollectionResourcePathOrURL, TargetCollectionResourceLoadingCallback targetCollectionResourceLoadingCallback);

    /**
     * Destroys the given tracker.
     *
     * @param tracker Tracker to be destroyed.
     */
    @SdkPublicApi
    @Deprecated
    void destroyTracker(Tracker tracker);

    /**
     * Destroys the CloudRecognitionService object.
     * Do not use this object after destroying it.
     *
     * @param cloudRecognitionService CloudRecognition service.
     */
    @SdkPublicApi
    void destroyCloudRecognitionService(CloudRecognitionService cloudRecognitionService);

    /**
     * Destroys the specified ImageTracker
     *
     * @param imageTracker Image tracker to be destroyed.
     */
    @SdkPublicApi
    void destroyImageTracker(ImageTracker imageTracker);

    /**
     * Destroys the given InstantTracker.
     * Do not use this object after destroying it.
     *
     * @param instantTracker InstantTracker to be destroyed.
     */
    @SdkPublicApi
    void destroyInstantTracker(InstantTracker instantTracker);

    /**
     * Destroys the specified ObjectTracker
     *
     * @param objectTracker Object tracker to be destroyed.
     */
    @SdkPublicApi
    void destroyObjectTracker(ObjectTracker objectTracker);

    /**
     * Free resources claimed by the TargetCollectionResource
     * Do not use the object after destroying it.
     *
     * @param targetCollectionResource Target Collection Resource to be destroyed
    */
    @SdkPublicApi
    void destroyTargetCollectionResource(TargetCollectionResource targetCollectionResource);

    /**
     * Checks if Platform Assisted Tracking is supported on the current device.
     *
     * @return true if the platform is supported, otherwise {@code false}
     */
    @SdkPublicApi
    boolean isPlatformAssistedTrackingSupported();

    /**
     * Sets the server region for image recognition.
     *
     * @param region server region, e.g. {@link ServerRegion#EUROPE} or {@link ServerRegion#AMERICAS}.
     */
    @SdkPublicApi
    @Deprecated
    void setCloudRecognitionServerRegion(ServerRegion region);
}
