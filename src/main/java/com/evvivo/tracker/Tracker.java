/*
 * Declares the deprecated tracker interface, which holds only its tracking type enum.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * A deprecated all-in-one tracker.
 */
@SdkPublicApi
public interface Tracker {

    enum TrackingType {
        Tracking_2D,
        Tracking_3D
    }
}
