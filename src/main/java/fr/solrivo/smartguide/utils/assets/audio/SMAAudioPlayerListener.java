package fr.solrivo.smartguide.utils.assets.audio;

public interface SMAAudioPlayerListener
{
	/**
	 * Called while playing, a few times a second.
	 */
	void onSongProgress(int currentMillis, int durationMillis);

	/**
	 * @param numberPlays how many times the song has been played to its end
	 */
	void onSongFinish(int numberPlays);
}
