/*
 * Passes each GLSurfaceView renderer callback, which runs on the GL thread, on to the SDK's
 * RenderExtension. It also forwards the surface view's resume and pause to the extension.
 */
package fr.solrivo.smartguide.utils.evvivo;

import android.opengl.GLSurfaceView;

import com.evvivo.common.rendering.RenderExtension;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the AR SDK's rendering (external rendering): the SDK's logic is updated before each frame.
 */
public class GLRenderer implements GLSurfaceView.Renderer
{
	private final RenderExtension renderExtension;

	public GLRenderer(RenderExtension renderExtension)
	{
		this.renderExtension = renderExtension;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		renderExtension.onSurfaceCreated(gl, config);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		renderExtension.onSurfaceChanged(gl, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		renderExtension.onUpdate();
		renderExtension.onDrawFrame(gl);
	}

	/**
	 * CustomSurfaceView calls this after its own GL thread resumes, and calls onPause before that
	 * thread pauses.
	 */
	public void onResume()
	{
		renderExtension.onResume();
	}

	public void onPause()
	{
		renderExtension.onPause();
	}
}
