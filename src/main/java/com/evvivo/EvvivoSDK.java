package com.evvivo;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.evvivo.common.annotations.internal.SdkPublicApi;
import com.evvivo.common.rendering.InternalRendering;
import com.evvivo.internal.EvvivoSDKInternal;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.TrackerManager;

/**
 * The SDK, for its caller: create it with the rendering mode, then onCreate, onResume, onPause and
 * onDestroy with the caller's lifecycle.
 */
@SdkPublicApi
public class EvvivoSDK {

    @NonNull
    private final EvvivoSDKInternal sdk;

    public EvvivoSDK(@NonNull ExternalRendering externalRendering) {
        sdk = new EvvivoSDKInternal(externalRendering);
    }

    public EvvivoSDK(@NonNull InternalRendering internalRendering) {
        sdk = new EvvivoSDKInternal(internalRendering);
    }

    /**
     * Starts the SDK. Its services (camera, ARCore) need the activity.
     */
    public void onCreate(@NonNull Context applicationContext, @NonNull Activity activity, @NonNull NativeStartupConfiguration startupConfiguration) {
        sdk.initialize(applicationContext, activity, startupConfiguration);
    }

    public void onResume() {
        sdk.resume();
    }

    public void onPause() {
        sdk.pause();
    }

    public void onDestroy() {
        sdk.destroy();
    }

    public void clearCache() {
        sdk.clearCache();
    }

    @NonNull
    public TrackerManager getTrackerManager() {
        return sdk.getTrackerManager();
    }
}
