/*
 * Drives one device camera through the old android.hardware.Camera API and hands each preview
 * frame to the native core through an AndroidCameraInterface. Calls must come in order: initNative
 * creates that interface and gives it the texture id, preview size and landscape flag; startCamera
 * opens the camera facing cameraPosition, renders its preview into a SurfaceTexture on textureId
 * and registers this object for frames; stopCamera and destroy undo that. Setting changes reach
 * the camera only while it is open, and a position or focus mode chosen while stopped takes effect
 * at the next start. Each outcome is reported to the CameraCallback.
 */
package com.evvivo.common.camera.internal;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.debug.internal.DebugConfig;
import com.evvivo.common.orientation.internal.OrientationListener;
import com.evvivo.common.startup.StartupConfiguration;

import java.io.IOException;
import java.util.List;

/**
 * The camera on the old Camera API: its preview frames (NV21) go to the native core.
 */
@SuppressWarnings("deprecation")
class CameraController1 implements CameraController, CameraSettingsControl, OrientationListener, Camera.PreviewCallback {

    private static final String TAG = CameraController1.class.getSimpleName();

    /**
     * Hears started, stopped and error events; each startCamera call reports exactly one of
     * started or error.
     */
    @NonNull
    private final CameraCallback callback;
    /**
     * Fixed at construction: getCameraPreviewSize is called with tryOpenCameraChip false, so this
     * is simply the configured resolution's width and height, e.g. 1280x720 for HD_1280x720 or
     * AUTO.
     */
    @NonNull
    private final CameraSize previewSize;
    /**
     * Read once from the context's configuration and handed to the native core in initNative;
     * later rotations don't change it.
     */
    private final boolean landscape;
    /**
     * The GL texture that the next SurfaceTexture is created on; setTextureId can change it.
     */
    private int textureId;
    @NonNull
    private CameraSettings.CameraPosition cameraPosition;
    @NonNull
    private CameraSettings.CameraFocusMode focusMode;
    /**
     * Null until initNative and again after destroy; startCamera refuses to run while it is null.
     */
    @Nullable
    private AndroidCameraInterface cameraInterface;
    /**
     * Non-null only while a camera is open; the flash, zoom and focus setters return early while
     * it is null.
     */
    @Nullable
    private Camera camera;
    @Nullable
    private SurfaceTexture surfaceTexture;
    /**
     * The last flash state applied to an open camera.
     */
    private boolean flashOn = false;
    /**
     * The last zoom applied, already clamped to 0..getMaxZoom() at that time.
     */
    private float zoom = 0f;

    CameraController1(@NonNull Context context, @NonNull StartupConfiguration configuration, @NonNull CameraCallback callback, int textureId) {
        this.callback = callback;
        this.textureId = textureId;
        this.landscape = CameraUtils.isCameraLandscape(context);
        this.previewSize = CameraUtils.getCameraPreviewSize(context, configuration.getCameraResolution(), configuration.getCameraPosition(), false);
        this.cameraPosition = configuration.getCameraPosition();
        this.focusMode = configuration.getCameraFocusMode();
    }

    @Override
    public long initNative(long nativePtr) {
        // The native pointer is bound first, so the texture, preview size and orientation below
        // all go to the new interface; its native handle is what the caller gets back.
        cameraInterface = new AndroidCameraInterface(nativePtr);
        cameraInterface.setTargetTextureId(textureId);
        cameraInterface.updatePreviewSize(previewSize.getWidth(), previewSize.getHeight());
        cameraInterface.setCameraLandscape(landscape);
        return cameraInterface.getNativePtr();
    }

