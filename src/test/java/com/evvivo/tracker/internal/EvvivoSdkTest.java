/*
 * Tests the SDK's public and internal classes, one Robolectric run per test. startSdk builds a
 * started activity and an SDK with a license key, the back camera and a render-extension callback
 * that stores what it receives, then keeps the internal tracker manager. Each test then drives
 * events by hand, and the listeners record what they hear in the events list in call order. The
 * tests cover the render loop following resume and pause, cache clearing, the image, object and
 * instant trackers, single and continuous cloud recognition, and a camera manager that opens,
 * zooms, stops and loses its device on its own thread.
 */
package com.evvivo.tracker.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import com.evvivo.EvvivoSDK;
import com.evvivo.NativeStartupConfiguration;
import com.evvivo.camera.CameraManager;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.camera.internal.CameraManagerImpl;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.rendering.internal.GlRenderer;
import com.evvivo.common.rendering.internal.RenderLoopController;
import com.evvivo.internal.EvvivoSDKInternal;
import com.evvivo.tracker.CloudRecognitionServiceInitializationCallback;
import com.evvivo.tracker.CloudRecognitionServiceListener;
import com.evvivo.tracker.CloudRecognitionServiceResponse;
import com.evvivo.tracker.ImageTarget;
import com.evvivo.tracker.ImageTracker;
import com.evvivo.tracker.ImageTrackerListener;
import com.evvivo.tracker.InitializationPose;
import com.evvivo.tracker.InstantTarget;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTarget;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;
import com.evvivo.tracker.TargetCollectionResourceLoadingCallback;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The SDK's jobs through its own classes. The native core is Robolectric's no-op stand-in: where
 * only the core can produce an event, the test calls the Java method that the core calls.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvivoSdkTest {

    /**
     * JUnit makes a new test instance per test, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    /**
     * Set by the callback given to the SDK constructor; the first test shows it holds a GlRenderer
     * once startSdk returns.
     */
    private RenderExtension renderExtension;
    private EvvivoSDK sdk;
    private TrackerManagerInternal trackerManager;

    @Before
    public void startSdk() {
        // setup takes the activity through create, start and resume before the SDK sees it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new EvvivoSDK(extension -> renderExtension = extension);
        NativeStartupConfiguration configuration = new NativeStartupConfiguration();
        configuration.setLicenseKey("key");
        configuration.setCameraPosition(CameraSettings.CameraPosition.BACK);
        sdk.onCreate(RuntimeEnvironment.getApplication(), activity, configuration);
        // Kept as the internal type so tests can create resources and trackers and cast them to
        // the internal classes that carry the event hooks.
        trackerManager = (TrackerManagerInternal) sdk.getTrackerManager();
    }

    /**
     * Finds the method on the target's own class by exact parameter types, so primitives need
     * int.class or long.class and inherited methods are not found. An exception the method throws
     * comes back wrapped in InvocationTargetException.
     */
    static Object callPrivate(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    @Test
    public void sdkStartsWithExternalRenderingWhoseRendererRunsTheLoopAndItsCacheClears() throws Exception {
        assertTrue(renderExtension instanceof GlRenderer);
        assertNotNull(trackerManager);
        sdk.onResume();
        renderExtension.onResume();
        // After both resumes the shared loop controller runs, and after both pauses it has
        // stopped.
        assertTrue(RenderLoopController.INSTANCE.isRunning());
        renderExtension.onPause();
        sdk.onPause();
        assertFalse(RenderLoopController.INSTANCE.isRunning());
        File cached = new File(activity.getCacheDir(), "evvivo/targets.wtc");
        // createNewFile throws when the folder is missing and returns false when the file exists,
        // so passing shows the SDK's cache folder exists after startSdk.
        assertTrue(cached.createNewFile());
        sdk.clearCache();
        // clearCache removed this file; other files in the folder are not checked.
        assertFalse(cached.exists());
    }

    @Test
    public void aLoadedTargetCollectionFeedsAnImageTrackerWhoseListenerHearsTheTargets() {
        // The collection is marked loaded by hand just below, which fires onFinish and puts loaded
        // first.
        TargetCollectionResourceInternal resource = (TargetCollectionResourceInternal) trackerManager.createTargetCollectionResource("/sdcard/tracker.wtc", new TargetCollectionResourceLoadingCallback() {
            @Override public void onError(int errorCode, String errorMessage) { events.add("error " + errorCode); }
            @Override public void onFinish() { events.add("loaded"); }
        });
        resource.loadingFinished();
        ImageTrackerInternal tracker = (ImageTrackerInternal) trackerManager.createImageTracker((TargetCollectionResource) resource, new ImageTrackerListener() {
            @Override public void onTargetsLoaded(ImageTracker t) { events.add("targets"); }
            @Override public void onErrorLoadingTargets(ImageTracker t, int code, String message) { events.add("failed " + code); }
            @Override public void onImageRecognized(ImageTracker t, ImageTarget target) { events.add("recognized " + target.getName()); }
            @Override public void onImageTracked(ImageTracker t, ImageTarget target) { events.add("tracked " + target.getName()); }
            @Override public void onImageLost(ImageTracker t, ImageTarget target) { events.add("lost " + target.getName()); }
            @Override public void onExtendedTrackingQualityChanged(ImageTracker t, ImageTarget target, int oldQuality, int newQuality) { }
        }, null);
        ImageTarget target = new ImageTarget("X_3", new float[16], new float[16], new float[16], 40, null);
        // Each call below is the hook for one event, so their order fixes the order of the
        // expected list.
        tracker.trackerInitialized();
        tracker.targetRecognized(target);
        tracker.tracking(target);
        tracker.targetLost(target);
        // A tracker failure reaches the listener as onErrorLoadingTargets with the SDK's
        // ERROR_LOADING_TARGETS code, not a code of the test's choosing.
        tracker.trackerFailed("corrupt");
        // A collection failure keeps its own code, 1000, and reaches the loading callback rather
        // than the tracker listener.
        resource.loadingFailed(1000, "missing");
        assertEquals(List.of("loaded", "targets", "recognized X_3", "tracked X_3", "lost X_3", "failed " + ErrorCodes.ERROR_LOADING_TARGETS, "error 1000"), events);
    }

    @Test
    public void instantTrackerReportsTheCoresStatesAndNeedsAListener() throws Exception {
        InstantTracker tracker = trackerManager.createInstantTracker(new InstantTrackerListener() {
            @Override public void onError(InstantTracker t, int code, String message) { events.add("error " + code); }
            @Override public void onInitializationPoseChanged(InstantTracker t, InitializationPose pose) { }
            @Override public void onStateChanged(InstantTracker t, InstantTrackingState state) { events.add("state " + state); }
            @Override public void onTracked(InstantTracker t, InstantTarget target) { }
            @Override public void onTrackingStarted(InstantTracker t) { events.add("started"); }
            @Override public void onTrackingStopped(InstantTracker t) { events.add("stopped"); }
        }, null);
        // These two calls record nothing; the first entry comes from changedState.
        tracker.setState(InstantTrackingState.Tracking);
        tracker.setTrackingPlaneOrientation(90f);
        // The state arrives as its int value, and the tracker maps it back to the enum, which
        // prints as Tracking.
        callPrivate(tracker, "changedState", new Class<?>[]{int.class}, InstantTrackingState.Tracking.getValue());
        callPrivate(tracker, "startedTracking", new Class<?>[0]);
        callPrivate(tracker, "stoppedTracking", new Class<?>[0]);
        assertEquals(List.of("state Tracking", "started", "stopped"), events);
        // no ARCore on this device: the tracker runs unassisted
        assertFalse(trackerManager.isPlatformAssistedTrackingSupported());
        try {
            // A null listener must raise IllegalArgumentException; fail runs otherwise.
            trackerManager.createInstantTracker(null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void objectTrackerListenerHearsTheObjects() {
        // No loading callback is given, so the list starts with the tracker's targets entry.
        TargetCollectionResource resource = trackerManager.createTargetCollectionResource("file:///android_asset/objects.wto", null);
        ObjectTrackerInternal tracker = (ObjectTrackerInternal) trackerManager.createObjectTracker(resource, new ObjectTrackerListener() {
            @Override public void onTargetsLoaded(ObjectTracker t) { events.add("targets"); }
            @Override public void onErrorLoadingTargets(ObjectTracker t, int code, String message) { }
            @Override public void onObjectRecognized(ObjectTracker t, ObjectTarget target) { events.add("recognized " + target.getName()); }
            @Override public void onObjectTracked(ObjectTracker t, ObjectTarget target) { }
            @Override public void onObjectLost(ObjectTracker t, ObjectTarget target) { events.add("lost " + target.getName()); }
        }, null);
        ObjectTarget target = new ObjectTarget("loom", new float[16], new float[16], new float[16]);
        tracker.trackerInitialized();
        tracker.targetRecognized(target);
        tracker.targetLost(target);
        // Both target entries carry the name loom taken from the ObjectTarget.
        assertEquals(List.of("targets", "recognized loom", "lost loom"), events);
    }

    @Test
    public void cloudRecognitionAnswersOnceAndContinuouslyUntilInterrupted() throws Exception {
        CloudRecognitionServiceInternal service = (CloudRecognitionServiceInternal) trackerManager.createCloudRecognitionService("token", "collection", new CloudRecognitionServiceInitializationCallback() {
            @Override public void onError(int code, String message) { events.add("init error " + code); }
            @Override public void onInitialized() { events.add("initialized"); }
        });
        // Marking the service initialized by hand fires onInitialized and makes isInitialized
        // true.
        service.cloudRecognitionServiceInitialized();
        assertTrue(service.isInitialized());
        CloudRecognitionServiceListener listener = new CloudRecognitionServiceListener() {
            @Override public void onError(int code, String message) { events.add("error " + code); }
            @Override public void onResponse(CloudRecognitionServiceResponse response) {
                events.add(response.isRecognized() ? "recognized " + response.getTargetInformations().get("name") : "nothing");
            }
        };
        // recognize registers the listener, and each received-data call below then answers it
        // once.
        service.recognize(listener);
        // The name X_2 comes from the targetInfo object of the JSON; the metadata is not checked.
        service.cloudRecognitionServiceReceivedTrackingData(true, "{\"targetInfo\":{\"name\":\"X_2\"},\"metadata\":{\"room\":\"2\"}}");
        // An unrecognised result with no JSON still answers the listener, recorded as nothing.
        service.cloudRecognitionServiceReceivedTrackingData(false, null);
        service.startContinuousRecognition(60000, reason -> events.add("interrupted " + reason), listener);
        Field field = CloudRecognitionServiceInternal.class.getDeclaredField("continuousTimer");
        field.setAccessible(true);
        // The first run's timer is read from its private field before the second start replaces
        // it.
        java.util.Timer first = (java.util.Timer) field.get(service);
        // recognised, the tracker starts it again: the first timer is cancelled, not left running
        service.startContinuousRecognition(60000, reason -> events.add("interrupted " + reason), listener);
        // 5.0 is recorded as interrupted 5, so the interruption reaches the handler as a whole
        // number, and only one interrupted entry appears.
        service.continuousInterruptionEncountered(5.0);
        service.stopContinuousRecognition();
        try {
            // Timer.schedule throws IllegalStateException once a timer is cancelled, so reaching
            // the catch shows the first timer was cancelled.
            first.schedule(new java.util.TimerTask() { @Override public void run() { } }, 0);
            fail();
        } catch (IllegalStateException cancelled) {
        }
        assertEquals(List.of("initialized", "recognized X_2", "nothing", "interrupted 5"), events);
        try {
            // A null token must raise IllegalArgumentException.
            trackerManager.createCloudRecognitionService(null, "collection", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void cameraManagerCallsReachTheRunningCamera() throws Exception {
        // One back-facing camera with a maximum digital zoom of 8 and an active sensor array of
        // 4000 by 3000 pixels.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new android.graphics.Rect(0, 0, 4000, 3000));
        shadowOf((android.hardware.camera2.CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        // An internal SDK built directly with a default configuration, whose private service
        // manager is reached by reflection below.
        EvvivoSDKInternal internal = new EvvivoSDKInternal(extension -> { });
        NativeStartupConfiguration configuration = new NativeStartupConfiguration();
        internal.initialize(RuntimeEnvironment.getApplication(), activity, configuration);
        CameraManager cameraManager = internal.getCameraManager();
        List<String> cameraEvents = new java.util.concurrent.CopyOnWriteArrayList<>();
        cameraManager.setListener(new CameraManagerListener() {
            @Override public void onCameraOpen() { cameraEvents.add("open"); }
            @Override public void onCameraReleased() { cameraEvents.add("released"); }
            @Override public void onCameraOpenFailure() { cameraEvents.add("failure"); }
            @Override public void onError(int code, String message) { cameraEvents.add("error " + code); }
        });
        // no camera runs yet
        cameraManager.enableCameraFlashLight();
        // the core creates and starts the camera service by name
        Field field = EvvivoSDKInternal.class.getDeclaredField("serviceManager");
        field.setAccessible(true);
        Object serviceManager = field.get(internal);
        callPrivate(serviceManager, "initService", new Class<?>[]{String.class, long.class}, "camera", 0L);
        // startService returns true here; the open is reported later.
        assertEquals(true, callPrivate(serviceManager, "startService", new Class<?>[]{String.class}, "camera"));
        // the device opens and its session is configured on the camera's own thread
        awaitEvents(cameraEvents, 2);
        // With the camera running, this call adds no error entry.
        cameraManager.enableCameraFlashLight();
        assertTrue(cameraManager.isCameraFlashLightEnabled());
        // The default configuration gives DEFAULT as the position, though the only device camera
        // faces back.
        assertEquals(CameraSettings.CameraPosition.DEFAULT, cameraManager.getCameraPosition());
        // Zoom level 6 is kept by the manager and applied again when the camera next starts.
        cameraManager.setZoomLevel(6);
        callPrivate(serviceManager, "stopService", new Class<?>[]{String.class}, "camera");
        // error 51 is the flash light call made before any camera ran, and released comes from
        // stopping the service.
        assertEquals(List.of("error 51", "open", "released"), cameraEvents);
        // started again, the session crops the sensor for the kept zoom as setZoomLevel does
        callPrivate(serviceManager, "startService", new Class<?>[]{String.class}, "camera");
        // Four events: the three above plus the second open.
        awaitEvents(cameraEvents, 4);
        field = CameraManagerImpl.class.getDeclaredField("cameraInterface");
        field.setAccessible(true);
        Object camera = field.get(cameraManager);
        field = camera.getClass().getDeclaredField("requestBuilder");
        field.setAccessible(true);
        android.graphics.Rect crop = ((android.hardware.camera2.CaptureRequest.Builder) field.get(camera)).get(android.hardware.camera2.CaptureRequest.SCALER_CROP_REGION);
        // The crop width must be within 4 pixels of 1374, narrower than the 4000-pixel array,
        // which shows the kept zoom was applied to the new session.
        assertEquals(1374, crop.width(), 4);
        // the device disconnects: the camera's own thread stops it, then reports it
        field = camera.getClass().getDeclaredField("cameraDevice");
        field.setAccessible(true);
        // The device, its state callback and the background handler come from private fields so
        // the disconnect runs on the camera's own thread.
        android.hardware.camera2.CameraDevice device = (android.hardware.camera2.CameraDevice) field.get(camera);
        field = camera.getClass().getDeclaredField("deviceStateCallback");
        field.setAccessible(true);
        android.hardware.camera2.CameraDevice.StateCallback deviceCallback = (android.hardware.camera2.CameraDevice.StateCallback) field.get(camera);
        field = camera.getClass().getDeclaredField("backgroundHandler");
        field.setAccessible(true);
        ((android.os.Handler) field.get(camera)).post(() -> deviceCallback.onDisconnected(device));
        // Six events: the disconnect adds released and then failure.
        awaitEvents(cameraEvents, 6);
        assertEquals(List.of("error 51", "open", "released", "open", "released", "failure"), cameraEvents);
    }

    /** Waits for the camera's own thread until the listener has heard the given number of events. */
    private static void awaitEvents(List<String> events, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
