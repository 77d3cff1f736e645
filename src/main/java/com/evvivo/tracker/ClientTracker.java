package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * A deprecated tracker of a target collection on the device.
 */
@SdkPublicApi
public interface ClientTracker extends Tracker {

    void stopExtendedTracking();
}
