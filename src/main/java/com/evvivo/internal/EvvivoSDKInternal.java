/*
 * Owns one native SDK core and the Java objects around it. The static block loads the native
 * library and builds the shared build-info and permission objects, and a constructor picks
 * internal or external rendering. initialize then wires file storage, the service manager, native
 * core creation, the plugin and renderer wrappers, orientation handling and the rendering path,
 * starts the core, and creates the tracker manager. Camera controllers made by the service factory
 * call back into this object, which forwards open, release and failure events to the orientation
 * and camera managers. initialize must run before resume, pause, clearCache or destroy, since
 * those dereference fields it sets.
 */
package com.evvivo.internal;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.NativeStartupConfiguration;
import com.evvivo.camera.CameraManager;
import com.evvivo.camera.internal.CameraManagerImpl;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.camera.internal.CameraCallback;
import com.evvivo.common.camera.internal.CameraController2;
import com.evvivo.common.camera.internal.CameraUtils;
import com.evvivo.common.debug.internal.DebugConfig;
import com.evvivo.common.debug.internal.DebugLogger;
import com.evvivo.common.files.internal.FileStorage;
import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.orientation.internal.OrientationManager;
import com.evvivo.common.permission.PermissionManager;
import com.evvivo.common.permission.internal.PermissionManagerImpl;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.plugins.internal.PluginManagerInternal;
import com.evvivo.common.rendering.InternalRendering;
import com.evvivo.common.rendering.RenderSettings;
import com.evvivo.common.rendering.RenderSurfaceView;
import com.evvivo.common.rendering.internal.GlRenderer;
import com.evvivo.common.rendering.internal.NativeRenderer;
import com.evvivo.common.rendering.internal.RenderLoop;
import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.common.services.internal.ServiceManagerInternal;
import com.evvivo.common.util.SDKBuildInformation;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.service.internal.ServiceFactoryImpl;
import com.evvivo.tracker.TrackerManager;
import com.evvivo.tracker.internal.TrackerManagerInternal;
import com.evvivo.util.internal.NativeSDKBuildInformationInternal;

import java.io.File;
import java.util.List;

/**
 * Evvivo SDK.<br/>
 * <br/>
 * This class is the main interface to all SDK related operations.
 */
public class EvvivoSDKInternal implements CameraCallback, NativeBinding {

    /**
     * Built once in the static block as a NativeSDKBuildInformationInternal, which is why
     * getSdkVersion can cast it back.
     */
    private static final SDKBuildInformation sdkBuildInformation;
    private static final PermissionManager permissionManager;

    static {
        // Runs at class initialization, before any constructor, so every native method, including
        // createNative called by each constructor, is bound before first use.
        System.loadLibrary("nativesdk");
        DebugConfig.setEnabled(
                false
        );
        DebugLogger.setEnabled(false);

        sdkBuildInformation = new NativeSDKBuildInformationInternal();
        permissionManager = new PermissionManagerImpl();

    }

    /**
     * Created with the instance, unlike the other collaborators, so getCameraManager works before
     * initialize; initialize later hands it the service manager.
     */
    @NonNull
    private final CameraManagerImpl cameraManager = new CameraManagerImpl();
    @Nullable
    private Context context;
    @Nullable
    private FileStorage fileStorage;
    @Nullable
    private ServiceManagerInternal serviceManager;
    @Nullable
    private PluginManagerInternal pluginManager;
    @Nullable
    private NativeRenderer nativeRenderer;
    @Nullable
    private OrientationManager orientationManager;
    @Nullable
    private RenderSurfaceView renderSurfaceView;
    @Nullable
    private RenderLoop renderLoop;
    /**
     * Set only by the public constructors and read by initialize, resume and pause to decide
     * whether the surface view and render loop exist.
     */
    @Nullable
    private RenderingMode renderingMode;

    /**
     * Only one of internalRendering and externalRendering is ever non-null, matching
     * renderingMode.
     */
    @Nullable
    private InternalRendering internalRendering;

    @Nullable
    private ExternalRendering externalRendering;

    @Nullable
    private TrackerManagerInternal trackerManager;

    @InternalAnnotation
    private long nativePtr;

