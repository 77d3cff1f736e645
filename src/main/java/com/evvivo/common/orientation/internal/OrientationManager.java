/*
 * Turns orientation sensor events into display rotation changes for the registered
 * CameraController2 instances. Each sensor event rereads the display's rotation from the
 * WindowManager, and only when it differs from the last one broadcast is it sent to every
 * registered camera through onIntEvent. A camera also gets the current rotation as soon as it
 * registers.
 */
package com.evvivo.common.orientation.internal;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.camera.internal.CameraController2;
import com.evvivo.common.rendering.internal.NativeRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the device's orientation and tells the registered cameras the display rotation each
 * time it changes.
 */
public class OrientationManager extends OrientationEventListener {

    @NonNull
    private final Context context;
    @NonNull
    private final List<CameraController2> cameras = new ArrayList<>();
    /**
     * -1 matches no Surface.ROTATION_* value, so the first known sensor reading always broadcasts.
     */
    private int displayRotation = -1;

    public OrientationManager(@NonNull Context context, int sensorRate) {
        super(context, sensorRate);
        this.context = context;
    }

    public void setRenderer(@Nullable NativeRenderer renderer) {
    }

    public void registerCamera(@NonNull CameraController2 camera) {
        cameras.add(camera);
        // The new camera hears the current rotation right away instead of waiting for the next
        // change; displayRotation is not updated here.
        camera.onIntEvent(getDisplayRotation());
    }

    public void unregisterCamera(@NonNull CameraController2 camera) {
        cameras.remove(camera);
    }

    private int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Reported when the device lies flat and no angle can be read; the rotation isn't
        // rechecked then.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        int rotation = getDisplayRotation();
        if (rotation != displayRotation) {
            displayRotation = rotation;
            // Iterates over a copy so that a camera can register or unregister from inside
            // onIntEvent without breaking the loop.
            for (CameraController2 camera : new ArrayList<>(cameras)) {
                camera.onIntEvent(rotation);
            }
        }
    }
}
