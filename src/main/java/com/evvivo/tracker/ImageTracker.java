package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Tracks the images of a target collection or of a cloud service.
 */
@SdkPublicApi
public interface ImageTracker {

    boolean isExtendedTrackingActive();

    void setDistanceChangedThreshold(int threshold);

    void setExtendedTargets(String[] extendedTargets);

    void stopExtendedTracking();
}
