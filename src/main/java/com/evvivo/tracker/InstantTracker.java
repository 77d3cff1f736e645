package com.evvivo.tracker;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.common.annotations.internal.SdkPublicApi;
import com.evvivo.common.util.Vector2;
import com.evvivo.common.util.Vector3;

/**
 * Interface to start and handle the instant tracking tracker.
 */
@SdkPublicApi
public interface InstantTracker {

    /**
     * Returns true as soon as the InstantTracker can start tracking, otherwise it returns false.
     *
     * @return whether tracking can be started
     */
    @SdkPublicApi
    boolean canStartTracking();

    /**
     * Method to retrieve the point cloud coordinates that correspond to a screen coordinate.
     *
     * @param screenCoordinateToHitTest screen point to check for an intersection between the ray from the screen point through the point cloud
     * @param callback                  {@link ScenePickingCallback ScenePickingCallback} object that is called when the request to convert a screen coordinate to a point cloud coordinate has been completed
     */
    @SdkPublicApi
    void convertScreenCoordinateToPointCloudCoordinate(@Nullable Vector2<Float> screenCoordinateToHitTest, @Nullable ScenePickingCallback callback);

    /**
     * Method to retrieve the point cloud coordinates that correspond to a screen coordinate.
     *
     * @param screenCoordinateToHitTest screen point to check for an intersection between the ray from the screen point through the point cloud
     * @param callback                  {@link ScenePickingCallback ScenePickingCallback} object that is called when the request to convert a screen coordinate to a point cloud coordinate has been completed
     * @param callbackHandler           {@link android.os.Handler Handler} on whose thread the callback is invoked
     */
    @SdkPublicApi
    void convertScreenCoordinateToPointCloudCoordinate(@Nullable Vector2<Float> screenCoordinateToHitTest, @Nullable ScenePickingCallback callback, @Nullable Handler callbackHandler);

    /**
     * Method to retrieve the current point cloud of a certain scene.
     *
     * @param pointCloudCallback returns an array containing the point cloud coordinates
     */
    @SdkPublicApi
    void requestCurrentPointCloud(@Nullable PointCloudCallback pointCloudCallback);

    /**
     * Method to retrieve the current point cloud of a certain scene.
     *
     * @param pointCloudCallback returns an array containing the point cloud coordinates
     * @param callbackHandler    {@link android.os.Handler Handler} on whose thread the callback is invoked
     */
    @SdkPublicApi
    void requestCurrentPointCloud(@Nullable PointCloudCallback pointCloudCallback, @Nullable Handler callbackHandler);

    /**
     * Method to retrieve the native point cloud of a certain scene. If you just want to use the
     * coordinates within the Java layer of your app, use {@link #requestCurrentPointCloud(PointCloudCallback)}.
     *
     * @param pointCloudNativeCallback returns a pointer to an array and the array length.
     */
    @SdkPublicApi
    void requestCurrentPointCloudNativePointer(@Nullable PointCloudNativeCallback pointCloudNativeCallback);

    /**
     * Method to retrieve the native point cloud of a certain scene. If you just want to use the
     * coordinates within the Java layer of your app, use {@link #requestCurrentPointCloud(PointCloudCallback, Handler)}.
     *
     * @param pointCloudNativeCallback returns a pointer to an array and the array length.
     * @param callbackHandler          {@link android.os.Handler Handler} on whose thread the callback is invoked
     */
    @SdkPublicApi
    void requestCurrentPointCloudNativePointer(@Nullable PointCloudNativeCallback pointCloudNativeCallback, @Nullable Handler callbackHandler);

    /**
     * Sets the height of the device's lens from the ground.
     *
     * @param deviceHeight new device height
     */
    @SdkPublicApi
    void setDeviceHeightAboveGround(float deviceHeight);

    /**
     * Sets the instant tracking state.
     *
     * @param instantTrackingState desired tracking state
     */
    @SdkPublicApi
    void setState(InstantTrackingState instantTrackingState);

    /**
     * Sets the tracking plane orientation (angle).
     *
     * @param trackingPlaneOrientation new tracking plane orientation (angle)
     */
    @SdkPublicApi
    void setTrackingPlaneOrientation(float trackingPlaneOrientation);

    /**
     * Nested interfaces of an interface are implicitly public and static. The address arrives as a
     * long raw native pointer: Java code cannot read through it and must hand it to native code
     * together with the count.
     */
    @InternalAnnotation
    @SdkPublicApi
    interface PointCloudNativeCallback {
        /**
         * Called when the array of the point cloud has been generated.
         *
         * @param pointCloudAddr  memory address of the array
         * @param pointCloudCount number of elements in the array
         */
        @SdkPublicApi
        @InternalAnnotation
        void onCompletion(long pointCloudAddr, long pointCloudCount);
    }

    /**
     * This is the Java-side alternative to the native pointer callback. Points arrive as an array
     * of Vector3 with boxed Float components.
     */
    @InternalAnnotation
    @SdkPublicApi
    interface PointCloudCallback {
        /**
         * Called when a point cloud array has been calculated.
         *
         * @param pointCloud array containing the points of the current point cloud
         */
        @InternalAnnotation
        @SdkPublicApi
        void onCompletion(@NonNull Vector3<Float>[] pointCloud);
    }

    /**
     * The coordinate is declared non-null even when success is false, so check success before
     * using it.
     */
    @InternalAnnotation
    @SdkPublicApi
    interface ScenePickingCallback {
        /**
         * Called when a point cloud coordinate has been calculated.
         *
         * @param success              whether a point cloud coordinate could be retrieved at the requested position
         * @param pointCloudCoordinate the point cloud coordinate at the requested screen position
         */
        @SdkPublicApi
        void onCompletion(boolean success, @NonNull Vector3<Float> pointCloudCoordinate);
    }

}
