package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * A target collection file (.wtc or .wto), loaded once for any number of trackers.
 */
@SdkPublicApi
public interface TargetCollectionResource {
}
