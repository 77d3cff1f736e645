package fr.solrivo.smartguide.utils.assets.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.net.URISyntaxException;

import org.slf4j.LoggerFactory;

/**
 * A web view of the session's pages: relative paths are read from the session's storage, the
 * links the user clicks go to the listener, and the loading progress is reported.
 */
public class SMAWebView extends WebView
{
	private SMAWebViewListener listener;

	public SMAWebView(Context context) { this(context, null); }

	public SMAWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getSettings().setAllowFileAccess(true);
		setWebViewClient(new WebViewClient() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (listener == null)
					return false;
				try {
					listener.onUrlCall(url);
				} catch (URISyntaxException e) {
					LoggerFactory.getLogger(SMAWebView.class).error("Bad link " + url + ": " + e.getMessage());
				}
				return true;
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (listener != null)
					listener.onUrlLoadProgress(newProgress, 100);
			}
		});
	}

	private static boolean isAbsolute(String path)
	{
		return path.contains("://") || path.startsWith("about:") || path.startsWith("data:");
	}

	/**
	 * Loads a web address, or a page of the session's storage.
	 */
	public void loadPath(String path, SMAAssetManager assetManager, SMAWebViewListener listener)
	{
		this.listener = listener;
		loadUrl(isAbsolute(path) ? path : assetManager.getUrl(path));
	}

	/**
	 * Shows HTML whose relative links and images are read from the session's storage.
	 */
	public void loadTemplate(String html, SMAAssetManager assetManager, SMAWebViewListener listener)
	{
		loadTemplate("", html, assetManager, listener);
	}

	/**
	 * Shows HTML whose relative links and images are read beside the base path (the storage's
	 * root when empty).
	 */
	public void loadTemplate(String basePath, String html, SMAAssetManager assetManager, SMAWebViewListener listener)
	{
		this.listener = listener;
		String baseUrl = basePath == null || basePath.isEmpty() ? assetManager.getUrl("") : isAbsolute(basePath) ? basePath : assetManager.getUrl(basePath);
		loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
	}
}
