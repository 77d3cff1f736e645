package fr.solrivo.smartguide.utils.evvivo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Asks the surface view for a frame at a fixed rate while started.
 */
public class Driver
{
	private final CustomSurfaceView view;
	private final long frameMillis;
	private Timer timer;

	public Driver(CustomSurfaceView view, int fps)
	{
		this.view = view;
		this.frameMillis = 1000L / fps;
	}

	public void start()
	{
		stop();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				view.requestRender();
			}
		}, 0, frameMillis);
	}

	public void stop()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
}
