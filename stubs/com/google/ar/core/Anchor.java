// Stand-in for ARCore (com.google.ar.core), a device service that these machines lack: only the members the
// project calls, acting as a device whose ARCore supports nothing and tracks nothing.
package com.google.ar.core;

public class Anchor {
    private final Pose pose;
    private boolean detached = false;

    public Anchor(Pose pose) {
        this.pose = pose;
    }

    public void detach() {
        detached = true;
    }

    public Trackable.TrackingState getTrackingState() {
        return detached ? Trackable.TrackingState.STOPPED : Trackable.TrackingState.PAUSED;
    }

    public Pose getPose() {
        return pose;
    }
}
