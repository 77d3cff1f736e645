/*
 * Builds a new service object on each createService call for a recognised name: a device motion
 * service, a camera controller that reports to the given CameraCallback, or an ArCoreService. The
 * stored context and startup configuration supply the constructor arguments, including the texture
 * id shared by the camera and ArCore services.
 */
package com.evvivo.service.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.NativeStartupConfiguration;
import com.evvivo.common.Service;
import com.evvivo.common.camera.internal.CameraCallback;
import com.evvivo.common.camera.internal.CameraController2;
import com.evvivo.common.services.arcore.internal.ArCoreService;
import com.evvivo.common.services.internal.ServiceFactory;
import com.evvivo.common.services.sensors.internal.DeviceMotionService;

public class ServiceFactoryImpl implements ServiceFactory {

    private final Context context;
    private final CameraCallback listener;
    private NativeStartupConfiguration startupConfiguration;

    public ServiceFactoryImpl(@NonNull final Context context, @NonNull final NativeStartupConfiguration startupConfiguration, @NonNull final CameraCallback listener) {
        this.context = context;
        this.startupConfiguration = startupConfiguration;
        this.listener = listener;
    }

    @Override
    @Nullable
    public Service createService(@NonNull String serviceName) {
        switch (serviceName) {
            case "device_motion":
                return new DeviceMotionService(context, null);
            // This is the name EvvivoSDKInternal looks up to reach the camera controller.
            case "camera":
                return new CameraController2(context, listener, startupConfiguration, startupConfiguration.getTextureId());
            case "ar_kit_core":
                // Requires context to be an Activity; any other Context makes this cast throw
                // ClassCastException.
                return new ArCoreService((Activity) context, startupConfiguration.getTextureId());
            default:
                // The String switch is case-sensitive, so unrecognised names or names in a
                // different case return null rather than throwing.
                return null;
        }
    }

}
