// Stand-in for ARCore (com.google.ar.core), a device service that these machines lack: only the members the
// project calls, acting as a device whose ARCore supports nothing and tracks nothing.
package com.google.ar.core;

public class Config {
    public enum LightEstimationMode { DISABLED, AMBIENT_INTENSITY }
    public enum PlaneFindingMode { DISABLED, HORIZONTAL }
    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    public Config(Session session) {
    }

    public void setLightEstimationMode(LightEstimationMode mode) {
    }

    public void setPlaneFindingMode(PlaneFindingMode mode) {
    }

    public void setUpdateMode(UpdateMode mode) {
    }
}
