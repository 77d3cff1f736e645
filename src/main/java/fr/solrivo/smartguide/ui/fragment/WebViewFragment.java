/*
 * Shows a web page or local HTML asset in an SMAWebView set up from the style and view controller
 * descriptions, and handles the links it reports. onCreateView runs initDesign, which finds the
 * views and applies colours and background, and then initContentViews, which reads the URL and
 * template from the arguments, adds the JavaScript bridge and starts the load. Links reported to
 * this fragment go through UrlManager, whose callbacks open a POI, play audio, open a video or
 * push a new web view controller. Pages loaded with shouldLoadInFragment use a local listener
 * instead. Pause, resume and destroy are passed on to the web view and the audio player.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.AnalyticsUtils;
import fr.solrivo.smartguide.utils.JavascriptInterface;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener;
import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.utils.urls.UrlManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public class WebViewFragment extends BaseFragment implements SMAWebViewListener {

    private String TAG = WebViewFragment.class.getSimpleName();

    protected View view;

    protected ProgressBar progressView;

    protected String url, templateHTML;
    protected Bundle bundle;
    protected ViewControllerDescription viewController;

    /**
     * Set from the view controller's webiew_load_in_fragment flag. When true, the page loads with
     * a local listener that keeps same-host links inside this web view. It is also set to true for
     * http and https links opened through the default action.
     */
    public boolean shouldLoadInFragment = false;

    protected SMAWebView webView;
    /**
     * Name under which the JavascriptInterface is exposed to page scripts, as a global object.
     */
    private String WEBVIEW_JAVASCRIPT_INTERFACE_NAME = "App";

    protected ClassStyleDescription classStyleDescription;

    /**
     * Kept so that a new audio link can release the previous player, and so that onDestroy can
     * release it.
     */
    private SMAAudioPlayer audioPlayer;

    public WebViewFragment() {
    }

    public static WebViewFragment newInstance() {
        WebViewFragment fragment = new WebViewFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_web_view, container, false);

        // initDesign must run first: it assigns webView, which initContentViews uses.
        initDesign(this.getClass().getSimpleName());
        initContentViews();

        return view;
    }

    @Override
    protected void initDesign(String className) {
        // Styles are looked up by the simple class name first, then by the fully qualified name.
        classStyleDescription = appStructure.getClassStyleDescription(className);

        if (classStyleDescription == null) {
            classStyleDescription = appStructure.getClassStyleDescription(this.getClass().getName());
        }

        webView = (SMAWebView) view.findViewById(R.id.web_view);
        progressView = (ProgressBar) view.findViewById(R.id.webview_loader);

        // Each style entry is optional. Colour strings go through Color.parseColor, which throws
        // on a value it cannot parse.
        if (classStyleDescription != null && progressView != null) {
            if (classStyleDescription.getDescription(resourceString(R.string.webview_color_progress_finish)) != null) {
                progressView.setProgressTintList(ColorStateList.valueOf(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.webview_color_progress_finish)))));
            }

            if (classStyleDescription.getDescription(resourceString(R.string.webview_color_progress_unfinish)) != null) {
                progressView.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.webview_color_progress_unfinish)))));
            }

            if (classStyleDescription.getDescription(resourceString(R.string.webview_bkg)) != null) {
                // A background value starting with '#' is read as a colour; anything else is read
                // as the name of a drawable asset.
                if (classStyleDescription.getDescription(resourceString(R.string.webview_bkg)).toString().startsWith("#")) {
                    webView.setBackgroundColor(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.webview_bkg))));
                } else {
                    webView.setBackground(assetManager.getDrawable((String) classStyleDescription.getDescription(resourceString(R.string.webview_bkg))));
                    webView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    @Override
    protected void initContentViews() {

        bundle = this.getArguments();

        if (null != bundle) {
            viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");
        }

        if (null != viewController) {
            if (null != viewController.getDescription(resourceString(R.string.webview_url))) {
                url = (String) viewController.getDescription(resourceString(R.string.webview_url));
            }

            if (null != viewController.getDescription("extra_template_html")) {
                templateHTML = (String) viewController.getDescription("extra_template_html");
            }
        }

        // JavaScript and the bridge are set up before any load, so the first page can already
        // reach the App object.
        webView.getSettings().setJavaScriptEnabled(true);
        JavascriptInterface appInterface = new JavascriptInterface(getActivity().getApplicationContext(),
                null, appContent, this, appStructure);
        webView.addJavascriptInterface(appInterface, WEBVIEW_JAVASCRIPT_INTERFACE_NAME);

        if (null != url) {

            if (null != viewController.getDescription(resourceString(R.string.webiew_load_in_fragment))) {
                shouldLoadInFragment = (boolean) viewController.getDescription(resourceString(R.string.webiew_load_in_fragment));
            }

            if (url.startsWith("file:///android_asset/")) {
                url = url.replace("file:///android_asset/", "");
            }

            // A template takes precedence over the other two modes. The in-fragment branch passes
            // the raw webview_url value rather than the stripped url.
            if (null != templateHTML) {
                webView.loadTemplate(url, templateHTML, assetManager, this);
            } else if (shouldLoadInFragment) {
                webView.loadPath((String) viewController.getDescription(resourceString(R.string.webview_url)), assetManager, new SMAWebViewListener() {
                    @Override
                    public void onUrlLoadProgress(int progress, int total) {
                        if (!WebViewFragment.this.isDetached()) {
                            if (progressView != null) {
                                progressView.setProgress(progress);
                                if (progress == 100) {
                                    progressView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onUrlCall(String url) {
                        // Links starting with selfie: open the selfie screen. Links that are not
                        // http, or whose host equals the host of the page's own URL, load in this
                        // web view. Hosts are compared with Objects.equals, so two missing hosts
                        // count as equal.
                        if (null != url && url.startsWith("selfie:")) {
                            openSelfieFragment();
                        } else if (!url.startsWith("http") || Objects.equals(Uri.parse(url).getHost(), Uri.parse(WebViewFragment.this.url).getHost())) {
                            webView.loadUrl(url);
                        } else {
                            // Another site opens outside the app, away from the App bridge.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                });
            } else {
                webView.loadPath(url, assetManager, this);
            }

            // The bar is shown only for remote pages; the progress callbacks hide it again when
            // they report exactly 100.
            if (progressView != null && url.startsWith("http")) {
                progressView.setProgress(0);
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the bar only while the fragment is attached. The range argument is not used, so the
     * value is read as a percentage.
     */
    @Override
    public void onUrlLoadProgress(int absoluteValue, int range) {
        if (!isDetached()) {
            if (progressView != null) {
                progressView.setProgress(absoluteValue);
                if (absoluteValue == 100) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Logs the link through analytics, then lets UrlManager pick the action. A link that is not a
     * valid URI throws URISyntaxException before UrlManager is called. Inside the callbacks, url
     * is this method's parameter, which hides the fragment's url field.
     */
    @Override
    public void onUrlCall(String url) throws URISyntaxException {
        AnalyticsUtils.get().sendUrlOpen(url);
        UrlManager.Companion.onUrlCall(getActivity(), new URI(url), "", true, new UrlInterface() {
            @Override
            public void onLaunchPoi(int id) {
                try {
                    // Opens the POI with tour index 0; when getPOI returns null, nothing opens.
                    POI poi = appContent.getPOI(id);

                    if (poi != null) {
                        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(
                                StructureManager.getPOIViewController(getActivity(),
                                        poi.title, poi.player_type, 0, poi.idx));
                    }
                } catch (NumberFormatException e) {
                    LoggerFactory.getLogger(POIWebViewFragment.class).error("parse exception : wrong format exception : "+url);
                }
            }

            @Override
            public void onStartAudio(@NotNull String url) {
                // Only one player exists at a time: the previous one is released before a new one
                // starts. The new player's progress and finish callbacks do nothing.
                if (audioPlayer != null) {
                    audioPlayer.release();
                }
                audioPlayer = new SMAAudioPlayer(getActivity(), assetManager, url, new SMAAudioPlayerListener() {
                    @Override
                    public void onSongProgress(int currentMillis, int durationMillis) {

                    }

                    @Override
                    public void onSongFinish(int numberPlays) {

                    }
                });

                audioPlayer.start();
            }

            @Override
            public void onStartVideo(@Nullable String url) {
                if (url != null) {
                    String title = "";

                    if (null != viewController
                            && null != viewController.getDescription(resourceString(R.string.default_title))) {
                        title = (String) viewController.getDescription(resourceString(R.string.default_title));
                    }

                    String videoFilename = url.replace(assetManager.getExternalPrivateStorageSuffix(), "");
                    videoFilename = videoFilename.replace(assetManager.getExternalPublicStorageSuffix(), "");
                    videoFilename = videoFilename.replace(assetManager.getAssetsSuffix(), "");
                    videoFilename = videoFilename.replace(assetManager.getObbSuffix(), "");
                    videoFilename = videoFilename.replace(assetManager.getExtensionDirectory(), "");
                    videoFilename = videoFilename.replace("file://", "");

                    ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getVideoViewController(getActivity(), title, videoFilename));
                }
            }

            @Override
            public void onStartDefaultAction() {
                String title = "";
                String displayedUrl = "";

                // Uses the called link, not the page's URL. For http and https, the scheme is
                // dropped for display and the new page is flagged to load in the fragment. For any
                // other scheme, displayedUrl stays empty and the flag keeps its value. One
                // trailing slash is removed, so a link made of scheme, host, path and slash shows
                // as host/path.
                if (url.startsWith("https://")) {
                    displayedUrl = url.replace("https://", "");
                    WebViewFragment.this.shouldLoadInFragment = true;
                } else if (url.startsWith("http://")) {
                    displayedUrl = url.replace("http://", "");
                    WebViewFragment.this.shouldLoadInFragment = true;
                }

                if (displayedUrl.endsWith("/")) {
                    displayedUrl = displayedUrl.substring(0, displayedUrl.length() - 1);
                }

                // A non-empty default_title wins; otherwise the cleaned URL becomes the title.
                if (null != viewController
                        && null != viewController.getDescription(resourceString(R.string.default_title))
                        && !viewController.getDescription(resourceString(R.string.default_title)).equals("")) {
                    title = (String) viewController.getDescription(resourceString(R.string.default_title));
                } else {
                    title = displayedUrl;
                }

                ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getWebViewController(getActivity(), url, title, shouldLoadInFragment));
            }

            // The actions from here to the end of this listener do nothing in this fragment.
            @Override
            public void onLaunchMap() {

            }

            @Override
            public void onSkipIntroduction() {

            }

            @Override
            public void onLaunchTranscript() {

            }

            @Override
            public void onLaunchExternalWebPage() {

            }

            @Override
            public void onLaunchSlideshow() {

            }

            @Override
            public void onLaunchRelatedPois() {

            }
        });
    }

    // Forces portrait orientation when the device turns to landscape

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Passed on so that the web view pauses its work while the fragment is not in the
        // foreground.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player started from an audio link, if there is one.
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    /**
     * Opens the selfie screen, titled with this view controller's title.
     */
    private void openSelfieFragment() {
        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getSelfieViewController(getActivity(), viewController.getTitle(getActivity())));
    }
}