    private int findCameraId() {
        // DEFAULT and BACK both look for a back-facing camera, and only FRONT looks for a front
        // one. The first id with that facing wins; -1 means there is none.
        int facing = cameraPosition == CameraSettings.CameraPosition.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    @Override
    public boolean startCamera() {
        // initNative must have run first, or the frames would have nowhere to go.
        if (cameraInterface == null) {
            DebugConfig.error(TAG, "startCamera: CameraService was not initialized yet.");
            callback.onCameraError();
            return false;
        }
        int id = findCameraId();
        if (id < 0) {
            DebugConfig.error(TAG, "startCamera: Could not find Camera for position " + cameraPosition.name());
            callback.onCameraError();
            return false;
        }
        try {
            // Opening, sizing and wiring the preview all happen in one try, so any failure, such
            // as a preview size the camera rejects in setParameters, lands in the catch.
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            camera.setParameters(parameters);
            // The SurfaceTexture on textureId receives the preview image, while setPreviewCallback
            // delivers each frame's bytes to onPreviewFrame.
            surfaceTexture = new SurfaceTexture(textureId);
            camera.setPreviewTexture(surfaceTexture);
            camera.setPreviewCallback(this);
            camera.startPreview();
            // true tells the native core the camera isn't the front one, so DEFAULT counts as back
            // here too.
            cameraInterface.setCameraPosition(cameraPosition != CameraSettings.CameraPosition.FRONT);
            // Focus can only be set once camera is non-null, which is why a mode chosen while
            // stopped is applied here.
            applyFocusMode();
        } catch (IOException | RuntimeException e) {
            DebugConfig.error(TAG, "startCamera: Could not open the camera.", e);
            // Frees whatever was opened before the failure and nulls camera, so a later stopCamera
            // does nothing and no stopped event follows the error.
            releaseCamera();
            callback.onCameraError();
            return false;
        }
        callback.onCameraStarted();
        return true;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The frame callback is cleared before release so that onPreviewFrame is no longer
            // registered on a released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    public void stopCamera() {
        // Nothing is open, so there is no native stop and no stopped event.
        if (camera == null) {
            return;
        }
        // The order is: stop the preview, release the camera and texture, then tell the native
        // side and finally the callback.
        camera.stopPreview();
        releaseCamera();
        if (cameraInterface != null) {
            cameraInterface.stopCamera();
        }
        callback.onCameraStopped();
    }

    @Override
    public void destroy() {
        // Stops first so the camera is released before the native peer is destroyed. Nulling the
        // interface makes any later startCamera end in an error event.
        stopCamera();
        if (cameraInterface != null) {
            cameraInterface.destroyNative();
            cameraInterface = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive before initNative or after destroy are dropped; the whole buffer is
        // passed along with its length.
        if (cameraInterface != null && data != null) {
            cameraInterface.update(data, data.length);
        }
    }

    @Override
    public void onIntEvent(int rotation) {
        if (camera == null) {
            return;
        }
        // Maps Surface.ROTATION_* to degrees, with unknown values counting as 0, then sets (90 -
        // degrees) mod 360. Rotation 0 gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270, and
        // ROTATION_270 gives (90 - 270 + 360) % 360 = 180. Ignored while no camera is open.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        camera.setDisplayOrientation((90 - degrees + 360) % 360);
    }

    @Override
    public void setFlashEnabled(boolean flashEnabled) {
        // With no open camera nothing changes, flashOn included.
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Torch mode keeps the light on continuously instead of firing it per picture.
        parameters.setFlashMode(flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        flashOn = flashEnabled;
    }

    @Override
    public boolean isFlashOn() {
        return flashOn;
    }

    @Override
    public CameraSettings.CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * A running camera is opened again facing the other way.
     */
    @Override
    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
        // The same position means no restart.
        if (cameraPosition == this.cameraPosition) {
            return;
        }
        this.cameraPosition = cameraPosition;
        // A stopped camera only records the position for the next startCamera. An open one
        // restarts, sending a stopped event and then a started or error event.
        if (camera != null) {
            stopCamera();
            startCamera();
        }
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    /**
     * The zoom level runs from 0 (none) to getMaxZoom, through the camera's zoom steps.
     */
    @Override
    public void setZoom(float zoom) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // A camera without zoom leaves zoom unchanged.
        if (!parameters.isZoomSupported()) {
            return;
        }
        // Example: zoom ratios ending at 400 give getMaxZoom() 4.0. With 30 zoom steps, a request
        // of 2.0 maps to round(2.0 / 4.0 * 30) = step 15, and a request of 5.0 is clamped to 4.0,
        // which is step 30.
        float clamped = Math.max(0f, Math.min(zoom, getMaxZoom()));
        parameters.setZoom(Math.round(clamped / getMaxZoom() * parameters.getMaxZoom()));
        camera.setParameters(parameters);
        this.zoom = clamped;
    }

    @Override
    public float getMaxZoom() {
        // Returns 1 when no camera is open or the camera has no zoom.
        if (camera == null) {
            return 1f;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return 1f;
        }
        List<Integer> ratios = parameters.getZoomRatios();
        // getZoomRatios lists the ratios times 100 in ascending order, so the last entry divided
        // by 100 is the largest factor, e.g. 400 gives 4.0.
        return ratios == null || ratios.isEmpty() ? 1f : ratios.get(ratios.size() - 1) / 100f;
    }

    @Override
    public CameraSettings.CameraFocusMode getFocusMode() {
        return focusMode;
    }

    @Override
    public void setFocusMode(CameraSettings.CameraFocusMode focusMode) {
        // The mode is stored even while stopped; applyFocusMode then waits for startCamera.
        this.focusMode = focusMode;
        applyFocusMode();
    }

    private void applyFocusMode() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFocusModes();
        // CONTINUOUS maps to continuous-video focus, ONCE to auto focus with the single autoFocus
        // trigger below, and OFF to infinity focus.
        String mode = focusMode == CameraSettings.CameraFocusMode.CONTINUOUS ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                : focusMode == CameraSettings.CameraFocusMode.ONCE ? Camera.Parameters.FOCUS_MODE_AUTO
                : Camera.Parameters.FOCUS_MODE_INFINITY;
        // A mode the camera doesn't list leaves its current focus mode in place, with no error;
        // focusMode still holds the requested value.
        if (supported != null && supported.contains(mode)) {
            parameters.setFocusMode(mode);
            camera.setParameters(parameters);
            if (focusMode == CameraSettings.CameraFocusMode.ONCE) {
                // Starts one focus pass, with no completion callback.
                camera.autoFocus(null);
            }
        }
    }

    @Override
    public float getManualFocusDistance() {
        // Always 0, since manual focus isn't available here.
        return 0f;
    }

    /**
     * The old Camera API has no manual focus.
     */
    @Override
    public void setManualFocusDistance(float distance) {
    }

    @Override
    public boolean isManualFocusAvailable() {
        return false;
    }

    @Override
    public void setTextureId(int textureId) {
        // The open camera's SurfaceTexture keeps the old texture. The new id is used for the next
        // SurfaceTexture and is passed to the native side at once if that side exists.
        this.textureId = textureId;
        if (cameraInterface != null) {
            cameraInterface.setTargetTextureId(textureId);
        }
    }

    @Override
    public String[] getCameraIds() {
        // The ids are the indexes 0 to getNumberOfCameras()-1 as strings, e.g. {"0", "1"} on a
        // device with two cameras.
        String[] ids = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(i);
        }
        return ids;
    }

    @Override
    public String[] getSupportedFocusModes() {
        // Empty while no camera is open, or when the camera lists no modes.
        if (camera == null) {
            return new String[0];
        }
        List<String> modes = camera.getParameters().getSupportedFocusModes();
        return modes == null ? new String[0] : modes.toArray(new String[0]);
    }
}
