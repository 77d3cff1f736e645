package com.evvivo.tracker;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * The native core uses the value, which is the ordinal.
 */
@SdkPublicApi
public enum InstantTrackingState {
    Initializing(0),
    Tracking(1);

    private final int value;

    InstantTrackingState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
