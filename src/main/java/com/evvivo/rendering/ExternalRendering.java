package com.evvivo.rendering;

import com.evvivo.common.annotations.internal.SdkPublicApi;
import com.evvivo.common.rendering.RenderExtension;

/**
 * An app that draws the SDK's rendering in its own GL surface.
 */
@SdkPublicApi
public interface ExternalRendering {

    void onRenderExtensionCreated(RenderExtension renderExtension);
}
