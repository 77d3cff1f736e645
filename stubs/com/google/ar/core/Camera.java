// Stand-in for ARCore (com.google.ar.core), a device service that these machines lack: only the members the
// project calls, acting as a device whose ARCore supports nothing and tracks nothing.
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
    public Trackable.TrackingState getTrackingState() {
        return Trackable.TrackingState.STOPPED;
    }

    public void getProjectionMatrix(float[] matrix, int offset, float near, float far) {
        Matrix.setIdentityM(matrix, offset);
    }

    public void getViewMatrix(float[] matrix, int offset) {
        Matrix.setIdentityM(matrix, offset);
    }
}
