/*
 * Drives one camera through the Camera2 API and feeds its YUV frames to a native camera interface.
 * initNative must run first to create that interface. startCamera then opens the device on a
 * dedicated handler thread, and the resulting callbacks create an ImageReader, a capture session
 * and a repeating record request built from the stored focus mode, manual focus distance, zoom and
 * flash. Each frame the reader delivers is passed plane by plane to the interface and then closed.
 * The setters edit the live request builder and resend it, so they only take effect while a
 * session exists, and stopCamera tears everything down before ending the thread.
 */
package com.evvivo.common.camera.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.debug.internal.DebugConfig;
import com.evvivo.common.orientation.internal.OrientationListener;
import com.evvivo.common.startup.StartupConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera callbacks run on the handler thread created by startCamera, while the public methods run
 * on whatever thread calls them, and both sides read and write the fields below.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Controller implements CameraController, CameraSettingsControl, OrientationListener {

    @NonNull
    private final String logTag = Camera2Controller.class.getSimpleName();

    /**
     * Created by startCamera and cleared by stopCamera. Every device, session and image callback
     * and every repeating request is delivered on its looper, and both fields stay null while
     * stopped.
     */
    @Nullable
    private HandlerThread backgroundThread;
    @Nullable
    private Handler backgroundHandler;

    /**
     * Created by initNative. startCamera refuses to run while it is null, and the image listener
     * stops the camera if it is missing.
     */
    @Nullable
    private AndroidCameraInterface cameraInterface;

    @Nullable
    private final CameraManager cameraManager;
    /**
     * Assigned in onOpened only after the session request is issued, so onConfigured finds null
     * here if opening failed or stopCamera ran in between.
     */
    @Nullable
    private CameraDevice cameraDevice;
    /**
     * Set by startCamera right after openCamera. Zoom, manual focus, field of view and the
     * capability queries read it and fall back to defaults while it is null.
     */
    @Nullable
    private CameraCharacteristics cameraCharacteristics;
    @Nullable
    private CameraCaptureSession captureSession;
    /**
     * Null until the first session is configured, then built from the stored settings. Setters
     * edit it in place and resend it through applyRequestBuilder.
     */
    @Nullable
    private CaptureRequest.Builder requestBuilder;
    @Nullable
    private ImageReader imageReader;

    @NonNull
    private final CameraCallback callback;

    private final boolean landscape;
    @NonNull
    private final CameraSize previewSize;
    @NonNull
    private CameraSettings.CameraPosition cameraPosition;
    @NonNull
    private CameraSettings.CameraFocusMode focusMode;
    /**
     * Normalized distance in 0..1, where 0 maps to the lens's minimum focus distance and 1 to zero
     * diopters. It is clamped into range when applied.
     */
    private float manualFocusDistance;
    /**
     * Zoom on a linear 0..maxZoom scale used by the crop math: 0 keeps the full sensor area and
     * maxZoom crops each side to 1/maxZoom of the sensor.
     */
    private float zoomLevel;

    private boolean flashEnabled;

    /**
     * Kept so it can be handed to the interface in initNative and sent again each time a session
     * is configured.
     */
    private int textureId;

    /**
     * STARTED from just before openCamera until stopCamera. onOpened checks it so that a device
     * finishing its open after a stop is closed.
     */
    @NonNull
    private CaptureState state = CaptureState.STOPPED;

    @NonNull
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull final CameraDevice cameraDevice) {
            // stopCamera may run while the open is pending, so the late device is closed here
            // instead of being used.
            if (state == CaptureState.STOPPED) {
                DebugConfig.error(logTag, "onOpened: Camera was already stopped.");
                cameraDevice.close();
                return;
            }
            // Two buffers let the camera fill one while the listener reads the other, and
            // acquireLatestImage in the listener keeps the queue from blocking.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2 /* maxImages */);
            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

            try {
                // The session's only output is the reader's surface, so every frame passes through
                // imageAvailableListener.
                cameraDevice.createCaptureSession(Collections.singletonList(imageReader.getSurface()), sessionStateCallback, backgroundHandler);
                // Stored only after createCaptureSession succeeds. On failure the local device is
                // closed directly, because the field was never set and stopCamera would not close
                // it.
                Camera2Controller.this.cameraDevice = cameraDevice;
            } catch (final CameraAccessException e) {
                DebugConfig.error(logTag, "onOpened: Could not create a capture session.", e);
                cameraDevice.close();
                stopWithError();
            }
        }

        @Override
        public void onDisconnected(@NonNull final CameraDevice cameraDevice) {
            DebugConfig.error(logTag, "onDisconnected: Camera disconnected.");
            stopWithError();
        }

        @Override
        public void onError(@NonNull final CameraDevice cameraDevice, final int errorCode) {
            // Unknown codes leave the message empty. The device is closed and the camera stopped
            // before the error is reported.
            String message = "";
            if (errorCode == ERROR_CAMERA_DEVICE) {
                message = "ERROR_CAMERA_DEVICE received, indicating that the camera device has encountered a fatal error.";
            } else if (errorCode == ERROR_CAMERA_DISABLED) {
                message = "ERROR_CAMERA_DISABLED received, indicating that the camera device could not be opened due to a device policy.";
            } else if (errorCode == ERROR_CAMERA_IN_USE) {
                message = "ERROR_CAMERA_IN_USE received, indicating that the camera device is in use already.";
            } else if (errorCode == ERROR_CAMERA_SERVICE) {
                message = "ERROR_CAMERA_SERVICE received, indicating that the camera service has encountered a fatal error.";
            } else if (errorCode == ERROR_MAX_CAMERAS_IN_USE) {
                message = "ERROR_MAX_CAMERAS_IN_USE received, indicating that the camera device could not be opened because there are too many other open camera devices.";
            }
            DebugConfig.error(logTag, "Callback function onError called." + message);

            cameraDevice.close();
            stopWithError();
        }
    };

    @NonNull
    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull final CameraCaptureSession captureSession) {
            // Stored before the null check so that stopWithError, through stopCamera, also closes
            // this session.
            Camera2Controller.this.captureSession = captureSession;

            if (cameraDevice == null || imageReader == null) {
                DebugConfig.error(logTag, "onConfigured: Camera was already stopped.");
                stopWithError();
                return;
            }

            try {
                // TEMPLATE_RECORD gives a request suited to a stable frame rate, and the reader
                // surface is its only target.
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                requestBuilder.addTarget(imageReader.getSurface());
                // Same mapping as setFocusMode: CONTINUOUS uses continuous video AF with an idle
                // trigger, ONCE starts a single auto focus scan, and OFF disables AF. Any other
                // mode keeps the template's AF settings.
                if (focusMode == CameraSettings.CameraFocusMode.CONTINUOUS) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                } else if (focusMode == CameraSettings.CameraFocusMode.ONCE) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                } else if (focusMode == CameraSettings.CameraFocusMode.OFF) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                }

                // Clamps into 0..1 and keeps the clamped value; for example, -0.2 becomes 0 and
                // 1.5 becomes 1.
                manualFocusDistance = manualFocusDistance >= 0f && manualFocusDistance <= 1f ? manualFocusDistance :
                        manualFocusDistance < 0f ? 0f : 1f;

                if (cameraCharacteristics != null) {
                    //set manual focus
                    if (CameraUtils.isFeatureSupported(CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE, cameraCharacteristics)) {
                        final Float minDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                        final float manualFocusDistanceAbsolute = (minDistance != null ? minDistance : 0f) * (1f - manualFocusDistance);
                        requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, manualFocusDistanceAbsolute);
                    }

                    /**
                     * set camera zoom - uses CaptureRequest.SCALER_CROP_REGION
                     * and sets a range based on the absolute active array size
                     */
                    float maxZoom = getMaxZoom();
                    if (zoomLevel > maxZoom) {
                        zoomLevel = maxZoom; //set to maxZoom if lower than zoomLevel
                    }
                    final Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    if (null != sensorRect) {
                        // The session-start crop is setZoom's: each edge moves by half the
                        // zoomable margin times zoomLevel / maxZoom. Example: width 4000, maxZoom 4
                        // gives minW 1000 and difW 3000. zoomLevel 4 gives cropW 1500 and a rect of
                        // 1500..2500, as setZoom(4) does.
                        int minW = (int) (sensorRect.width() / maxZoom);
                        int minH = (int) (sensorRect.height() / maxZoom);
                        int difW = sensorRect.width() - minW;
                        int difH = sensorRect.height() - minH;
                        int cropW = (int) (difW / 2f / maxZoom * zoomLevel);
                        int cropH = (int) (difH / 2f / maxZoom * zoomLevel);
                        // Rounds each margin down to a multiple of 4, so 375 becomes 372. At zoom
                        // 1 with width 4000 and maxZoom 4 this gives 372..3628, while setZoom(1)
                        // gives 375..3625.
                        cropW -= cropW & 3;
                        cropH -= cropH & 3;
                        Rect zoom = new Rect(cropW, cropH, sensorRect.width() - cropW, sensorRect.height() - cropH);
                        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
                    }
                }

                // Torch mode keeps the flash lit on every frame rather than firing it once.
                if (flashEnabled) {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }

                // Sends the stored texture id to the interface again for the new session.
                setTextureId(textureId);

                // Starts the stream. If sending fails, sendRepeatingRequest stops the camera and
                // reports the error.
                sendRepeatingRequest(requestBuilder.build());

                callback.onCameraStarted();
            } catch (final CameraAccessException e) {
                DebugConfig.error(logTag, "onConfigured: Could not create a capture request.", e);
                stopWithError();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull final CameraCaptureSession captureSession) {
            DebugConfig.error(logTag, "onConfigureFailed: could not configure CameraCaptureSession");
            stopWithError();
        }
    };

    @NonNull
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(final ImageReader imageReader) {
            // Without the native interface there is nowhere to deliver frames, so the camera is
            // stopped instead.
            if (cameraInterface == null) {
                DebugConfig.error(logTag, "onImageAvailable: AndroidCameraInterface is not initialized.");
                stopWithError();
                return;
            }

            // Returns the newest queued frame and discards older ones. The result is null when
            // nothing is queued, and the callback then simply returns.
            final Image image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }

            final Image.Plane[] planes = image.getPlanes();
            if (planes == null) {
                return;
            }
            // Get the YUV data
            final int pixelStride = planes[1].getPixelStride();
            // Plane 0 is Y, and planes 1 and 2 are U and V. YUV_420_888 gives U and V the same row
            // and pixel stride, so U's values describe both. The plane buffers belong to the image
            // and are only valid until it is closed.
            final int uRowStride = planes[1].getRowStride();
            final int yRowStride = planes[0].getRowStride();

            // Update the buffer planes
            cameraInterface.updateYUV(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), yRowStride, uRowStride,
                    pixelStride);

            // Close the image once it's used, otherwise the Camera2 API will stop camera frames
            image.close();
        }
    };

    /**
     * Creates a new Camera2 instance which is not started yet.
     *
     * @param context       the Context
     * @param configuration the {@link StartupConfiguration}
     * @param callback      {@link CameraCallback}
     */
    Camera2Controller(@NonNull final Context context, @NonNull final StartupConfiguration configuration, @NonNull final CameraCallback callback, final int textureId) {
        // Only reads the configuration and system services; no camera is opened until initNative
        // and startCamera have run. The preview size is fixed here for the controller's lifetime
        // and sizes the ImageReader on every start.
        this.callback = callback;
        this.textureId = textureId;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.landscape = CameraUtils.isCameraLandscape(context);
        this.previewSize = CameraUtils.getCameraPreviewSize(context, configuration.getCameraResolution(), configuration.getCameraPosition(), true);
        this.cameraPosition = configuration.getCameraPosition();
        this.focusMode = configuration.getCameraFocusMode();
        this.manualFocusDistance = configuration.getCameraManualFocusDistance();
    }

    // ******************************** INITIALIZATION ********************************

    @Override
    public long initNative(long evvivoSdkInstance) {
        // Seeds the new interface with the texture id, preview size and orientation known from
        // construction. The returned pointer is the caller's handle to the native side.
        cameraInterface = new AndroidCameraInterface(evvivoSdkInstance);
        cameraInterface.setTargetTextureId(textureId);
        cameraInterface.updatePreviewSize(previewSize.getWidth(), previewSize.getHeight());
        cameraInterface.setCameraLandscape(landscape);

        return cameraInterface.getNativePtr();
    }

    // ******************************** SET ********************************

    @Override
    public void setZoom(float zoom) {
        // Before a session has been configured the call is ignored, and zoomLevel keeps its old
        // value.
        if (null == cameraCharacteristics || requestBuilder == null) {
            return;
        }

        float maxZoom = getMaxZoom();
        if (zoom > maxZoom) {
            zoom = maxZoom;
        }

        final Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (null == sensorRect) {
            return;
        }

        int activeWidth = sensorRect.width();
        int activeHeight = sensorRect.height();
        int minW = (int) (activeWidth / maxZoom);
        int minH = (int) (activeHeight / maxZoom);
        int difW = minW - activeWidth;
        int difH = minH - activeHeight;

        // The crop half-size shrinks linearly from half the sensor at zoom 0 to half of 1/maxZoom
        // at maxZoom. Example: width 4000 and maxZoom 4 give minW 1000 and difW -3000. Zoom 2 then
        // gives cropW (4000 - 1500) * 0.5 = 1250 and a rect of 750..3250 around center 2000.
        int cropW = (int) ((activeWidth + (difW / maxZoom * zoom)) * 0.5f);
        int cropH = (int) ((activeHeight + (difH / maxZoom * zoom)) * 0.5f);
        int centerX = activeWidth / 2;
        int centerY = activeHeight / 2;

        Rect zoomRect = new Rect(centerX - cropW, centerY - cropH, centerX + cropW, centerY + cropH);

        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);

        // Stored only after the rect is set, so getZoom reports the clamped value that was
        // actually applied.
        zoomLevel = zoom;
        applyRequestBuilder();
    }

    @Override
    public void onIntEvent(int intExtra) {
        // Orientation events are ignored by this camera implementation.
    }

    @Override
    public void setFocusMode(@NonNull CameraSettings.CameraFocusMode focusMode) {
        // Before a session exists the request is dropped and the mode is not stored, so the value
        // does not carry into the next start.
        if (requestBuilder == null || focusMode == this.focusMode) {
            return;
        }
        if (focusMode == CameraSettings.CameraFocusMode.CONTINUOUS) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } else if (focusMode == CameraSettings.CameraFocusMode.ONCE) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        } else if (focusMode == CameraSettings.CameraFocusMode.OFF) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        } else {
            // Unrecognized modes return before the field changes.
            return;
        }
        this.focusMode = focusMode;
        applyRequestBuilder();
    }

    @Override
    public void setCameraPosition(@NonNull CameraSettings.CameraPosition cameraPosition) {
        // The change is stored in any state. A running camera restarts on the new lens, and a
        // stopped one uses it at the next startCamera.
        if (this.cameraPosition != cameraPosition) {
            this.cameraPosition = cameraPosition;
            if (this.state == CaptureState.STARTED) {
                // stopCamera ends the handler thread and startCamera creates a new one, so the
                // callback sees onCameraStopped before the restart.
                stopCamera();
                startCamera();
            }
        }
    }

    @Override
    public void setFlashEnabled(boolean flashEnabled) {
        // Without a request builder the call does nothing, not even storing the flag, so a value
        // set before the first session is dropped.
        if (requestBuilder != null) {
            this.flashEnabled = flashEnabled;

            if (flashEnabled) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            applyRequestBuilder();
        }
    }

    // ******************************** START + STOP ********************************

    @Override
    @SuppressLint("MissingPermission")
    public boolean startCamera() {
        // These early failures report the error directly, because nothing has been started yet
        // that would need stopping.
        if (cameraManager == null) {
            DebugConfig.error(logTag, "startCamera: Could not get CameraManager.");
            callback.onCameraError();
            return false;
        }
        if (cameraInterface == null) {
            DebugConfig.error(logTag, "startCamera: CameraService was not initialized yet.");
            callback.onCameraError();
            return false;
        }

        // Reuses the thread if one is already running. Its handler receives every callback
        // registered below.
        startBackgroundThread();

        if (backgroundHandler == null) {
            DebugConfig.error(logTag, "startCamera: Background handler is undefined.");
            stopWithError();
            return false;
        }

        try {
            String cameraId;
            // getCameraId maps the stored position to a device id. A null result means there is no
            // matching camera and leads to the error path below.
            if (null != (cameraId = CameraUtils.getCameraId(cameraManager, cameraPosition))) {

                // Get LENS_FACING from camera where type is CAMERA_FACING_BACK or CAMERA_FACING_FRONT
                if (null != cameraInterface) {
                    final int lensFacing = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                    // Back is reported as true and front as false, and any other facing is treated
                    // as back.
                    if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraInterface.setCameraPosition(true);
                    } else if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        cameraInterface.setCameraPosition(false);
                    } else {
                        Log.e(logTag, "Unknown camera position: " + lensFacing);
                        cameraInterface.setCameraPosition(true);
                    }
                }

                // Set before openCamera so that the asynchronous onOpened sees STARTED and
                // proceeds.
                state = CaptureState.STARTED;

                // Opening completes later on the handler thread. The characteristics read next are
                // available at once, and onConfigured uses them when it builds the session
                // request.
                cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
                cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                // Only the horizontal field of view is sent to the interface.
                final float[] fieldOfViews = calculateFieldOfView();
                // Store the camera fields of view
                cameraInterface.updateCameraFieldOfView(fieldOfViews[0]);
                DebugConfig.info(logTag, "updateCameraFieldOfView " + fieldOfViews[0]);

                // Update whether the camera is front facing or not
                final Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                final boolean isFrontFacing = null != facing && facing == CameraCharacteristics.LENS_FACING_FRONT;
                cameraInterface.setCameraMirrored(isFrontFacing);

                // Update the sensor positioning from the sensor orientation
                final Integer sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // The first flag is set only for a back camera at 270 degrees and the second only
                // for a front camera at 90 degrees. A missing orientation clears both.
                cameraInterface.setSensorPositioning(!isFrontFacing && sensorOrientation != null && sensorOrientation == 270,
                        isFrontFacing && sensorOrientation != null && sensorOrientation == 90);
                // true means the open was requested. The device's success or failure arrives later
                // through onCameraStarted or onCameraError.
                return true;
            }
            DebugConfig.error(logTag, "startCamera: Could not find Camera for position " + cameraPosition.name());
            stopWithError();
        } catch (final CameraAccessException e) {
            DebugConfig.error(logTag, "startCamera: Could not access the camera.", e);
            stopWithError();
        }
        return false;
    }

    @Override
    public void stopCamera() {
        // Marked STOPPED first so that an open still in flight is closed in onOpened.
        state = CaptureState.STOPPED;
        if (null != cameraInterface) {
            cameraInterface.stopCamera();
        }

        if (null != captureSession) {
            try {
                // stopRepeating can throw if the session is already closed or the device is gone.
                // The error is logged and teardown continues.
                captureSession.stopRepeating();
            } catch (final IllegalStateException | CameraAccessException e) {
                DebugConfig.error(logTag, "stopCamera:", e);
            }
            captureSession.close();
            captureSession = null;
        }

        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (null != imageReader) {
            try {
                imageReader.close();
            } catch (IllegalStateException e) {
                DebugConfig.error(logTag, "stopCamera:", e);
            }
            imageReader = null;
        }

        // The callback is notified before the handler thread ends. After this, backgroundHandler
        // is null until the next start.
        callback.onCameraStopped();
        stopBackgroundThread();
    }

    // ******************************** MANUAL FOCUS ********************************

    @Override
    public void setManualFocusDistance(float distance) {
        // Compares the raw argument before clamping, so calling with 1.5 while 1 is stored still
        // runs and applies 1 again.
        if (manualFocusDistance == distance) {
            return;
        }

        distance = distance >= 0 && distance <= 1 ? distance : distance < 0 ? 0 : 1;

        if (cameraCharacteristics != null) {
            if (CameraUtils.isFeatureSupported(CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE, cameraCharacteristics)) {
                if (requestBuilder != null) {
                    // The stored distance changes only when the lens supports it and a session
                    // exists. Otherwise the call only logs, or does nothing when the builder is
                    // missing.
                    manualFocusDistance = distance;
                    final Float minDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    final float manualFocusDistanceAbsolute = (minDistance != null ? minDistance : 0f) * (1f - distance);
                    requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, manualFocusDistanceAbsolute);
                    applyRequestBuilder();
                }
            } else {
                DebugConfig.warning(logTag, "setManualFocusDistance: This camera does not support manual focus setting.");
            }
        } else {
            DebugConfig.error(logTag, "setManualFocusDistance: The camera is not initialized yet.");
        }
    }

    @Override
    public void setTextureId(int textureId) {
        // Without the native interface the id is not stored, so a value set before initNative has
        // no effect.
        if (cameraInterface != null) {
            this.textureId = textureId;
            cameraInterface.setTargetTextureId(textureId);
        }
    }

    // ******************************** DESTROY ********************************

    @Override
    public void destroy() {
        // Releases only the native side. It does not stop the camera or end the handler thread.
        if (cameraInterface != null) {
            cameraInterface.destroyNative();
        }
    }

    // ******************************** IS / ARE ********************************

    @Override
    public boolean isFlashOn() {
        // Reads the mode from the request builder rather than the flashEnabled field, so it
        // reports false before the first session.
        if (requestBuilder != null) {
            final Integer flashMode = requestBuilder.get(CaptureRequest.FLASH_MODE);
            if (flashMode != null && flashMode == CaptureRequest.FLASH_MODE_TORCH) {
                return true;
            }
        }
        return false;
    }

    // ******************************** GET ********************************

    @Override
    public float getZoom() {
        // Returns the value last applied by setZoom or clamped during session setup, not a value
        // read back from the camera.
        return zoomLevel;
    }

    @NonNull
    @Override
    public String[] getCameraIds() {
        // Produces one entry per camera with a front or back lens, named by position, so two back
        // cameras give BACK twice. Other facings are skipped, and an access error returns the
        // entries gathered so far.
        final List<String> cameraIds = new ArrayList<>(2);

        try {
            if (cameraManager != null) {
                for (final String camdId : cameraManager.getCameraIdList()) {
                    final Integer lensFacing = cameraManager.getCameraCharacteristics(camdId).get(CameraCharacteristics.LENS_FACING);
                    if (null != lensFacing) {
                        if (CameraCharacteristics.LENS_FACING_BACK == lensFacing) {
                            cameraIds.add(CameraSettings.CameraPosition.BACK.name());
                        } else if (CameraCharacteristics.LENS_FACING_FRONT == lensFacing) {
                            cameraIds.add(CameraSettings.CameraPosition.FRONT.name());
                        }
                    }
                }
            }
        } catch (final CameraAccessException e) {
            e.printStackTrace();
        }

        return cameraIds.toArray(new String[cameraIds.size()]);
    }

    @NonNull
    @Override
    public CameraSettings.CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    @Override
    public boolean isManualFocusAvailable() {
        // Manual focus counts as available only when the lens reports approximate focus
        // calibration, as checked by CameraUtils.
        if (cameraCharacteristics != null) {
            return CameraUtils.isFeatureSupported(
                    CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE, cameraCharacteristics);
        }

        DebugConfig.error(logTag, "isManualFocusAvailable: The camera is not initialized yet.");

        return false;
    }

    @Override
    public float getManualFocusDistance() {
        return manualFocusDistance;
    }

    @Override
    public float getMaxZoom() {
        // 1.0 is used until characteristics are known, or when the camera reports no digital zoom
        // maximum. With 1.0 the crop math keeps the full sensor.
        float maxZoom = 1.0f;
        if (null != cameraCharacteristics) {
            final Float maxDigitalZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (maxDigitalZoom != null) {
                maxZoom = maxDigitalZoom;
            }
        }
        return maxZoom;
    }

    @NonNull
    @Override
    public CameraSettings.CameraFocusMode getFocusMode() {
        return focusMode;
    }

    @NonNull
    @Override
    public String[] getSupportedFocusModes() {
        // Translates the camera's AF modes into CameraFocusMode names and skips modes with no
        // counterpart. The list is empty before characteristics are known.
        List<String> values = new ArrayList<>(2);
        if (null != cameraCharacteristics) {
            final int[] availableFocusModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (null != availableFocusModes) {
                for (final int focusMode : availableFocusModes) {
                    CameraSettings.CameraFocusMode avFocusMode;
                    if (CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO == focusMode) {
                        avFocusMode = CameraSettings.CameraFocusMode.CONTINUOUS;
                    } else if (CameraMetadata.CONTROL_AF_MODE_AUTO == focusMode) {
                        avFocusMode = CameraSettings.CameraFocusMode.ONCE;
                    } else if (CameraMetadata.CONTROL_AF_MODE_OFF == focusMode) {
                        avFocusMode = CameraSettings.CameraFocusMode.OFF;
                    } else continue;

                    values.add(avFocusMode.name());
                }
            }
        }
        return values.toArray(new String[values.size()]);
    }

    // ******************************** UTILITY ********************************

    private void sendRepeatingRequest(@NonNull final CaptureRequest captureRequest) {
        // All three are required. After stopCamera, captureSession and cameraDevice are null, so
        // changes made while stopped remain only in the builder.
        if (null == cameraDevice || null == captureSession || null == backgroundHandler) {
            DebugConfig.error(logTag, "setRepeatingRequest: no camera or capture session");
            return;
        }
        try {
            captureSession.setRepeatingRequest(captureRequest, null, backgroundHandler);
        } catch (final CameraAccessException e) {
            DebugConfig.error(logTag, "onConfigured: Could not create a capture request.", e);
            stopWithError();
        }
    }

    /**
     * Rebuilds the request from the builder's current state, so each setter's change is sent
     * together with all earlier ones.
     */
    private void applyRequestBuilder() {
        if (null == requestBuilder) {
            DebugConfig.error(logTag, "setRepeatingRequest: no requestBuilder available");
            return;
        }
        sendRepeatingRequest(requestBuilder.build());
    }

    @NonNull
    private float[] calculateFieldOfView() {
        /**
         * Default FOV values:
         * 54f horizontal, 42f vertical
         */
        final float[] fov = {54f, 42f};
        if (null == cameraCharacteristics) {
            DebugConfig.error(logTag, "calculateFieldOfView: characteristics not set -> fov = 54.0,42.0");
            return fov;
        }
        // Get the physical size of the sensor by camera id
        final SizeF physicalSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // Get the focalLength of the camera by camera id
        final float[] focalLength = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        // Both the sensor size and the focal lengths are required. If either is missing, the 54 by
        // 42 defaults are kept.
        if (null == physicalSize) {
            DebugConfig.error(logTag, "Could not get the physical size of the camera sensor -> fov = 54.0,42.0");
            return fov;
        }
        if (null == focalLength) {
            DebugConfig.error(logTag, "Could not get the available focal lengths -> fov = 54.0,42.0");
            return fov;
        }
        // Calculate the fov by the given sensor size and the first available focal length
        fov[0] = CameraUtils.calculateFieldOfView(physicalSize.getWidth(), focalLength[0]);
        fov[1] = CameraUtils.calculateFieldOfView(physicalSize.getHeight(), focalLength[0]);

        // Get the image size of the YUV_420_888 format
        final StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Unlike the missing sensor data above, a missing stream map throws. startCamera catches
        // only CameraAccessException, so this exception propagates to its caller.
        if (null == streamConfigurationMap) {
            throw new NullPointerException("StreamConfigurationMap is not available.");
        }

        final Size[] sizes = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888);
        // The first listed YUV size is taken as the output size, and the stored zoomLevel is
        // passed along multiplied by 100.
        final Size imageSize = sizes[0];

        // Return the calculated fields of view with the correct aspect ratio
        return CameraUtils.adjustFieldOfView(fov[0], fov[1], 100f * zoomLevel, previewSize, new CameraSize(imageSize.getWidth(), imageSize.getHeight()));
    }

    private void stopWithError() {
        // Stops before reporting, so the callback always sees onCameraStopped before
        // onCameraError.
        stopCamera();
        callback.onCameraError();
    }

    private void startBackgroundThread() {
        // Only one thread exists at a time. A second start without a stop keeps the running thread
        // and handler.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraThread");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        } else {
            DebugConfig.debug(logTag, "startBackgroundThread: background thread is already running");
        }
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely lets messages already queued run before the looper ends, and join then
            // waits for that to finish.
            backgroundThread.quitSafely();

            try {
                // A stop on the camera thread itself (an error callback) cannot wait for it.
                if (Thread.currentThread() != backgroundThread) {
                    backgroundThread.join();
                }
            } catch (final InterruptedException e) {
                DebugConfig.error(logTag, "stopBackgroundThread: interruption while safely stopping the thread", e);
            } finally {
                // Cleared even after an interruption, so the next start creates a fresh thread.
                backgroundThread = null;
                backgroundHandler = null;
            }
        } else {
            DebugConfig.debug(logTag, "stopBackgroundThread: trying to stop non-existing thread");
        }
    }

    private enum CaptureState {
        STARTED,
        STOPPED
    }
}
