package com.evvivo.common.rendering;

import com.evvivo.common.annotations.internal.SdkPublicApi;
import com.evvivo.common.rendering.internal.RendererListener;

/**
 * The SDK's rendering, for an app that draws in its own GL surface: forward the surface events,
 * onPause/onResume, and call onUpdate before each frame.
 */
@SdkPublicApi
public interface RenderExtension extends RendererListener {

    void onPause();

    void onResume();

    void useSeparatedRenderAndLogicUpdates();
}
