/*
 * Describes a mutable target of the deprecated trackers, with a name, three matrices, a distance
 * and a camera-frame position, each held behind a getter and a setter. Setters store the
 * references they are given without copying, and getters return those same objects. A change made
 * through the caller's array or vector is therefore visible through this object.
 */
package com.evvivo.common.tracking;

import com.evvivo.common.annotations.internal.SdkPublicApi;
import com.evvivo.common.util.Vector3;

/**
 * A target tracked by a deprecated tracker.
 */
@SdkPublicApi
public class RecognizedTarget {

    /**
     * Each reference field stays null, and the distance stays 0, until its setter is called.
     */
    private String name;
    private float[] projectionMatrix;
    private float[] viewMatrix;
    private float[] modelViewProjectionMatrix;
    private int distanceToTarget;
    private Vector3<Float> targetPositionInCameraFrame;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public float[] getProjectionMatrix() { return projectionMatrix; }
    public void setProjectionMatrix(float[] projectionMatrix) { this.projectionMatrix = projectionMatrix; }
    public float[] getViewMatrix() { return viewMatrix; }
    public void setViewMatrix(float[] viewMatrix) { this.viewMatrix = viewMatrix; }
    public float[] getModelViewProjectionMatrix() { return modelViewProjectionMatrix; }
    public void setModelViewProjectionMatrix(float[] modelViewProjectionMatrix) { this.modelViewProjectionMatrix = modelViewProjectionMatrix; }
    public int getDistanceToTarget() { return distanceToTarget; }
    public void setDistanceToTarget(int distanceToTarget) { this.distanceToTarget = distanceToTarget; }
    public Vector3<Float> getTargetPositionInCameraFrame() { return targetPositionInCameraFrame; }
    public void setTargetPositionInCameraFrame(Vector3<Float> targetPositionInCameraFrame) { this.targetPositionInCameraFrame = targetPositionInCameraFrame; }
}
