package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * The target of an InstantTracker.
 */
@SdkPublicApi
public interface InstantTarget {
}
