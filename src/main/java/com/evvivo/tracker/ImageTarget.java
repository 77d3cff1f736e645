/*
 * Describes an immutable snapshot of one recognised image target. It holds a name, three matrices,
 * a distance and a position in the camera frame. All fields are final and set once in the
 * constructor, which is marked internal. The arrays and the vector are stored and returned as the
 * same objects, so their contents can still be changed through any reference to them.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.common.annotations.internal.SdkPublicApi;
import com.evvivo.common.util.Vector3;

/**
 * An image of a target collection as the native core sees it in the camera picture.
 */
@SdkPublicApi
public class ImageTarget {

    private final String name;
    private final float[] projectionMatrix;
    private final float[] viewMatrix;
    private final float[] modelViewProjectionMatrix;
    /**
     * An int; its unit is not stated in this class.
     */
    private final int distanceToTarget;
    private final Vector3<Float> targetPositionInCameraFrame;

    @InternalAnnotation
    public ImageTarget(String name, float[] projectionMatrix, float[] viewMatrix, float[] modelViewProjectionMatrix, int distanceToTarget, Vector3<Float> targetPositionInCameraFrame) {
        this.name = name;
        this.projectionMatrix = projectionMatrix;
        this.viewMatrix = viewMatrix;
        this.modelViewProjectionMatrix = modelViewProjectionMatrix;
        this.distanceToTarget = distanceToTarget;
        this.targetPositionInCameraFrame = targetPositionInCameraFrame;
    }

    public String getName() {
        return name;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public float[] getModelViewProjectionMatrix() {
        return modelViewProjectionMatrix;
    }

    public int getDistanceToTarget() {
        return distanceToTarget;
    }

    public Vector3<Float> getTargetPositionInCameraFrame() {
        return targetPositionInCameraFrame;
    }
}
