/*
 * Shows a point of interest as a local HTML page with a JavaScript bridge and routes the page's
 * link calls to the app's other screens. initContentViews finds the RestrictedTourPOI in the
 * arguments, loads an HTML template from the assets and fills its %...% placeholders with the
 * POI's texts, audio and image file names and CSS display values. It then loads the result into
 * the SMAWebView and exposes a JavascriptInterface to the page as "App". URLs the page calls
 * arrive in onUrlCall, which passes them to UrlManager with a UrlInterface whose callbacks play
 * audio, open dialogs or switch screens through startFragment. onCreateView must inflate the
 * layout before the init methods run, because they find their views on the shared view field.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Uses the POI, content, session and style fields of POIBaseFragment, and receives load progress
 * and URL calls from the SMAWebView as its SMAWebViewListener.
 */
public class POIWebViewFragment extends POIBaseFragment implements SMAWebViewListener {
    /**
     * Assigned only once a template has been found and filled, so it stays null for a POI with no
     * usable HTML media.
     */
    protected SMAWebView webController;
    /**
     * Log tag used when a POI link cannot be parsed in onLaunchPoi.
     */
    private String TAG = "POIWebviewFragment";

    /**
     * The fragment has no arguments yet; if none are set before it is created, initContentViews
     * finds no POI and loads nothing.
     */
    public static POIWebViewFragment newInstance() {

        return new POIWebViewFragment();
    }

