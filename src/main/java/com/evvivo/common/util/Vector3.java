package com.evvivo.common.util;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Three public, mutable fields; the no-argument constructor leaves x, y and z null.
 */
@SdkPublicApi
public class Vector3<T> {

    public T x;
    public T y;
    public T z;

    public Vector3() {}

    public Vector3(T x, T y, T z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
