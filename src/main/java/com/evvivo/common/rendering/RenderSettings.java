package com.evvivo.common.rendering;

import com.evvivo.common.annotations.internal.SdkPublicApi;

@SdkPublicApi
public final class RenderSettings {

    private RenderSettings() {}

    /**
     * The native core receives the ordinal: keep the order.
     */
    @SdkPublicApi
    public enum RenderingAPI {
        OPENGL_ES_2,
        OPENGL_ES_3
    }
}
