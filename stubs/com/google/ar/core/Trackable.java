// Stand-in for ARCore (com.google.ar.core), a device service that these machines lack: only the members the
// project calls, acting as a device whose ARCore supports nothing and tracks nothing.
package com.google.ar.core;

public interface Trackable {
    enum TrackingState { TRACKING, PAUSED, STOPPED }
}
