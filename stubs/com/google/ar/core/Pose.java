// Stand-in for ARCore (com.google.ar.core), a device service that these machines lack: only the members the
// project calls, acting as a device whose ARCore supports nothing and tracks nothing.
package com.google.ar.core;

import android.opengl.Matrix;

/** A translation (this stand-in has no rotation). */
public class Pose {
    private final float x, y, z;

    public Pose(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float tx() { return x; }
    public float ty() { return y; }
    public float tz() { return z; }

    public void toMatrix(float[] matrix, int offset) {
        Matrix.setIdentityM(matrix, offset);
        Matrix.translateM(matrix, offset, x, y, z);
    }

    public Pose inverse() {
        return new Pose(-x, -y, -z);
    }
}
