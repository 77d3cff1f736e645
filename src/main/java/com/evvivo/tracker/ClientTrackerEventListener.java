/*
 * Adds two loading events to the common events for a ClientTracker: a load failure with a message,
 * and a finished load with the targets path.
 */
package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * Events of a ClientTracker.
 */
@SdkPublicApi
public interface ClientTrackerEventListener extends TrackerEventListener<ClientTracker> {

    void onErrorLoading(ClientTracker clientTracker, String errorMessage);

    void onTrackerFinishedLoading(ClientTracker clientTracker, String targetsPath);
}
