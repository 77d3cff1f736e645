package com.evvivo.common.rendering;

import com.evvivo.common.annotations.internal.SdkPublicApi;

/**
 * An app that lets the SDK draw in its own surface view, with an optional extension of the app's.
 */
@SdkPublicApi
public interface InternalRendering {

    RenderExtension provideRenderExtension();
}
