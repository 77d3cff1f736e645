package fr.solrivo.smartguide.utils.assets.webview;

import java.net.URISyntaxException;

public interface SMAWebViewListener
{
	/**
	 * @param progress the loading progress, max when the page is loaded
	 */
	void onUrlLoadProgress(int progress, int max);

	/**
	 * A link of the page was clicked.
	 */
	void onUrlCall(String url) throws URISyntaxException;
}
