/*
 * Static helpers that answer camera and display questions for the camera controllers. Camera
 * questions go through the camera2 CameraManager: getCameraId picks the first camera with the
 * wanted lens facing, and getPreviewSizes reads its SurfaceTexture output sizes, which
 * getCameraSize, hasDifferentSupportedRatios and getCameraMegaPixels build on. Camera access
 * errors end in null or a fallback value rather than an exception. The field-of-view helpers are
 * plain trigonometry on angles in degrees.
 */
package com.evvivo.common.camera.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;

import java.util.HashSet;
import java.util.Set;

/**
 * Camera and display facts the SDK needs.
 */
public final class CameraUtils {

    private CameraUtils() {}

    /**
     * Whether the camera's focus distance calibration is at least this level.
     */
    public static boolean isFeatureSupported(int feature, @NonNull CameraCharacteristics characteristics) {
        // The focus-distance calibration levels rise from uncalibrated to approximate to
        // calibrated, so the >= check asks for at least the given level; a camera that reports no
        // level counts as unsupported.
        Integer calibration = characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
        return calibration != null && calibration >= feature;
    }

    /**
     * The id of the first camera facing that way (DEFAULT is the back camera); null when none.
     */
    @Nullable
    public static String getCameraId(@NonNull CameraManager cameraManager, @NonNull CameraSettings.CameraPosition position) {
        // DEFAULT and BACK both map to LENS_FACING_BACK.
        int facing = position == CameraSettings.CameraPosition.FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Integer lensFacing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    return id;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            // An access error or runtime failure while listing gives null, the same as finding no
            // match.
            return null;
        }
        return null;
    }

    public static boolean isCameraLandscape(@NonNull Context context) {
        // Reads the current configuration, so the answer follows the device's orientation at the
        // moment of the call.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Whether the device's natural orientation (rotation 0) is landscape, as on most tablets.
     */
    public static boolean isDefaultOrientationLandscape(@NonNull Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Compares the display's current shape with its current rotation. A phone held upright at
        // rotation 0 is tall and not turned, giving false; a tablet at rotation 0 is wide and not
        // turned, giving true; the phone turned to ROTATION_90 is wide and turned, still giving
        // false.
        boolean wide = metrics.widthPixels > metrics.heightPixels;
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        return wide != turned;
    }

    @NonNull
    public static CameraSize getCameraPreviewSize(@NonNull Context context, @NonNull CameraSettings.CameraResolution resolution, @NonNull CameraSettings.CameraPosition position, boolean tryOpenCameraChip) {
        return getCameraSize(context, resolution, position, tryOpenCameraChip);
    }

    /**
     * The camera's preview size closest to the resolution asked for; that resolution itself when
     * the camera is not asked or can't tell.
     */
    @NonNull
    public static CameraSize getCameraSize(@NonNull Context context, @NonNull CameraSettings.CameraResolution resolution, @NonNull CameraSettings.CameraPosition position, boolean tryOpenCameraChip) {
        CameraSize wanted = new CameraSize(resolution.getWidth(), resolution.getHeight());
        // Without opening the camera, the resolution's own width and height come back, e.g.
        // 640x480 for SD_640x480.
        if (!tryOpenCameraChip) {
            return wanted;
        }
        Size[] sizes = getPreviewSizes(context, position);
        // No camera service, no matching camera, no size map or an access error all end here with
        // the requested size.
        if (sizes == null || sizes.length == 0) {
            return wanted;
        }
        // Keeps the first size with the smallest distance; a later size must be strictly closer to
        // replace it.
        Size best = sizes[0];
        for (Size size : sizes) {
            if (distance(size, wanted) < distance(best, wanted)) {
                best = size;
            }
        }
        return new CameraSize(best.getWidth(), best.getHeight());
    }

    private static long distance(Size size, CameraSize wanted) {
        // Area difference plus width difference, with the products taken in long so large sizes
        // can't overflow int. For a wanted 1280x720 (area 921600), 1280x960 scores 307200 + 0 and
        // 1920x1080 scores 1152000 + 640, so 1280x960 wins.
        return Math.abs((long) size.getWidth() * size.getHeight() - (long) wanted.getWidth() * wanted.getHeight())
                + Math.abs(size.getWidth() - wanted.getWidth());
    }

    @Nullable
    private static Size[] getPreviewSizes(@NonNull Context context, @NonNull CameraSettings.CameraPosition position) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return null;
        }
        String id = getCameraId(cameraManager, position);
        if (id == null) {
            return null;
        }
        try {
            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The sizes offered for SurfaceTexture output, the kind of target the preview is drawn
            // into; null when the camera has no map.
            return map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        } catch (CameraAccessException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The angle in degrees that a sensor of this size sees through a lens of this focal length.
     */
    public static float calculateFieldOfView(float sensorSize, float focalLength) {
        // Both lengths must be in the same unit: a 6.4 sensor with a 4.0 focal length gives 2 *
        // atan(0.8), about 77.3 degrees.
        return (float) Math.toDegrees(2 * Math.atan(sensorSize / (2 * focalLength)));
    }

    /**
     * The fields of view of the preview: the sensor image cropped to the preview's aspect ratio,
     * then narrowed by the zoom (100 for none).
     */
    @NonNull
    public static float[] adjustFieldOfView(float horizontalFov, float verticalFov, float zoomPercent, @NonNull CameraSize previewSize, @NonNull CameraSize imageSize) {
        double previewRatio = (double) previewSize.getWidth() / previewSize.getHeight();
        double imageRatio = (double) imageSize.getWidth() / imageSize.getHeight();
        double h = Math.toRadians(horizontalFov);
        double v = Math.toRadians(verticalFov);
        // A preview wider than the image keeps the horizontal angle and derives the vertical one
        // from it through the preview ratio; otherwise the vertical angle is kept and the
        // horizontal one derived. Example: a 16:9 preview (1.778) from a 4:3 image (1.333) keeps h
        // and gives v = 2 * atan(tan(h/2) / 1.778).
        if (previewRatio > imageRatio) {
            v = 2 * Math.atan(Math.tan(h / 2) / previewRatio);
        } else {
            h = 2 * Math.atan(Math.tan(v / 2) * previewRatio);
        }
        // Zoom narrows each angle by dividing the tangent of its half-angle: zoomPercent 200 gives
        // factor 2, and anything under 100 counts as no zoom. The result holds the horizontal
        // angle, then the vertical one, in degrees.
        double zoom = Math.max(1.0, zoomPercent / 100.0);
        h = 2 * Math.atan(Math.tan(h / 2) / zoom);
        v = 2 * Math.atan(Math.tan(v / 2) / zoom);
        return new float[]{(float) Math.toDegrees(h), (float) Math.toDegrees(v)};
    }

    /**
     * Whether the back camera's preview sizes come in more than one aspect ratio.
     */
    public static boolean hasDifferentSupportedRatios(@NonNull Context context) {
        Size[] sizes = getPreviewSizes(context, CameraSettings.CameraPosition.BACK);
        // No camera data gives false.
        if (sizes == null) {
            return false;
        }
        Set<Long> ratios = new HashSet<>();
        for (Size size : sizes) {
            // Ratios are rounded to thousandths so that equal ratios from different sizes merge:
            // 1920x1080 and 1280x720 both give 1778 and 640x480 gives 1333, so that list has two
            // ratios and yields true.
            ratios.add(Math.round(1000.0 * size.getWidth() / size.getHeight()));
        }
        return ratios.size() > 1;
    }

    public static float getCameraMegaPixels(@NonNull Context context, @NonNull CameraSettings.CameraResolution resolution) {
        CameraSize size = getCameraSize(context, resolution, CameraSettings.CameraPosition.BACK, true);
        // Uses the back camera's closest preview size, or the resolution itself when the camera
        // can't be read; 1920x1080 gives 2.0736.
        return size.getWidth() * (float) size.getHeight() / 1000000f;
    }
}
