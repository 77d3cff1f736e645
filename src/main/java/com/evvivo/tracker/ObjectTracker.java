package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Tracks the objects of a target collection.
 */
@SdkPublicApi
public interface ObjectTracker {
}
