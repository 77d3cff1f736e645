package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Object to store and pass instant tracking related configurations.
 */
@SdkPublicApi
public final class InstantTrackerConfiguration {

    /**
     * Tracking plane orientation for a horizontal plane.
     */
    @SdkPublicApi
    public static final float TRACKING_PLANE_ORIENTATION_HORIZONTAL = 0f;

    /**
     * Tracking plane orientation for a vertical plane.
     */
    @SdkPublicApi
    public static final float TRACKING_PLANE_ORIENTATION_VERTICAL = 90f;

    /**
     * Defaults to the horizontal constant, 0; the vertical constant is 90. The setter accepts any
     * float, including values beyond both constants.
     */
    private float mTrackingPlaneOrientation = TRACKING_PLANE_ORIENTATION_HORIZONTAL;

    /**
     * Defaults to 1.4. The setter takes any value without checks, including zero or negative.
     */
    private float mDeviceHeightAboveGround = 1.4f;

    /**
     * Stays on unless setSMARTEnabled(false) is called.
     */
    private boolean mSMARTEnabled = true;

    @SdkPublicApi
    public InstantTrackerConfiguration() {
    }

    /**
     * Returns the height of the device's lens from the ground.<br>
     * <br>
     * See {@link #setDeviceHeightAboveGround(float)}
     *
     * @return device height above ground
     */
    @SdkPublicApi
    public float getDeviceHeightAboveGround() {
        return mDeviceHeightAboveGround;
    }

    /**
     * Returns the tracking plane orientation (angle).<br>
     * <br>
     * See {@link #setTrackingPlaneOrientation(float)}
     *
     * @return tracking plane orientation (angle)
     */
    @SdkPublicApi
    public float getTrackingPlaneOrientation() {
        return mTrackingPlaneOrientation;
    }

    /**
     * Returns whether SMART is enabled.<br>
     * <br>
     * See {@link #setSMARTEnabled(boolean)}
     *
     * @return whether SMART is enabled
     */
    @SdkPublicApi
    public boolean isSMARTEnabled() {
        return mSMARTEnabled;
    }

    /**
     * Sets the height of the device's lens from the ground. The default value is {@code 1.4}.
     *
     * @param deviceHeightAboveGround new device height above ground
     */
    @SdkPublicApi
    public void setDeviceHeightAboveGround(float deviceHeightAboveGround) {
        this.mDeviceHeightAboveGround = deviceHeightAboveGround;
    }

    /**
     * Enables/Disables SMART. The default value is: {@code true}.
     *
     * @param smartEnabled value to enable the SMART feature.
     */
    @SdkPublicApi
    public void setSMARTEnabled(boolean smartEnabled) {
        this.mSMARTEnabled = smartEnabled;
    }

    /**
     * Sets the tracking plane orientation (angle). The default value is {@link #TRACKING_PLANE_ORIENTATION_HORIZONTAL}.<br>
     * <br>
     * See {@link #TRACKING_PLANE_ORIENTATION_HORIZONTAL}<br>
     * See {@link #TRACKING_PLANE_ORIENTATION_VERTICAL}
     *
     * @param trackingPlaneOrientation new tracking plane orientation (angle)
     */
    @SdkPublicApi
    public void setTrackingPlaneOrientation(float trackingPlaneOrientation) {
        this.mTrackingPlaneOrientation = trackingPlaneOrientation;
    }
}