    /**
     * Get current SDK version.
     *
     * @return Version string.
     */
    @NonNull
    public static String getSdkVersion() {
        // The cast holds because the static block always assigns a
        // NativeSDKBuildInformationInternal.
        return ((NativeSDKBuildInformationInternal) sdkBuildInformation).getSDKVersion();
    }

    @NonNull
    public static SDKBuildInformation getSdkBuildInformation() {
        return sdkBuildInformation;
    }

    @NonNull
    public static PermissionManager getPermissionManager() {
        return permissionManager;
    }

    /**
     * Returns the CameraSize that best matches the provided configuration
     *
     * @param context           a context
     * @param cameraResolution  camera resolution
     * @param cameraPosition    camera position
     * @param tryOpenCameraChip should we try to open the camera chip in order to get camera size based on the selected camera resolution
     * @return the camera resolution best matching the provided one
     */
    @NonNull
    public static CameraSize getCameraSize(@NonNull Context context, @NonNull CameraSettings.CameraResolution cameraResolution, @NonNull CameraSettings.CameraPosition cameraPosition, boolean tryOpenCameraChip) {
        return CameraUtils.getCameraSize(context, cameraResolution, cameraPosition, tryOpenCameraChip);
    }

    /**
     * Static and instance-free, so storage can be prepared before any SDK object exists.
     */
    public static void prepareFileStorage(Context context) {
        FileStorage.prepare(context);
    }

