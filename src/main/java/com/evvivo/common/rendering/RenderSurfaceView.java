/*
 * Provides the GL surface that the SDK renders into. The constructor fixes the GL version and the
 * renderer, then sets the view to draw only on request. Those requests come from outside the view;
 * RenderLoop sends them at a fixed rate. Pause and resume are passed on to the renderer.
 */
package com.evvivo.common.rendering;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.evvivo.common.rendering.internal.GlRenderer;

import java.util.List;

/**
 * The surface the SDK draws in when it renders itself: frames are drawn when the render loop
 * asks.
 */
public class RenderSurfaceView extends GLSurfaceView {

    private final GlRenderer renderer;

    public RenderSurfaceView(Context context, GlRenderer renderer, InternalRendering internalRendering, List<RenderSettings.RenderingAPI> renderingAPI) {
        super(context);
        this.renderer = renderer;
        // Picks ES 3 only when the first entry is OPENGL_ES_3: an empty list or [OPENGL_ES_2,
        // OPENGL_ES_3] gives 2. GLSurfaceView needs this before setRenderer.
        setEGLContextClientVersion(!renderingAPI.isEmpty() && renderingAPI.get(0) == RenderSettings.RenderingAPI.OPENGL_ES_3 ? 3 : 2);
        setRenderer(renderer);
        // No frame is drawn until requestRender is called.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onResume() {
        super.onResume();
        renderer.onResume();
    }

    @Override
    public void onPause() {
        // The renderer is paused before the GL thread stops, and onResume restarts it only after
        // super.onResume.
        renderer.onPause();
        super.onPause();
    }
}
