package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * The pose an InstantTracker starts from.
 */
@SdkPublicApi
public interface InitializationPose {
}