    /**
     * Return directory the runtime files will be written to.
     * If the external storage is mounted the runtime files are stored there,
     * otherwise the device internal storage is provided as fallback.
     *
     * @param context Context used to resolve the directories
     * @return Work directory to work with runtime files
     */
    private static File getStorageDirectory(@NonNull Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File folder = new File(context.getExternalFilesDir(null).getAbsolutePath());
            if (!folder.exists()) {
                folder.mkdirs();
            }
            return folder;
        } else {
            return FileStorage.getInternalStorageDirectory(context);
        }
    }


    private native void clearCacheInternal();

    /**
     * Called once from initialize with the asset manager, the FileStorage cache path, the writable
     * directory ending in a separator, the OS release string and whether the camera reports
     * different supported ratios.
     */
    private native void createEvvivoCore(final ServiceManagerInternal serviceManager, final AssetManager assetManager, final String fileCachePathDir, final String writableStorageDir, final String androidVersionName, final boolean differentSupportedRatios);

    private native boolean getDoTracking();

    private native long getNativeSDKPtr();

    private native long getPluginManagerPtr();

    private native long getRendererInterfacePtr();

    private native long getServiceManagerPtr();

    private native boolean sendUsageTrackingRequest(final String version, final String origin, final String platform, final String manufacturer, final String model, final float maxCameraMegaPixels);

    /**
     * initialize passes the license key, the parent context's package name as hardcodedKey, and
     * the configured origin.
     */
    private native void startEvvivoCore(String evvivoSdkLicenseKey, String hardcodedKey, String origin);

    private native String trackingOriginIdentifierFromString(String origin);

    private native String trackingPlatformIdentifier();

    /**
     * Every public constructor chains here, so createNative runs once per instance before the
     * rendering fields are set.
     */
    private EvvivoSDKInternal() {
        createNative();
    }

    /**
     * Constructs EvvivoSDK instance.
     */
    public EvvivoSDKInternal(@NonNull InternalRendering internalRendering) {
        this();
        this.internalRendering = internalRendering;
        this.renderingMode = RenderingMode.INTERNAL;
    }

    /**
     * Constructs EvvivoSDK instance with initialized ExternalRendering instance.
     */
    public EvvivoSDKInternal(@NonNull ExternalRendering externalRendering) {
        this();
        this.externalRendering = externalRendering;
        this.renderingMode = RenderingMode.EXTERNAL;
    }

    /**
     * Resumes rendering, orientation updates and the trackers.<br />
     * Should be paired with a call to {@link #pause()}.
     */
    public void resume() {
        // Internal mode resumes the surface view before starting the loop, the reverse of pause;
        // external mode has neither object, so only orientation and cloud trackers are resumed.
        if (renderingMode == RenderingMode.INTERNAL) {
            renderSurfaceView.onResume();
            renderLoop.start();
        }
        // Both fields are set in initialize, so calling resume earlier throws
        // NullPointerException.
        orientationManager.enable();
        trackerManager.resumeCloudTrackers();
    }

    /**
     * Initialize EvvivoSDK with application wide services.
     *
     * @param parent               {@link Context} used to receive assets and the storage directory.
     * @param appContext           {@link Context} used for services.
     * @param startupConfiguration startup configuration of the SDK.
     */
    public void initialize(@NonNull Context parent, @NonNull Context appContext, @NonNull NativeStartupConfiguration startupConfiguration) {
        // Stored first because the tracking-flag helpers at the end of this method read context.
        this.context = appContext;

        fileStorage = new FileStorage(context);
        // Passing this as the CameraCallback lets camera controllers built by the factory report
        // back to onCameraOpened, onCameraReleased and onCameraOpenFailure.
        serviceManager = new ServiceManagerInternal(new ServiceFactoryImpl(appContext, startupConfiguration, this));
        cameraManager.setServiceManager(serviceManager);

        // Assets and the storage directory come from parent, while services, camera checks and
        // orientation use appContext.
        AssetManager assets = parent.getResources().getAssets();

        // A trailing separator is appended, so a directory d reaches the core as d followed by the
        // platform separator.
        final String writableStorageDir = getStorageDirectory(parent).getAbsolutePath() + File.separator;
        final boolean differentSupportedRatios = CameraUtils.hasDifferentSupportedRatios(appContext);
        createEvvivoCore(serviceManager, assets, fileStorage.getCacheDirectory().getAbsolutePath(), writableStorageDir, Build.VERSION.RELEASE, differentSupportedRatios);
        // The plugin and renderer wrappers use pointers read only after createEvvivoCore has run;
        // getPluginManager then reuses this instance.
        pluginManager = new PluginManagerInternal(getPluginManagerPtr());

        nativeRenderer = new NativeRenderer(getRendererInterfacePtr());

        // Feeds the native renderer; it is enabled only in resume and gets cameras registered in
        // onCameraOpened.
        orientationManager = new OrientationManager(appContext, SensorManager.SENSOR_DELAY_UI);
        orientationManager.setRenderer(nativeRenderer);
        if (renderingMode == RenderingMode.INTERNAL) {
            // The internal path takes the render extension from internalRendering and builds its
            // own surface view and render loop; the last GlRenderer argument is false here and
            // true on the external path.
            GlRenderer glRenderer = new GlRenderer(nativeRenderer, internalRendering.provideRenderExtension(), appContext, false);
            renderSurfaceView = new RenderSurfaceView(parent, glRenderer, internalRendering, startupConfiguration.getRenderingAPI());
            renderLoop = new RenderLoop(renderSurfaceView, 30);
        } else if (renderingMode == RenderingMode.EXTERNAL) {
            // External rendering accepts at most one API: an empty list maps to OPENGL_ES_2's
            // ordinal, one entry maps to its own ordinal, and two or more throw before any
            // renderer is handed out.
            List<RenderSettings.RenderingAPI> renderingAPI = startupConfiguration.getRenderingAPI();
            if (renderingAPI.size() > 1) {
                throw new IllegalArgumentException("More than one RenderingAPI were set in the NativeStartupConfiguration. For external rendering only one RenderingAPI may be set.");
            }

            int renderingAPIFormat;
            if (renderingAPI.isEmpty()) {
                renderingAPIFormat = RenderSettings.RenderingAPI.OPENGL_ES_2.ordinal();
            } else {
                renderingAPIFormat = renderingAPI.get(0).ordinal();
            }
            nativeRenderer.setRenderingAPI(renderingAPIFormat);

            // No render extension is supplied here; the renderer is passed to
            // externalRendering.onRenderExtensionCreated instead.
            GlRenderer glRenderer = new GlRenderer(nativeRenderer, null, appContext, true);
            externalRendering.onRenderExtensionCreated(glRenderer);
        }

        startEvvivoCore(startupConfiguration.getLicenseKey(), parent.getPackageName(), startupConfiguration.getOrigin());
        // This is created after startEvvivoCore, and resume and pause dereference it.
        trackerManager = new TrackerManagerInternal(getNativeSDKPtr(), appContext);

        // The usage request goes out only when the core reports tracking on and the stored hash
        // differs from this device's hash; saving the hash afterwards makes later initialize calls
        // on the same device skip it.
        if (getDoTracking()) {
            if (!hasTrackingFlag()) {
                sendUsageTrackingRequest(getVersion(), trackingOriginIdentifierFromString(startupConfiguration.getOrigin()), trackingPlatformIdentifier(), Build.MANUFACTURER, Build.MODEL, CameraUtils.getCameraMegaPixels(this.context, startupConfiguration.getCameraResolution()));
                saveTrackingFlag();
            }
        }
    }

    /**
     * Pauses rendering, orientation updates and the trackers.<br />
     * Should be paired with a call to {@link #resume()}.
     */
    public void pause() {
        // Stops the loop before pausing the surface view, undoing resume in reverse order.
        if (renderingMode == RenderingMode.INTERNAL) {
            renderLoop.stop();
            renderSurfaceView.onPause();
        }
        orientationManager.disable();
        trackerManager.pauseCloudTrackers();
    }

    public void destroy() {
        // The renderer wrapper is destroyed before the native SDK is released.
        nativeRenderer.destroy();
        destroyNative();
    }

    @Override
    public native void createNative();

    public void clearCache() {
        // Clears the native cache first, then the Java FileStorage cache, which exists only after
        // initialize.
        clearCacheInternal();
        fileStorage.clearCache();
    }

    /**
     * Release native resources.
     */
    @Override
    public native void destroyNative();

    @Override
    public void onCameraOpened() {
        // The camera service is looked up by name and cast; when it is absent, nothing is
        // registered or forwarded.
        CameraController2 cameraController2 = (CameraController2) serviceManager.getService("camera");
        if (cameraController2 != null) {
            orientationManager.registerCamera(cameraController2);
            cameraManager.handleCameraOpened(cameraController2);
        }

    }

    @Override
    public void onCameraReleased() {
        // Unlike onCameraOpened, the camera manager hears of the release even when no controller
        // is found.
        CameraController2 cameraController2 = (CameraController2) serviceManager.getService("camera");
        if (cameraController2 != null) {
            orientationManager.unregisterCamera(cameraController2);
        }
        cameraManager.handleCameraReleased();
    }

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    /**
     * Retrieve current Evvivo native SDK version.<br />
     *
     * @return Evvivo native SDK version as a {@link String String}.
     */
    @NonNull
    public native String getVersion();

    @Override
    public void onCameraOpenFailure() {
        cameraManager.handleCameraOpenFailure();
    }

    private void saveTrackingFlag() {
        // commit writes synchronously, so the hash that hasTrackingFlag compares against is
        // persisted before initialize returns.
        context.getSharedPreferences("WTTRACKED", Context.MODE_PRIVATE).edit().putLong("value", getTrackingHash()).commit();
    }

    private boolean hasTrackingFlag() {
        // A missing entry reads as 0; a stored hash from another device id counts as not tracked.
        return context.getSharedPreferences("WTTRACKED", Context.MODE_PRIVATE).getLong("value", 0) == getTrackingHash();
    }

    private long getTrackingHash() {
        // A null or whitespace-only ANDROID_ID falls back to BRAND followed by MODEL, so the hash
        // still depends on the device.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.trim().equals("")) {
            androidId = android.os.Build.BRAND + android.os.Build.MODEL;
        }
        String androidIdSalt = "wiki" + androidId + "tude";
        // String.hashCode returns an int that is widened to long, so the stored value always lies
        // in the int range.
        return androidIdSalt.hashCode();
    }

    @Nullable
    public RenderSurfaceView getRenderSurfaceView() {
        // Null in external mode and before initialize, since only the internal path creates the
        // view.
        return renderSurfaceView;
    }

    @NonNull
    public TrackerManager getTrackerManager() {
        return trackerManager;
    }

    @NonNull
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @NonNull
    public PluginManager getPluginManager() {
        // Lazily creates the wrapper when initialize has not set it; repeated calls share one
        // wrapper.
        if (pluginManager == null) {
            pluginManager = new PluginManagerInternal(getPluginManagerPtr());
        }
        return pluginManager;
    }

    /**
     * Fixed by whichever public constructor ran; it decides which rendering objects initialize
     * builds and whether resume and pause touch the render loop.
     */
    private enum RenderingMode {
        INTERNAL,
        EXTERNAL
    }

}
