/*
 * Exposes camera settings to callers by forwarding them to a CameraSettingsControl that exists
 * only between a camera open and a release or open failure. handleCameraOpened stores the control
 * taken from a CameraController2 and notifies the listener, while handleCameraReleased and
 * handleCameraOpenFailure clear it and notify. Each getter and setter first checks the stored
 * control, and when it is null the call reports an error through the listener and returns a
 * fallback instead of touching the camera. The service manager, set separately, is consulted only
 * to tell whether the ARCore service is active, which changes the error reported and where texture
 * ids go.
 */
package com.evvivo.camera.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.camera.CameraManager;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.internal.CameraController2;
import com.evvivo.common.camera.internal.CameraSettingsControl;
import com.evvivo.common.services.arcore.internal.ArCoreService;
import com.evvivo.common.services.internal.ServiceManagerInternal;

public class CameraManagerImpl implements CameraManager {

    /**
     * Searched for the ARCore service under the key "ar_kit_core"; while it is null, ARCore is
     * treated as inactive.
     */
    @Nullable
    private ServiceManagerInternal serviceManager;
    /**
     * Null whenever the camera is not open, which is why every camera method checks it before use.
     */
    @Nullable
    private CameraSettingsControl cameraInterface;
    /**
     * May be null, in which case errors are dropped silently and lifecycle events are not
     * delivered.
     */
    @Nullable
    private CameraManagerListener listener;

    /**
     * Builds code 51 with a camera-not-running message, switching to code 301 and an
     * unsupported-with-ARCore message when the ARCore service is registered and available. Nothing
     * is looked up or sent when no listener is set. Example: "Invalid use of setZoomLevel." with
     * ARCore available yields onError(301, "Invalid use of setZoomLevel. Method is not supported
     * with ARCore.").
     */
    private void reportError(String message) {
        String errorMessage = message + " Method is not available when the camera is not running.";
        int errorCode = 51;
        if (listener != null) {
            ArCoreService arCoreService;
            if (null != serviceManager &&
                    (arCoreService = (ArCoreService) serviceManager.getService("ar_kit_core")) != null &&
                    arCoreService.isAvailable()) {
                errorCode = 301;
                errorMessage = message + " Method is not supported with ARCore.";
            }
            listener.onError(errorCode, errorMessage);
        }
    }

    public void handleCameraReleased() {
        // Cleared before notifying, so a listener that queries settings inside onCameraReleased
        // takes the error path rather than reaching a released control.
        cameraInterface = null;
        if (listener != null) {
            listener.onCameraReleased();
        }
    }

    public void handleCameraOpened(@NonNull CameraController2 cameraController2) {
        // Stored before onCameraOpen fires, so the listener can already call setters from within
        // that callback.
        cameraInterface = cameraController2.getCameraInterface();
        if (listener != null) {
            listener.onCameraOpen();
        }
    }

    public void setServiceManager (@NonNull ServiceManagerInternal serviceManager){
        this.serviceManager = serviceManager;
    }

    public void handleCameraOpenFailure() {
        cameraInterface = null;
        if (listener != null) {
            listener.onCameraOpenFailure();
        }
    }

    @Override
    public void disableCameraFlashLight() {
        if (cameraInterface == null) {
            reportError("Invalid use of disableCameraFlashLight.");
            return;
        }
        cameraInterface.setFlashEnabled(false);
    }

    @Override
    public void enableCameraFlashLight() {
        if (cameraInterface == null) {
            reportError("Invalid use of enableCameraFlashLight.");
            return;
        }
        cameraInterface.setFlashEnabled(true);
    }

    @Override
    public CameraSettings.CameraPosition getCameraPosition() {
        if (cameraInterface == null) {
            reportError("Invalid use of getCameraPosition.");
            // Error-path fallbacks across these methods: DEFAULT position, 0 for zoom levels and
            // focus distance, false for the flags, CONTINUOUS focus mode.
            return CameraSettings.CameraPosition.DEFAULT;
        }
        return cameraInterface.getCameraPosition();
    }

    @Override
    public float getCurrentZoomLevel() {
        if (cameraInterface == null) {
            reportError("Invalid use of getCurrentZoomLevel.");
            return 0f;
        }
        return cameraInterface.getZoom();
    }

    @Override
    public CameraSettings.CameraFocusMode getFocusMode() {
        if (cameraInterface == null) {
            reportError("Invalid use of getFocusMode.");
            return CameraSettings.CameraFocusMode.CONTINUOUS;
        }
        return cameraInterface.getFocusMode();
    }

    @Override
    public CameraManagerListener getListener() {
        return listener;
    }

    @Override
    public float getManualFocusDistance() {
        if (cameraInterface == null) {
            reportError("Invalid use of getManualFocusDistance.");
            return 0f;
        }
        return cameraInterface.getManualFocusDistance();
    }

    @Override
    public float getMaxZoomLevel() {
        if (cameraInterface == null) {
            reportError("Invalid use of getMaxZoomLevel.");
            return 0f;
        }
        return cameraInterface.getMaxZoom();
    }

    @Override
    public boolean isCameraFlashLightEnabled() {
        if (cameraInterface == null) {
            reportError("Invalid use of isCameraFlashLightEnabled.");
            return false;
        }
        return cameraInterface.isFlashOn();
    }

    @Override
    public boolean isManualFocusAvailable() {
        if (cameraInterface == null) {
            reportError("Invalid use of isManualFocusAvailable.");
            return false;
        }
        return cameraInterface.isManualFocusAvailable();
    }

    @Override
    public void setCameraPosition(@Nullable CameraSettings.CameraPosition cameraPosition) {
        // Null is rejected with an exception before the camera check, so it throws even while the
        // camera is not running.
        if (cameraPosition == null) {
            throw new IllegalArgumentException("Camera position may not be null.");
        }
        if (cameraInterface == null) {
            reportError("Invalid use of setCameraPosition.");
            return;
        }
        cameraInterface.setCameraPosition(cameraPosition);
    }

    @Override
    public void setFocusMode(@Nullable CameraSettings.CameraFocusMode focusMode) {
        if (focusMode == null) {
            throw new IllegalArgumentException("Camera focus mode may not be null.");
        }
        if (cameraInterface == null) {
            reportError("Invalid use of setFocusMode.");
            return;
        }
        cameraInterface.setFocusMode(focusMode);
    }

    @Override
    public void setListener(CameraManagerListener cameraManagerListener) {
        // Null is accepted and switches off all lifecycle callbacks and error reports.
        listener = cameraManagerListener;
    }

    @Override
    public void setManualFocusDistance(float focusDistance) {
        if (cameraInterface == null) {
            reportError("Invalid use of setManualFocusDistance.");
            return;
        }
        cameraInterface.setManualFocusDistance(focusDistance);
    }

    @Override
    public void setTextureId(int textureId) {
        // ARCore takes priority: when its service is available, the id goes to it and the camera
        // control is never needed, so no error is reported even while the camera is closed.
        if (null != serviceManager) {
            ArCoreService arCoreService = (ArCoreService) serviceManager.getService("ar_kit_core");
            if (arCoreService != null && arCoreService.isAvailable()) {
                arCoreService.setRenderTextureId(textureId);
                return;
            }
        }
        if (cameraInterface == null) {
            reportError("Invalid use of setTextureId.");
            return;
        }
        cameraInterface.setTextureId(textureId);
    }

    @Override
    public void setZoomLevel(float zoomLevel) {
        if (cameraInterface == null) {
            reportError("Invalid use of setZoomLevel.");
            return;
        }
        cameraInterface.setZoom(zoomLevel);
    }
}
