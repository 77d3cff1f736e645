/*
 * Plays one video into a SurfaceView with its own controls. A create call sets the source and
 * prepares the player synchronously. prepare then records the aspect ratio, sizes the seek bar to
 * the duration, looks for a subtitle track in the set locale, draws the progress and starts
 * playback when autoPlay is on. While the video plays, a runnable on the main thread refreshes the
 * seek bar and remaining time every 250 ms. The prepared flag gates the controls' player calls,
 * and the player is released when the view leaves the window. setLocale and setSubtitlesIcon are
 * read during prepare, so they must come before create.
 */
package fr.solrivo.smartguide.ui.components.video;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.utils.CalendarUtils;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * A video player: the picture, a play/pause button, a seek bar with the remaining time, a volume
 * button and, when the video has subtitles in the app's language, a subtitles switch.
 */
public class SMAVideoView extends FrameLayout implements SurfaceHolder.Callback
{
	private static final long PROGRESS_MILLIS = 250;

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final SurfaceView surfaceView;
	private final LinearLayout playerBar;
	private final ImageView playPauseButton;
	private final ImageView subtitlesButton;
	private final SeekBar seekBar;
	private final TextView timeView;
	private Drawable playDrawable;
	private Drawable pauseDrawable;
	private String locale;
	private String subtitlesIcon = "subtitles.png";
	private boolean autoPlay = false;
	/**
	 * Set once prepare succeeds and cleared on detach; start, isPlaying and showProgress touch the
	 * player only while it is true.
	 */
	private boolean prepared = false;
	/**
	 * Index of the locale's subtitle track in the player's track list; -1 when none was found,
	 * which makes the subtitle switch do nothing.
	 */
	private int subtitleTrack = -1;
	private boolean subtitlesShown = false;
	/**
	 * Height over width of the picture, or 0 when unknown; onMeasure sizes the view from it only
	 * when it is above 0.
	 */
	private float ratio = 0f;
	private VideoEventInterface videoEventInterface;

	/**
	 * Reposts itself only while playing, so the loop ends by itself on pause or completion; start
	 * and pause also remove it to keep a single loop.
	 */
	private final Runnable progress = new Runnable() {
		@Override
		public void run() {
			showProgress();
			if (isPlaying())
				handler.postDelayed(this, PROGRESS_MILLIS);
		}
	};

	public SMAVideoView(Context context) { this(context, null); }

