package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Continuous cloud recognition was interrupted, for instance because requests come too fast.
 */
@SdkPublicApi
public interface ContinuousCloudRecognitionServiceInterruptionListener {

    void onInterruption(int suggestedTimeUntilRestart);
}
