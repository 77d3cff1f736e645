/*
 * Creates trackers, cloud recognition services and target collection resources and registers each
 * one with a native core. Most methods build a Java object, fill in configuration defaults and
 * pass the object and its settings to a native method. Later calls on the object go through this
 * manager to native code. The constructor creates the native side and binds this object to it
 * before anything else can run. Deprecated factory methods also keep their trackers in a list used
 * to pause, resume and destroy them. The newer factories and destroy methods work only through
 * native calls.
 */
package com.evvivo.tracker.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.services.arcore.internal.ArCoreSupport;
import com.evvivo.tracker.ClientTracker;
import com.evvivo.tracker.CloudRecognitionService;
import com.evvivo.tracker.CloudRecognitionServiceConfiguration;
import com.evvivo.tracker.CloudRecognitionServiceInitializationCallback;
import com.evvivo.tracker.CloudTracker;
import com.evvivo.tracker.ImageTracker;
import com.evvivo.tracker.ImageTrackerConfiguration;
import com.evvivo.tracker.ImageTrackerListener;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerConfiguration;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;
import com.evvivo.tracker.TargetCollectionResourceLoadingCallback;
import com.evvivo.tracker.Tracker;
import com.evvivo.tracker.TrackerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackerManagerInternal implements NativeBinding, TrackerManager {
    /**
     * Java code here only reads this value, through getNativePtr.
     */
    @InternalAnnotation
    private long nativePtr;

    private final Context context;
    /**
     * Only the deprecated create2d and create3d factories add to this list and only destroyTracker
     * removes from it; pause and resume scan it.
     */
    private final List<BaseTrackerInternal> trackers = new ArrayList<BaseTrackerInternal>();
    /**
     * Region name used as the server setting by the three-argument createCloudRecognitionService;
     * changed only by setCloudRecognitionServerRegion.
     */
    private String cloudServerRegion = "europe";

    public TrackerManagerInternal(long sdkContextNativePtr, Context context) {
        this.context = context;

        // The native object is created first, then this manager is handed to it as callback
        // target, then the SDK context pointer is set, all before any factory method can run.
        createNative();
        setupCallback(this);
        setNativeSDK(sdkContextNativePtr);
    }

    @Override
    @Deprecated
    public ClientTracker create2dClientTracker(String collectionPath) {
        // An empty array stands for no enhanced tracking here, whereas create3dClientTracker
        // passes null.
        return this.create2dClientTracker(collectionPath, new String[]{});
    }

    @Override
    @Deprecated
    public ClientTracker create2dClientTracker(String collectionPath, String[] enhancedTracking) {
        ClientTrackerInternal tracker = new ClientTrackerInternal(this, Tracker.TrackingType.Tracking_2D, collectionPath, enhancedTracking);
        this.trackers.add(tracker);
        return tracker;
    }

    public void startCloudContinuousRecognition(CloudRecognitionService service, int interval){
        // Called by CloudRecognitionServiceInternal before it starts its own repeating timer.
        this.startContinuousRecognitionInternal(service, interval);
    }

    public void stopCloudContinuousRecognition(CloudRecognitionService service){
        this.stopContinuousRecognitionInternal(service);
    }

    public void pauseCloudTrackers() {
        for (BaseTrackerInternal tracker : this.trackers) {
            // Only cloud trackers are paused; client trackers in the list are skipped.
            if (tracker instanceof CloudTrackerInternal) {
                ((CloudTrackerInternal) tracker).pauseTracking();
            }
        }
    }

    public void resumeCloudTrackers() {
        for (BaseTrackerInternal tracker : this.trackers) {
            if (tracker instanceof CloudTrackerInternal) {
                ((CloudTrackerInternal) tracker).resumeTracking();
            }
        }
    }

    public void recognizeWithCloudService(CloudRecognitionService service){
        this.recognizeInternal(service);
    }

    public void setDistanceChangedThreshold(ImageTracker imageTracker, int threshold){
        this.setDistanceChangedThresholdInternal(imageTracker, threshold);

    }

    @Override
    @Deprecated
    public CloudTracker create2dCloudTracker(String API, String collectionName) {
        // Same empty-array default as the client variant.
        return this.create2dCloudTracker(API, collectionName, new String[]{});

    }

    @Override
    @Deprecated
    public CloudTracker create2dCloudTracker(String API, String collectionName, String[] enhancedTracking) {
        CloudTrackerInternal cloudTracker = new CloudTrackerInternal(this, API, collectionName, enhancedTracking);
        this.trackers.add(cloudTracker);
        return cloudTracker;
    }

    @Override
    @Deprecated
    public ClientTracker create3dClientTracker(String collectionCompiledPath) {
        // 3D trackers get null for enhanced tracking rather than an empty array.
        ClientTrackerInternal tracker = new ClientTrackerInternal(this, Tracker.TrackingType.Tracking_3D, collectionCompiledPath, null);
        this.trackers.add(tracker);
        return tracker;
    }

    @Override
    public CloudRecognitionService createCloudRecognitionService(@Nullable String token, @Nullable String targetCollectionId, @Nullable CloudRecognitionServiceInitializationCallback initializationCallback) {
        CloudRecognitionServiceConfiguration configuration = new CloudRecognitionServiceConfiguration();
        // The stored region name becomes the server setting, so a region change affects only
        // services created afterwards.
        configuration.setCloudRecognitionServerURL(this.cloudServerRegion);
        return this.createCloudRecognitionService(token, targetCollectionId, initializationCallback, configuration);
    }


    @Override
    public CloudRecognitionService createCloudRecognitionService(@Nullable String token, @Nullable String targetCollectionId, @Nullable CloudRecognitionServiceInitializationCallback initializationCallback, @Nullable CloudRecognitionServiceConfiguration configuration) {
        // Both values are checked despite the @Nullable annotations; the exception is thrown
        // before any object is built or registered.
        if(token == null || targetCollectionId == null) throw new IllegalArgumentException("Parameters clientToken and targetCollectionId may not be null");
        CloudRecognitionServiceInternal cloudRecognitionServiceInternal = new CloudRecognitionServiceInternal(this, token, targetCollectionId, initializationCallback);
        // A null configuration falls back to a default one, whose server URL getter supplies the
        // fourth native argument.
        CloudRecognitionServiceConfiguration config = configuration == null ? new CloudRecognitionServiceConfiguration() : configuration;
        this.registerCloudRecognitionServiceInCore(cloudRecognitionServiceInternal, token, targetCollectionId, config.getcloudRecognitionServerURL());
        return cloudRecognitionServiceInternal;
    }

    @Override
    public ImageTracker createImageTracker(CloudRecognitionService cloudRecognitionService, ImageTrackerListener listener, ImageTrackerConfiguration configuration) {
        ImageTrackerInternal tracker = new ImageTrackerInternal(this,cloudRecognitionService, listener, configuration);
        // Without a configuration the core gets no extended targets, the AUTO range extension and
        // null name and height arrays; the range extension travels as an enum ordinal, so the
        // enum's order matters to native code.
        this.registerImageTrackerWithCloudRecognitionServiceInCore(tracker,
                cloudRecognitionService,
                configuration == null ? null : configuration.getExtendedTargets(),
                configuration == null ? ImageTrackerConfiguration.ImageRecognitionRangeExtension.AUTO.ordinal() : configuration.getImageRecognitionRangeExtension().ordinal(),
                this.getTargetImageNames(configuration),
                this.getTargetImageHeights(configuration));
        return tracker;
    }

    @Override
    public ImageTracker createImageTracker(TargetCollectionResource targetCollectionResource, ImageTrackerListener listener, ImageTrackerConfiguration configuration) {

        ImageTrackerInternal tracker = new ImageTrackerInternal(this,targetCollectionResource, listener, configuration);
        // Without a configuration the defaults are one concurrently trackable target and a
        // distance-changed threshold of 10, alongside the same defaults as the cloud variant.
        this.registerImageTrackerWithTargetCollectionResourceInCore(tracker, targetCollectionResource,
                configuration == null ? null : configuration.getExtendedTargets(),
                configuration == null ? ImageTrackerConfiguration.ImageRecognitionRangeExtension.AUTO.ordinal() : configuration.getImageRecognitionRangeExtension().ordinal(),
                configuration == null ? 1 : configuration.getMaximumNumberOfConcurrentlyTrackableTargets(),
                configuration == null ? 10 : configuration.getDistanceChangedThreshold(),
                this.getTargetImageNames(configuration),
                this.getTargetImageHeights(configuration));
        return tracker;

    }

    @Override
    public InstantTracker createInstantTracker(InstantTrackerListener listener, InstantTrackerConfiguration configuration) {

        // A null listener is rejected before any native work.
        if (listener == null) {
            throw new IllegalArgumentException("createInstantTracker requires an InstantTrackerListener");
        }

        if (configuration == null) {
            configuration = new InstantTrackerConfiguration();
        }

        // Platform-assisted tracking needs both SMART enabled and ARCore support; the context must
        // be an Activity, otherwise the cast throws ClassCastException.
        boolean platformAssisted = configuration.isSMARTEnabled() && ArCoreSupport.isSupported((Activity) this.context);
        float trackingPlaneOrientation = configuration.getTrackingPlaneOrientation();

        InstantTrackerImpl tracker = new InstantTrackerImpl(this, listener, platformAssisted);

        // If instant tracker is initialized with platform assisted tracking enabled and a
        // configuration value has been changed that is not supported in this mode, this is being
        // reported with an error to the listener.
        if (platformAssisted && trackingPlaneOrientation != 0) {
            // The error is reported but the tracker is still registered with the given orientation
            // and returned.
            tracker.error(ErrorCodes.ERROR_UNSUPPORTED_CONFIGURATION,
                    "A configuration parameter that is not supported when running with platform assisted tracking has been set.");
        }

        // Registration happens last, after any configuration error has been reported on the
        // tracker.
        this.registerInstantTrackerInCore(tracker, configuration.getDeviceHeightAboveGround(), trackingPlaneOrientation, platformAssisted);
        return tracker;
    }

    @Override
    public ObjectTracker createObjectTracker(TargetCollectionResource targetCollectionResource, ObjectTrackerListener listener, Object configuration) {
        ObjectTrackerInternal tracker = new ObjectTrackerInternal(this, targetCollectionResource, listener, configuration);
        this.registerObjectTrackerWithTargetCollectionResourceInCore(tracker, targetCollectionResource);
        return tracker;
    }

    @Override
    public TargetCollectionResource createTargetCollectionResource(String path, TargetCollectionResourceLoadingCallback initCallback) {
        TargetCollectionResourceInternal resource = new TargetCollectionResourceInternal(this, path, initCallback);
        this.registerTargetCollectionResourceInCore(resource, path.startsWith("file") || path.startsWith("http") || path.startsWith("www") ? path : "file://" + path);
        return resource;
    }

    void stopExtendedTracking(){
        this.stopExtendedTrackingInternal();
    }

    void setInstantTrackingPlaneOrientation(InstantTracker instantTracker, float radians){
        InstantTrackerImpl instantTrackerImpl = (InstantTrackerImpl) instantTracker;

        // In platform-assisted mode the error is reported, yet the new orientation is still passed
        // to native code.
        if (instantTrackerImpl.isEnabled()) {
            instantTrackerImpl.error(ErrorCodes.ERROR_UNSUPPORTED_ACTION, "An action that is not supported when running with platform assisted tracking has been performed.");
        }
        this.setInstantTrackingPlaneOrientationInternal(instantTracker, radians);
    }

    void setExtendedTargets(ImageTracker tracker, String[] extendedTargetPaths, String[] extendedTargetNames){
        this.setExtendedTargetsInternal(tracker, extendedTargetPaths, extendedTargetNames);
    }

    void setDeviceHeightAboveGround(InstantTracker tracker, float deviceHeightAboveGround){
        this.setDeviceHeightAboveGroundInternal(tracker, deviceHeightAboveGround);
    }

    void setTrackingState(InstantTracker tracker, InstantTrackingState state){
        // Native code receives the state's integer value, not the enum.
        this.setStateInternal(tracker, state.getValue());
    }

    @Override
    public void destroyCloudRecognitionService(CloudRecognitionService cloudRecognitionService){
        // Only native cleanup; the trackers list is not touched by this or the other
        // non-deprecated destroy methods.
        this.destroyCloudRecognitionServiceInternal(cloudRecognitionService);
    }

    @Override
    public void destroyImageTracker(ImageTracker imageTracker){
        this.destroyImageTrackerInternal(imageTracker);
    }

    @Override
    public void destroyObjectTracker(ObjectTracker objectTracker){
        this.destroyObjectTrackerInternal(objectTracker);
    }

    @Override
    public void destroyInstantTracker(InstantTracker instantTracker){
        this.destroyInstantTrackerInternal(instantTracker);
    }

    @Override
    public void destroyTargetCollectionResource(TargetCollectionResource targetCollectionResource){
        this.destroyTargetCollectionResourceInternal(targetCollectionResource);
    }

    void cancelTargetCollectionResource(TargetCollectionResource targetCollectionResource){
        this.cancelInternal(targetCollectionResource);
    }

    @Override
    @Deprecated
    public void destroyTracker(Tracker tracker) {
        // casting to internal implementation to call 'destroyTracker' method
        ((BaseTrackerInternal) tracker).destroyTracker();
        // Removal comes after native destruction; the list compares entries with equals.
        this.trackers.remove(tracker);
    }

    @Override
    public long getNativePtr() {
        return this.nativePtr;
    }

    @NonNull
    public native Object convertScreenCoordinateToPointCloudCoordinate(float x, float y);
    @Override
    public boolean isPlatformAssistedTrackingSupported() {
        // Same Activity cast as in createInstantTracker, with the same ClassCastException if the
        // context is not an Activity.
        return ArCoreSupport.isSupported((Activity) this.context);
    }
    public native void getPointCloud(@NonNull com.evvivo.tracker.InstantTracker.PointCloudCallback callback);
    public native void getPointCloudPointer(@NonNull com.evvivo.tracker.InstantTracker.PointCloudNativeCallback callback);
    public native boolean canStartTracking();

    private native void stopExtendedTrackingInternal();
    private native void recognizeInternal(CloudRecognitionService cloudRecognitionService);
    private native void startContinuousRecognitionInternal(CloudRecognitionService cloudRecognitionService, int internal);
    private native void stopContinuousRecognitionInternal(CloudRecognitionService cloudRecognitionService);
    private native void registerCloudRecognitionServiceInCore( @NonNull CloudRecognitionService cloudRecognitionService, @NonNull String clientToken, @NonNull String targetCollectionId, @NonNull String cloudRecognitionServerURL);
    private native void registerTargetCollectionResourceInCore(TargetCollectionResource targetCollectionResource, String url);
    private native void registerImageTrackerWithCloudRecognitionServiceInCore(ImageTracker imageTracker, CloudRecognitionService cloudRecognitionService, String[] extendedTrackingImagMap, int rangeExtension, String[] image_map_cloud, int[] image_height_map_cloud);
    private native void registerImageTrackerWithTargetCollectionResourceInCore(ImageTracker imageTracker, TargetCollectionResource targetCollectionResource, String[] extendedTrackingImagMap, int rangeExtension, int numberOfConccurentTargets, int distanceThreshold, String[] image_map_client, int[] image_height_map_client);
    private native void registerObjectTrackerWithTargetCollectionResourceInCore(ObjectTracker objectTracker, TargetCollectionResource targetCollectionResource);
    private native void registerInstantTrackerInCore(InstantTracker instantTracker, float deviceHeight, float initialTrackingPlaneOrientation,boolean isPlatformAssistedTrackingEnabled);

    private native void setupCallback(TrackerManagerInternal manager);
    public native void setDistanceChangedThresholdInternal(ImageTracker imageTracker, int threshold);
    private native void setExtendedTargetsInternal(ImageTracker tracker, String[] extendedTargetPaths, String[] extendedTargetNames);
    private native void setDeviceHeightAboveGroundInternal(InstantTracker tracker, float  deviceHeightAboveGround);
    private native void setInstantTrackingPlaneOrientationInternal(InstantTracker instantTracker, float radians);
    private native void setNativeSDK(long nativeSdkContextPtr);
    private native void setStateInternal(InstantTracker tracker, int state);
    private native void cancelInternal(TargetCollectionResource targetCollectionResource);
    private native void destroyCloudRecognitionServiceInternal(CloudRecognitionService cloudRecognitionService);
    private native void destroyImageTrackerInternal(ImageTracker imageTracker);
    private native void destroyInstantTrackerInternal(InstantTracker instantTracker);
    private native void destroyObjectTrackerInternal(ObjectTracker objectTracker);
    private native void destroyTargetCollectionResourceInternal(TargetCollectionResource targetCollectionResource);


    /**
     * Returns null without a configuration; otherwise the names are the keys of the physical
     * height map.
     */
    private String[] getTargetImageNames(ImageTrackerConfiguration configuration){
        String[] image_map_client = null;
        if (configuration != null) {
            HashMap<String,Integer> physicalHeightMap = configuration.getPhysicalTargetImageHeights();
            // The array is sized to the map so toArray fills this array instead of allocating
            // another.
            image_map_client = new String[physicalHeightMap.size()];
            physicalHeightMap.keySet().toArray(image_map_client);
        }
        return image_map_client;
    }

    private int[] getTargetImageHeights(ImageTrackerConfiguration configuration){
        int[] image_height_map_client = null;
        if(configuration != null) {
            HashMap<String, Integer> physicalHeightMap = configuration.getPhysicalTargetImageHeights();
            Integer[] image_height_map_client_tmp = new Integer[physicalHeightMap.size()];
            image_height_map_client = new int[physicalHeightMap.size()];
            // keySet and values of the same unchanged HashMap iterate in the same order, so index
            // i pairs a name with its height: a map iterated as a=20 then b=30 gives names [a, b]
            // and heights [20, 30].
            physicalHeightMap.values().toArray(image_height_map_client_tmp);
            for (int i = 0; i < image_height_map_client_tmp.length; ++i) {
                // Each Integer is unboxed into the primitive array that native code expects.
                image_height_map_client[i] = image_height_map_client_tmp[i];
            }
        }
        return image_height_map_client;
    }

    @Override
    public native void createNative();
    @Override
    public native void destroyNative();

    @Override
    @Deprecated
    public void setCloudRecognitionServerRegion(ServerRegion region) {
        // Any region other than AMERICAS, including null, maps to europe.
        this.cloudServerRegion = region == ServerRegion.AMERICAS ? "americas" : "europe";
    }
}
