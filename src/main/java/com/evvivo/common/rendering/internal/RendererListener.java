/*
 * Mirrors GLSurfaceView.Renderer's three callbacks and adds onUpdate, a callback that takes no GL
 * arguments.
 */
package com.evvivo.common.rendering.internal;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface RendererListener {

    void onDrawFrame(GL10 gl);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onUpdate();
}
