// Stand-in for ARCore (com.google.ar.core), a device service that these machines lack: only the members the
// project calls, acting as a device whose ARCore supports nothing and tracks nothing.
package com.google.ar.core;

public class HitResult {
    private final Pose pose;
    private final Trackable trackable;

    public HitResult(Pose pose, Trackable trackable) {
        this.pose = pose;
        this.trackable = trackable;
    }

    public Anchor createAnchor() {
        return new Anchor(pose);
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Pose getHitPose() {
        return pose;
    }
}
