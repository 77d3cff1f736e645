/*
 * Wraps one MediaPlayer that is prepared synchronously in the constructor. An http or https path
 * is streamed, and any other path is looked up in the storage by trying each extension in turn. If
 * preparation fails, start, pause and seekTo do nothing, isPlaying is false and the duration reads
 * 0. While the sound plays, a runnable on the main looper reports the position every 200 ms.
 * release should be the last call, because it frees the player and closes the descriptor.
 */
package fr.solrivo.smartguide.utils.assets.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * Plays a sound of the session's storage (a file name, with or without its extension) or of an
 * http address, and reports its progress and end.
 */
public class SMAAudioPlayer implements MediaPlayer.OnCompletionListener
{
	private static final long PROGRESS_MILLIS = 200;
	/**
	 * The empty first entry tries the path as given before any extension is added: "intro" tries
	 * "intro", then "intro.mp3", and so on.
	 */
	private static final String[] EXTENSIONS = {"", ".mp3", ".m4a", ".aac", ".ogg", ".wav"};

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final SMAAudioPlayerListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean prepared = false;
	private int numberPlays = 0;
	private AssetFileDescriptor descriptor;

	private final Runnable progress = new Runnable() {
		@Override
		public void run() {
			// The runnable reschedules itself only while the sound is playing, so it stops by
			// itself after a pause or at the end.
			if (prepared && mediaPlayer.isPlaying())
			{
				listener.onSongProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
				handler.postDelayed(this, PROGRESS_MILLIS);
			}
		}
	};

	public SMAAudioPlayer(Context context, SMAAssetManager assetManager, String path, SMAAudioPlayerListener listener)
	{
		this.listener = listener;
		try {
			if (path.startsWith("http://") || path.startsWith("https://"))
				mediaPlayer.setDataSource(path);
			else
			{
				for (int i = 0; descriptor == null && i < EXTENSIONS.length; i++)
					descriptor = assetManager.getAssetFileDescriptor(path + EXTENSIONS[i]);
				if (descriptor == null)
					throw new IOException("No sound file " + path);
				mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			}
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.prepare();
			prepared = true;
		} catch (IOException | RuntimeException e) {
			LoggerFactory.getLogger(SMAAudioPlayer.class).error("Could not play " + path + ": " + e.getMessage());
		}
	}

	public void start()
	{
		if (!prepared)
			return;
		mediaPlayer.start();
		// Removing any pending run first keeps a second start from leaving two loops reporting at
		// once.
		handler.removeCallbacks(progress);
		handler.post(progress);
	}

	public void pause()
	{
		if (prepared && mediaPlayer.isPlaying())
			mediaPlayer.pause();
		handler.removeCallbacks(progress);
	}

	public boolean isPlaying()
	{
		return prepared && mediaPlayer.isPlaying();
	}

	public void seekTo(int millis)
	{
		if (prepared)
			mediaPlayer.seekTo(millis);
	}

	public int getMaxTimeMilli()
	{
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	public void release()
	{
		handler.removeCallbacks(progress);
		// Clearing the flag before release makes every later control call skip the freed player.
		prepared = false;
		mediaPlayer.release();
		if (descriptor != null)
		{
			try { descriptor.close(); } catch (IOException ignored) { }
			descriptor = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		handler.removeCallbacks(progress);
		// Counts finished plays over the player's whole life, so the first end reports 1 and a
		// replay to the end reports 2.
		numberPlays++;
		listener.onSongFinish(numberPlays);
	}
}
