// Stand-in for ARCore (com.google.ar.core), a device service that these machines lack: only the members the
// project calls, acting as a device whose ARCore supports nothing and tracks nothing.
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

public class Frame {
    private final Camera camera = new Camera();

    public List<HitResult> hitTest(float x, float y) {
        return Collections.emptyList();
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean hasDisplayGeometryChanged() {
        return false;
    }

    public void transformDisplayUvCoords(FloatBuffer input, FloatBuffer output) {
        output.put(input.duplicate());
        output.rewind();
    }

    public PointCloud acquirePointCloud() {
        return new PointCloud();
    }
}
