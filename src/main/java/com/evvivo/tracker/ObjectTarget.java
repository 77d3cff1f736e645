/*
 * Describes an immutable snapshot of one recognised object target, with a name and three matrices
 * set once in the internal constructor. The arrays are stored and returned as the same objects,
 * not copies, so their contents stay changeable through the caller's references. There is no
 * distance or position here, unlike ImageTarget.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * An object of a target collection as the native core sees it in the camera picture.
 */
@SdkPublicApi
public class ObjectTarget {

    private final String name;
    private final float[] projectionMatrix;
    private final float[] viewMatrix;
    private final float[] modelViewProjectionMatrix;

    @InternalAnnotation
    public ObjectTarget(String name, float[] projectionMatrix, float[] viewMatrix, float[] modelViewProjectionMatrix) {
        this.name = name;
        this.projectionMatrix = projectionMatrix;
        this.viewMatrix = viewMatrix;
        this.modelViewProjectionMatrix = modelViewProjectionMatrix;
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
}
