package fr.solrivo.smartguide.ui.components.video;

public interface VideoEventInterface
{
	/**
	 * The video was started or paused.
	 */
	void onPlayPauseVideo();
}