	public SMAVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_video, this, true);
		surfaceView = findViewById(R.id.video_surface);
		playerBar = findViewById(R.id.video_player_bar);
		playPauseButton = findViewById(R.id.video_play_pause);
		subtitlesButton = findViewById(R.id.video_subtitles);
		seekBar = findViewById(R.id.video_seek_bar);
		timeView = findViewById(R.id.video_time);
		surfaceView.getHolder().addCallback(this);
		playPauseButton.setOnClickListener(v -> {
			if (isPlaying()) pause(); else start();
		});
		subtitlesButton.setOnClickListener(v -> toggleSubtitles());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Only user drags seek. showProgress sets the progress in code, which arrives here
			// with fromUser false and so does not seek back.
			@Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				if (fromUser && prepared) mediaPlayer.seekTo(value);
			}
			@Override public void onStartTrackingTouch(SeekBar bar) { }
			@Override public void onStopTrackingTouch(SeekBar bar) { }
		});
		// On completion the player is no longer playing, so the button returns to the play icon
		// and the listener hears of it as a pause.
		mediaPlayer.setOnCompletionListener(mp -> {
			showPlayPause();
			if (videoEventInterface != null) videoEventInterface.onPlayPauseVideo();
		});
	}

	/**
	 * Null or empty falls back to the given colour; any other string goes to Color.parseColor,
	 * which throws IllegalArgumentException when it cannot parse the string.
	 */
	private static int color(String color, int fallback)
	{
		return color == null || color.isEmpty() ? fallback : Color.parseColor(color);
	}

	public SMAVideoView setVideoBackgroundColor(String color) { setBackgroundColor(color(color, Color.BLACK)); return this; }
	public SMAVideoView setPlayerBackgroundColor(String color) { playerBar.setBackgroundColor(color(color, Color.DKGRAY)); return this; }
	public SMAVideoView setThumbColor(String color) { seekBar.getThumb().setColorFilter(color(color, Color.WHITE), PorterDuff.Mode.SRC_IN); return this; }
	public SMAVideoView setProgressFinishedColor(String color) { seekBar.getProgressDrawable().setColorFilter(color(color, Color.WHITE), PorterDuff.Mode.SRC_IN); return this; }
	/**
	 * The unfinished part is the seek bar's background colour, while the finished part tints its
	 * progress drawable.
	 */
	public SMAVideoView setProgressUnfinishedColor(String color) { seekBar.setBackgroundColor(color(color, Color.GRAY)); return this; }
	public SMAVideoView setTimeColor(String color) { timeView.setTextColor(color(color, Color.WHITE)); return this; }
	public SMAVideoView setPlayPauseBtnColor(String color) { playPauseButton.setColorFilter(color(color, Color.WHITE), PorterDuff.Mode.SRC_IN); return this; }
	public SMAVideoView setLocale(String locale) { this.locale = locale; return this; }
	public SMAVideoView setSubtitlesIcon(String subtitlesIcon) { if (subtitlesIcon != null) this.subtitlesIcon = subtitlesIcon; return this; }
	/**
	 * Both icon setters repaint the button at once, so the right icon shows even when set after
	 * playback began.
	 */
	public SMAVideoView playDrawable(Drawable drawable) { playDrawable = drawable; showPlayPause(); return this; }
	public SMAVideoView pauseDrawable(Drawable drawable) { pauseDrawable = drawable; showPlayPause(); return this; }
	public SMAVideoView autoPlay(boolean autoPlay) { this.autoPlay = autoPlay; return this; }

	public void setVideoEventInterface(VideoEventInterface videoEventInterface)
	{
		this.videoEventInterface = videoEventInterface;
	}

	/**
	 * Plays a video from an http address.
	 */
	public void create(String url, int width, int height, SMAAssetManager assetManager)
	{
		// Failures are logged and swallowed; prepared then stays false, so the controls do
		// nothing.
		try {
			mediaPlayer.setDataSource(url);
			prepare(width, height, assetManager);
		} catch (IOException | RuntimeException e) {
			LoggerFactory.getLogger(SMAVideoView.class).error("Could not play " + url + ": " + e.getMessage());
		}
	}

	/**
	 * Plays a video file of the session's storage.
	 */
	public void create(AssetFileDescriptor descriptor, int width, int height, SMAAssetManager assetManager)
	{
		if (descriptor == null)
			return;
		try {
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			prepare(width, height, assetManager);
		} catch (IOException | RuntimeException e) {
			LoggerFactory.getLogger(SMAVideoView.class).error("Could not play the video: " + e.getMessage());
		}
	}

	/**
	 * @param width  with height, the picture's forced proportions (0 keeps the video's own)
	 */
	private void prepare(int width, int height, SMAAssetManager assetManager) throws IOException
	{
		// Blocking prepare: the lines below can read the duration, size and tracks only because it
		// has returned.
		mediaPlayer.prepare();
		prepared = true;
		// A forced side replaces the video's own. For example, width 4 and height 3 give ratio
		// 0.75, while a zero-size video with no forced values gives 0 and normal measuring.
		int videoWidth = width > 0 ? width : mediaPlayer.getVideoWidth();
		int videoHeight = height > 0 ? height : mediaPlayer.getVideoHeight();
		ratio = videoWidth > 0 && videoHeight > 0 ? videoHeight / (float) videoWidth : 0f;
		// Duration and positions are milliseconds, so seek bar values map one to one to seek
		// positions.
		seekBar.setMax(mediaPlayer.getDuration());
		findSubtitles(assetManager);
		showProgress();
		requestLayout();
		if (autoPlay)
			start();
	}

	private void findSubtitles(SMAAssetManager assetManager)
	{
		MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
		// Each timed-text track whose language equals locale overwrites the index, so the last
		// match wins; with a null locale no track matches.
		for (int i = 0; tracks != null && i < tracks.length; i++)
		{
			if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
					&& locale != null && locale.equals(tracks[i].getLanguage()))
				subtitleTrack = i;
		}
		// The switch is made visible only here, with the configured icon loaded from the assets.
		if (subtitleTrack >= 0)
		{
			subtitlesButton.setImageDrawable(assetManager.getDrawable(subtitlesIcon));
			subtitlesButton.setVisibility(VISIBLE);
		}
	}

	private void toggleSubtitles()
	{
		if (subtitleTrack < 0)
			return;
		// Shown subtitles give the switch full opacity, and hidden ones give it half.
		subtitlesShown = !subtitlesShown;
		if (subtitlesShown)
			mediaPlayer.selectTrack(subtitleTrack);
		else
			mediaPlayer.deselectTrack(subtitleTrack);
		subtitlesButton.setAlpha(subtitlesShown ? 1f : 0.5f);
	}

	public void start()
	{
		if (!prepared)
			return;
		mediaPlayer.start();
		showPlayPause();
		// Removing before posting keeps one progress loop even when start is called during
		// playback.
		handler.removeCallbacks(progress);
		handler.post(progress);
		if (videoEventInterface != null)
			videoEventInterface.onPlayPauseVideo();
	}

	public void pause()
	{
		if (!isPlaying())
			return;
		mediaPlayer.pause();
		showPlayPause();
		handler.removeCallbacks(progress);
		if (videoEventInterface != null)
			videoEventInterface.onPlayPauseVideo();
	}

	public boolean isPlaying()
	{
		return prepared && mediaPlayer.isPlaying();
	}

	private void showPlayPause()
	{
		Drawable drawable = isPlaying() ? pauseDrawable : playDrawable;
		playPauseButton.setImageDrawable(drawable != null ? drawable : new ColorDrawable(Color.WHITE));
	}

	private void showProgress()
	{
		if (!prepared)
			return;
		seekBar.setProgress(mediaPlayer.getCurrentPosition());
		// Remaining time is duration minus position in ms; for example, 90000 and 30000 give 60000
		// to format.
		timeView.setText(CalendarUtils.getFormattedTimeRemaining(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// When the parent does not fix the height, the height becomes width times ratio plus the
		// player bar's minimum height. For example, 1080 px wide at ratio 0.5625 gives 607 px of
		// picture plus the bar.
		if (ratio > 0f && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * ratio) + playerBar.getMinimumHeight(), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The player draws only once it has the surface's holder, so a surface created after
		// prepare still gets the picture.
		mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The surface going away pauses playback and detaches the display from the player.
		pause();
		mediaPlayer.setDisplay(null);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Order matters: the refresh loop stops and prepared is cleared first, so no callback or
		// control calls the player after release.
		handler.removeCallbacks(progress);
		prepared = false;
		mediaPlayer.release();
		super.onDetachedFromWindow();
	}
}
