/*
 * Drives a volume button from the music stream. init paints the icon, then makes each tap open the
 * system volume panel without changing the level and repaint the icon. The icon shows muted only
 * when the music volume is zero at that moment. destroy removes the tap listener, and a null
 * button makes init and destroy do nothing.
 */
package fr.solrivo.smartguide.ui.components.player;

import android.content.Context;
import android.media.AudioManager;
import android.widget.ImageView;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

/**
 * A volume button: a tap shows the volume control of the music, and the icon tells whether the
 * music is muted.
 */
public class SoundManagerView
{
	private final AudioManager audioManager;
	private final SMAAssetManager assetManager;
	private final ImageView volumeButton;

	public SoundManagerView(Context context, SMAAssetManager assetManager, ImageView volumeButton)
	{
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.assetManager = assetManager;
		this.volumeButton = volumeButton;
	}

	public void init()
	{
		if (volumeButton == null)
			return;
		showVolume();
		volumeButton.setOnClickListener(v -> {
			// ADJUST_SAME leaves the level as it is, and FLAG_SHOW_UI only brings up the panel.
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			showVolume();
		});
	}

	private void showVolume()
	{
		boolean muted = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
		volumeButton.setImageDrawable(assetManager.getDrawable(muted ? "volume_off.png" : "volume_on.png"));
	}

	public void destroy()
	{
		if (volumeButton != null)
			volumeButton.setOnClickListener(null);
	}
}