    /**
     * The layout goes into the inherited view field first, because initContentViews and then
     * initDesign both look up child views on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_poi_webview, container, false);
        initContentViews();
        initDesign(this.getClass().getSimpleName());
        return view;
    }

    /**
     * The lint warning is suppressed because the page needs JavaScript for the "App" bridge.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initContentViews() {
        String sourceCode;
        Bundle args = getArguments();
        if (args != null) {
            // A serialized RestrictedTourPOI in the arguments takes priority over the view
            // controller description.
            restrictedTourPOI = (RestrictedTourPOI) args.getSerializable("extra_restricted_tour_poi");
            /* without a restrictedTourPOI in the arguments, rebuild it from
            the tour and POI indexes of the view controller description */
            if (restrictedTourPOI == null) {
                viewController = (ViewControllerDescription) getArguments().getSerializable("extra_view_controller");
                // Both indexes are read from the description under keys taken from string
                // resources and cast to int; the POI is then looked up in appContent by its index.
                int tourIdx = (int) viewController.getDescription(resourceString(R.string.global_tour_idx));
                int poiIdx = (int) viewController.getDescription(resourceString(R.string.poi_poi_idx));
                POI poi = appContent.getPOI(poiIdx);
                restrictedTourPOI = new RestrictedTourPOI(poi, tourIdx);
            }
        }
        // With no POI, the method returns before initAudio, so neither the page nor the audio is
        // set up.
        if (restrictedTourPOI == null)
            return;

        // If the POI has no main HTML media, no page is loaded, but initAudio still runs at the
        // end.
        Media mediaIndex = restrictedTourPOI.mainHTML();
        if (mediaIndex != null) {
            // the template is either <filename>.html or <filename>/index.html
            sourceCode = assetManager.getString(mediaIndex.filename + ".html");
            if (sourceCode == null)
                sourceCode = assetManager.getString(mediaIndex.filename + "/index.html");
            if (sourceCode != null) {
                // Title, subtitle and short text must be non-null here, because String.replace
                // throws on a null replacement; a POI without long text leaves it empty.
                sourceCode = sourceCode.replace("%shorttext%", restrictedTourPOI.short_text);
                sourceCode = sourceCode.replace("%longtext%", restrictedTourPOI.long_text != null ? restrictedTourPOI.long_text : "");
                sourceCode = sourceCode.replace("%title%", restrictedTourPOI.title);
                sourceCode = sourceCode.replace("%subtitle%", restrictedTourPOI.subtitle);
                //Replace audio
                List<Media> audioMedias = restrictedTourPOI.mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryAudio);
                // Audio placeholders are numbered from 0 in list order: two audio media fill
                // %audio0_...% and %audio1_...%. A null filename leaves its placeholder in the
                // page, while a null summary becomes an empty string.
                Iterator it = audioMedias.iterator();
                int numAudio = 0;
                while (it.hasNext()) {
                    Media desc = (Media) it.next();
                    if (null != desc.filename) {
                        sourceCode = sourceCode.replace("%audio" + numAudio + "_filename%", desc.filename);
                    }
                    if (null != desc.summary) {
                        sourceCode = sourceCode.replace("%audio" + numAudio + "_summary%", desc.summary);
                    } else {
                        sourceCode = sourceCode.replace("%audio" + numAudio + "_summary%", "");
                    }
                    numAudio++;
                }
                //Replace pictures
                List<Media> mediaToProcess = new ArrayList<>();

                // The main photo, if any, is put first so it becomes image1, with the additional
                // images after it.
                if (restrictedTourPOI.mainPhoto() != null)
                    mediaToProcess.add(restrictedTourPOI.mainPhoto());
                List<Media> mediasAdditional = restrictedTourPOI.mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryImage);
                Iterator<Media> imageIterator = mediasAdditional.iterator();
                while (imageIterator.hasNext()) {
                    // Add additional images after the main photo
                    mediaToProcess.add(imageIterator.next());
                }
                // Images are numbered from 1, and each filename gets the "_XL.jpg" suffix. With a
                // main photo "front" and one additional "side", %image1_filename% becomes
                // "front_XL.jpg" and %image2_filename% becomes "side_XL.jpg". Without a main
                // photo, "side" would become image1.
                int numImage = 1;
                imageIterator = mediaToProcess.iterator();
                while (imageIterator.hasNext()) {
                    Media desc = imageIterator.next();
                    if (null != desc.filename) {
                        sourceCode = sourceCode.replace("%image" + numImage + "_filename%", desc.filename + "_XL.jpg");
                    }
                    if (null != desc.summary) {
                        sourceCode = sourceCode.replace("%image" + numImage + "_summary%", desc.summary);
                    } else {
                        sourceCode = sourceCode.replace("%image" + numImage + "_summary%", "");
                    }
                    numImage++;
                }
                //Replace slideshow block
                if (restrictedTourPOI.additionalMediasCount() > 0) {
                    // Each block below is toggled by replacing its placeholder with a CSS display
                    // value: "inherit" when the POI has that content and "none" otherwise.
                    sourceCode = sourceCode.replace("%display_slideshow%", "display:inherit;");
                } else {
                    sourceCode = sourceCode.replace("%display_slideshow%", "display:none;");
                }

                //Replace map
                if (restrictedTourPOI.map_points.size() > 0)
                    sourceCode = sourceCode.replace("%display_map%", "display:inherit;");
                else
                    sourceCode = sourceCode.replace("%display_map%", "display:none;");
                //Replace transcript
                if (restrictedTourPOI.long_text != null && restrictedTourPOI.long_text.length() > 0)
                    sourceCode = sourceCode.replace("%display_transcript%", "display:inherit;");
                else
                    sourceCode = sourceCode.replace("%display_transcript%", "display:none;");
                //Replace video
                if (restrictedTourPOI.mainVideo() != null)
                    sourceCode = sourceCode.replace("%display_video%", "display:inherit;");
                else
                    sourceCode = sourceCode.replace("%display_video%", "display:none;");

                //Replace related pois
                if (restrictedTourPOI.related_pois_idx != null && restrictedTourPOI.related_pois_idx.size() > 0)
                    sourceCode = sourceCode.replace("%display_more%", "display:inherit;");
                else
                    sourceCode = sourceCode.replace("%display_more%", "display:none;");

                // The web view is looked up only on this path, after the template has been fully
                // filled, so the page receives no raw placeholders for the fields handled above.
                webController = view.findViewById(R.id.poi_web_view);
                webController.loadTemplate("", sourceCode, assetManager, this);
                webController.getSettings().setJavaScriptEnabled(true);
                // The bridge is given the POI, the content, the structure and this fragment, so
                // that scripts calling window.App can work with the current POI.
                JavascriptInterface javascriptInterface = new JavascriptInterface(getActivity().getApplicationContext(), restrictedTourPOI, appContent, this, appStructure);
                webController.addJavascriptInterface(javascriptInterface, "App");

            }
        }

        // Runs whenever a POI was found, whether or not a template was loaded.
        initAudio();
    }

    /**
     * The style is looked up first by the simple class name and then by the fully qualified name.
     * Each key that is present overrides one progress color or thumb file inherited from the base;
     * keys that are missing keep the base values.
     */
    @Override
    protected void initDesign(String className) {
        super.initDesign(className);

        classStyleDescription = appStructure.getClassStyleDescription(className);
        if (classStyleDescription == null) {
            classStyleDescription = (appStructure.getClassStyleDescription(this.getClass().getName()));
        }
        if (classStyleDescription != null) {
            if (classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar)) != null) {
                COLOR_PROGRESS = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar));
            }

            if (classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar_background)) != null) {
                COLOR_BACKGROUND_PROGRESS = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar_background));
            }

            if (classStyleDescription.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb)) != null) {
                COLOR_FILTER_PROGRESS_THUMB = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb));
            }


            if (classStyleDescription.getDescription(resourceString(R.string.poi_file_progress_thumb)) != null) {
                FILE_PROGRESS_THUMB = (String) classStyleDescription.getDescription(resourceString(R.string.poi_file_progress_thumb));
            }



            // The time label and audio background are styled only if the layout contains them.
            // Color.parseColor throws IllegalArgumentException on a malformed color string.
            timeAudio = view.findViewById(R.id.time_remaining);

            if (timeAudio != null && classStyleDescription.getDescription(resourceString(R.string.poi_color_audio_text_time_remaining)) != null) {
                timeAudio.setTextColor(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.poi_color_audio_text_time_remaining))));
            }

            audioLayout = view.findViewById(R.id.background_audio);
            if (audioLayout != null && classStyleDescription.getDescription(resourceString(R.string.poi_background_audio)) != null) {
                audioLayout.setBackground(assetManager.getColorDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_background_audio))));
            }

        }


        // This runs even when no style was found, so the layout must contain btn_sound or the next
        // line throws. The button background is built from btn_pause.png and btn_play.png.
        btnAudio = view.findViewById(R.id.btn_sound);
        btnAudio.setBackgroundDrawable(assetManager.getStateListDrawable().checked("btn_pause.png").inverse("btn_play.png"));



    }

    /**
     * Left empty on purpose: the web view's loading progress is not shown.
     */
    @Override
    public void onUrlLoadProgress(int progress, int max) {
        // Progress is not displayed
    }

    /**
     * Sends an analytics event for each URL, then parses it with java.net.URI, so a malformed URL
     * throws URISyntaxException to the caller. UrlManager chooses which callback below to run, and
     * the callbacks capture url for use in logging and the default action.
     */
    @Override
    public void onUrlCall(String url) throws URISyntaxException {
        AnalyticsUtils.get().sendUrlOpen(url);
        UrlManager.Companion.onUrlCall(getActivity(), new URI(url), restrictedTourPOI.title, true, new UrlInterface() {
            @Override
            public void onStartAudio(String filename) {
                // A named file is played by a new player that is not kept in a field and whose
                // listener ignores its events. Without a filename, the fragment's own audioPlayer
                // is restarted, if it exists.
                if (filename!=null){
                    new SMAAudioPlayer(getActivity(), assetManager, filename, new SMAAudioPlayerListener() {
                        @Override
                        public void onSongProgress(int current, int max) {

                        }

                        @Override
                        public void onSongFinish(int count) {

                        }
                    }).start();
                }else if (audioPlayer!=null){
                    audioPlayer.start();
                }
            }

            @Override
            public void onStartVideo(String filename) {
                // The title comes from the view controller's default_title entry. It is empty when
                // there is no viewController or no such entry, which is the case whenever the POI
                // came directly from the arguments and no viewController was set.
                if (filename != null) {
                    String title="";
                    if (viewController!=null && viewController.getDescription(resourceString(R.string.default_title)) != null) {
                        title = (String) viewController.getDescription(resourceString(R.string.default_title));
                    }
                    startFragment(StructureManager.getVideoViewController(getActivity(), title, filename), null);
                } else if (restrictedTourPOI.mainVideo() != null) {
                    startFragment(StructureManager.getVideoViewController(getActivity(), restrictedTourPOI.title, restrictedTourPOI.mainVideo().filename), null);
                }
            }
            @Override
            public void onLaunchMap() {
                Map desc;
                // The map opens only if both the POI's tour and that tour's map exist; otherwise
                // the call does nothing.
                if (appContent.getTour(restrictedTourPOI.tour_idx) != null && appContent.getMap(appContent.getTour(restrictedTourPOI.tour_idx).map_idx) != null) {
                    desc = appContent.getMap(appContent.getTour(restrictedTourPOI.tour_idx).map_idx);
                    startFragment(StructureManager.getMapViewController(getActivity(),
                            desc.getEngine(), restrictedTourPOI.title, restrictedTourPOI.tour_idx, restrictedTourPOI.idx), null);
                }
            }

            @Override
            public void onLaunchSlideshow() {
                // The POI is passed along, so startFragment uses the two-argument replaceFragment
                // and the media pager gets the POI.
                startFragment(StructureManager.getMediaPagerViewController(getActivity()), restrictedTourPOI);
            }

            @Override
            public void onLaunchRelatedPois() {
                // Exactly one related POI opens it directly in the current tour, while several
                // open a related-POI list. An empty list does nothing.
                if(restrictedTourPOI.related_pois_idx.size() > 0) {
                    if(restrictedTourPOI.related_pois_idx.size() == 1){
                        POI poi = appSession.appContent.getPOI(restrictedTourPOI.related_pois_idx.get(0));
                        // This local shadows the field, which is why the outer POI is reached
                        // through POIWebViewFragment.this.
                        RestrictedTourPOI restrictedTourPOI;
                        if(poi.getMapIdx() != null){
                            Tour tour = appSession.appContent.getTour(POIWebViewFragment.this.restrictedTourPOI.tour_idx);
                            // Both branches end up with the current tour index: this one takes it
                            // from the Tour object found under that same index.
                            restrictedTourPOI = new RestrictedTourPOI(poi, tour.idx);

                        }else {
                            restrictedTourPOI = new RestrictedTourPOI(poi, POIWebViewFragment.this.restrictedTourPOI.tour_idx);
                        }


                        ((MainActivity) getActivity()).replaceFragment(StructureManager.getPOIViewController(getActivity(), restrictedTourPOI.title, restrictedTourPOI.player_type, restrictedTourPOI.tour_idx, restrictedTourPOI.idx));
                    } else {
                        ((MainActivity) getActivity()).replaceFragment(StructureManager.getListRelatedPOIViewController(getActivity(), POIWebViewFragment.this.restrictedTourPOI.tour_idx, POIWebViewFragment.this.restrictedTourPOI.title, POIWebViewFragment.this.restrictedTourPOI.related_pois_idx, 1));
                    }

                }
            }

            @Override
            public void onLaunchTranscript() {
                // The dialog receives the POI and the session index as arguments. It is shown only
                // while a FragmentManager is available.
                Bundle arguments = new Bundle();
                arguments.putSerializable("extra_restricted_tour_poi", restrictedTourPOI);
                arguments.putInt("extra_app_session_idx", appSessionIdx);
                LongTextDialogFragment longTextDialogFragment = new LongTextDialogFragment();
                longTextDialogFragment.setArguments(arguments);
                if (getFragmentManager() != null)
                    longTextDialogFragment.show(getFragmentManager().beginTransaction(), "LongTextDialogFragment");
            }

            @Override
            public void onLaunchPoi(int poiIdx) {
                // A NumberFormatException is logged together with the full URL to both Logcat and
                // SLF4J, and no screen is opened.
                try {
                    POI posDesc = appContent.getPOI(poiIdx);
                    startFragment(StructureManager.getPOIViewController(getActivity(), posDesc.title, posDesc.player_type, restrictedTourPOI.tour_idx, posDesc.idx), null);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "parse exception : wrong format exception : " + url);
                    LoggerFactory.getLogger(POIWebViewFragment.class).error("parse exception : wrong format exception : " + url);
                }
            }

            @Override
            public void onStartDefaultAction() {
                // Any URL that UrlManager does not map to another action opens in the app's own
                // web view controller, titled as in onStartVideo.
                Bundle arguments = new Bundle();
                String title="";
                if (viewController!=null && viewController.getDescription(resourceString(R.string.default_title)) != null) {
                title = (String) viewController.getDescription(resourceString(R.string.default_title));
                }

                startFragment(StructureManager.getWebViewController(getActivity(), url, title, false), null);
            }

            @Override
            public void onSkipIntroduction() {
                // do Nothing here

            }

            @Override
            public void onLaunchExternalWebPage() {

            }
        });
    }

    /**
     * Whenever a change to landscape is reported, the activity is asked to go back to portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * With a POI, the two-argument replaceFragment is used so that the next screen gets it;
     * otherwise the one-argument form is used. Objects.requireNonNull throws NullPointerException
     * if the fragment is no longer attached to an activity.
     */
    private void startFragment(ViewControllerDescription viewControllerDescription, @Nullable RestrictedTourPOI poi) {
        if (poi == null) {
            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(viewControllerDescription);
        } else {
            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(viewControllerDescription,poi);
        }
    }
}
