package com.evvivo.common.util;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * A pair of public, mutable fields; the no-argument constructor leaves both null.
 */
@SdkPublicApi
public class Vector2<T> {

    public T x;
    public T y;

    public Vector2() {}

    public Vector2(T x, T y) {
        this.x = x;
        this.y = y;
    }
}
