package fr.solrivo.smartguide.utils.evvivo;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL surface of the AR screen; it draws a frame each time the Driver asks.
 */
public class CustomSurfaceView extends GLSurfaceView
{
	private final GLRenderer renderer;

	public CustomSurfaceView(Context context, GLRenderer renderer)
	{
		super(context);
		this.renderer = renderer;
		setEGLContextClientVersion(2);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		renderer.onResume();
	}

	@Override
	public void onPause()
	{
		renderer.onPause();
		super.onPause();
	}
}
