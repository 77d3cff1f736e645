/*
 * Chooses a camera backend at construction and drives it as a service: start, stop and teardown
 * update a local state field and then delegate to the backend. Open, failure and release callbacks
 * from the backend are relayed to the supplied callback. The same backend object is handed out as
 * the settings control through getCameraInterface.
 */
package com.evvivo.common.camera.internal;

import android.content.Context;
import android.os.Build;

import com.evvivo.common.Service;
import com.evvivo.common.orientation.internal.OrientationListener;
import com.evvivo.common.startup.StartupConfiguration;

/**
 * Camera service that picks the Camera1 or Camera2 implementation and forwards its callbacks.
 */
public class CameraController2 implements Service, CameraCallback, OrientationListener {

    public static final String CAMERA_NAME = "camera";

    private CameraController cameraImpl;
    private CameraCallback listener;
    private Service.ServiceState state;

    public CameraController2(Context context, CameraCallback cameraCallback, StartupConfiguration config, int textureId) {
        state = Service.ServiceState.STOPPED;

        // The older CameraController1 is used below API 22 or when the configuration turns camera2
        // off; otherwise Camera2Controller is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || !config.isCamera2Enabled()) {
            cameraImpl = new CameraController1(context, config, this, textureId);
        } else {
            cameraImpl = new Camera2Controller(context, config, this, textureId);
        }
        listener = cameraCallback;
    }

    @Override
    public long initialize(long nativePtr) {
        return cameraImpl.initNative(nativePtr);
    }

    /**
     * Orientation values are passed on by casting the backend to OrientationListener.
     */
    @Override
    public void onIntEvent(int value) {
        ((OrientationListener) cameraImpl).onIntEvent(value);
    }

    @Override
    public boolean start() {
        // State becomes STARTED before startCamera runs and is not reverted if it returns false,
        // so isStarted reflects the last call rather than the camera's result.
        state = Service.ServiceState.STARTED;
        return cameraImpl.startCamera();
    }

    @Override
    public boolean isStarted() {
        return state == Service.ServiceState.STARTED;
    }

    @Override
    public void stop() {
        state = Service.ServiceState.STOPPED;
        cameraImpl.stopCamera();
    }

    @Override
    public void teardown() {
        state = Service.ServiceState.STOPPED;
        cameraImpl.destroy();
    }

    public final CameraSettingsControl getCameraInterface() {
        return (CameraSettingsControl) cameraImpl;
    }

    @Override
    public void onCameraOpened() {
        if (listener != null) {
            listener.onCameraOpened();
        }
    }

    @Override
    public void onCameraOpenFailure() {
        if (listener != null) {
            listener.onCameraOpenFailure();
        }
    }

    @Override
    public void onCameraReleased() {
        if (listener != null) {
            listener.onCameraReleased();
        }
    }
}
