/*
 * Abstract base fragment for a point-of-interest screen: it resolves the POI from the fragment
 * arguments, styles the views from a per-class style description, fills the image, pager, short
 * text, action buttons, audio player, slideshow and previous/next bar, and pauses audio when the
 * page is left. initDesign stores the style description and the progress-bar colours;
 * initContentViews and initAudio read them, so they apply only if initDesign runs first.
 * initContentViews sets up the content and buttons and then calls initAudio, initBottomBar and
 * startAnimation, in that order. The audio progress callback and the seek-bar listener share the
 * slideshow timecode state. Navigation goes through MainActivity.replaceFragment, using
 * controllers built by StructureManager.
 */
package fr.solrivo.smartguide.ui.fragment.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager;
import fr.solrivo.smartguide.ui.components.player.SoundManagerView;
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment;
import fr.solrivo.smartguide.ui.fragment.MediaImageFragment;
import fr.solrivo.smartguide.utils.AnalyticsUtils;
import fr.solrivo.smartguide.utils.CalendarUtils;
import fr.solrivo.smartguide.utils.Favorites;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMADrawable;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener;
import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.utils.urls.UrlManager;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Base class for POI fragments.
 */
public abstract class POIBaseFragment extends BaseFragment {

    /**
     * Log tag used with android.util.Log; each message is also sent to an SLF4J logger for this
     * class.
     */
    private String TAG = "POIBaseFragment";

    /**
     * List of medias audios.
     */
    protected List<Media> audioList;

    /**
     * Audio player.
     */
    protected SMAAudioPlayer audioPlayer;

    /**
     * Player of the sound a link of the short text names; one at a time, released with the view.
     */
    protected SMAAudioPlayer linkAudioPlayer;

    /**
     * Main layout
     */
    protected View view;

    /**
     * Main audio layout
     */
    protected ConstraintLayout audioLayout;

    /**
     * Volume management layout
     */
    protected LinearLayout volumeLayout;

    /**
     * File name of the progress bar thumb drawable.
     */
    protected String FILE_PROGRESS_THUMB = "scrubber_control.png";

    /**
     * SMAAudioPlayer background color of progress bar.
     */
    protected String COLOR_BACKGROUND_PROGRESS = "#555555";

    /**
     * SMAAudioPlayer color of progress bar.
     */
    protected String COLOR_PROGRESS = "#ffffff";

    /**
     * SMAAudioPlayer color of progress bar thumb.
     */
    protected String COLOR_FILTER_PROGRESS_THUMB = "#ffffff";


    /**
     * View references looked up in initDesign and initContentViews. onDestroyView sets most of
     * them back to null, so code that runs outside those set-up passes has to check for null
     * before using them.
     */
    protected LinearLayout backgroundPOI;
    protected Button btnAdditionalImages;
    protected Button btnMap;
    protected Button btnRelatedPoi;
    protected Button btnLongText;
    protected Button btnVideo;
    protected Button btnUrl;
    protected Button btnFavorite;
    protected Button btnShare;
    protected ImageView imagePOI;
    protected FeatureCoverFlow coverflowGallery;
    protected SMAViewPager pagerImageGalleryPOI;
    protected TextView titlePOI;
    protected TextView shortTextPOI;
    protected SMAWebView shortTextPOIHtml;
    /**
     * Play/pause toggle. Its checked state mirrors audioPlayer through toggleSoundButton, onPause
     * and setUserVisibleHint, and its listener starts or pauses the player.
     */
    protected ToggleButton btnAudio;
    /**
     * Audio progress bar. If it is null when a progress callback arrives while the view still
     * exists, the callback looks it up again.
     */
    protected SeekBar seekBar;
    private SeekBar volumeSeekBar;
    /**
     * Set from the "initFromMap" entry of the view controller. When true, the map button stays
     * hidden even if the POI has map points.
     */
    protected boolean initFromMap = false;
    /**
     * Last value passed to setUserVisibleHint; a pager uses it to mark this page as shown or
     * hidden.
     */
    protected boolean isVisible = false;
    /**
     * Read from the style description. Any value above zero replaces the single main image with a
     * paged gallery of image media and is passed to each page's controller.
     */
    protected int carouselType = 0;
    /**
     * The current POI to print.
     */
    protected RestrictedTourPOI restrictedTourPOI;
    /**
     * Set only when the POI is rebuilt from the "extra_view_controller" argument. When a ready
     * RestrictedTourPOI is passed instead, it stays null, and the map flag, bottom bar and share
     * options depend on it.
     */
    protected ViewControllerDescription viewController;
    /**
     * Style entries for this fragment class, filled in initDesign. When it is null, the default
     * layout design is used and no carousel type is read.
     */
    protected ClassStyleDescription classStyleDescription;
    /**
     * Remaining-time label, updated on each progress callback with duration minus current
     * position.
     */
    protected TextView timeAudio;
    /**
     * Incremented once per audio progress callback and never reset in this class.
     */
    protected int timerCountSecondsForStatistics = 0;

    /**
     * Computed at the start of initContentViews from the number of tours; for example, 3 tours
     * give "FAV/12288".
     */
    private String KEY = null;

    /**
     * Optional volume control, created in initAudio only when the style enables it and destroyed
     * in onDestroyView.
     */
    private SoundManagerView soundManagerView;

    /**
     * Permission code once the POI is shared.
     * Returned in onRequestPermissionsResult
     */
    private static final int STORAGE_PERMISSION_SHARE_REQUEST_CODE = 40;

    //Map <timecode, mediaIdx>
    protected HashMap<Integer, Integer> slideShowAssociativeMap = new HashMap<>();
    /**
     * Slideshow timecodes in seconds, in the order they appear in the POI extras. The progress
     * callback uses the position of nextTimecode in this list to step to the following one.
     */
    protected ArrayList<Integer> slideShowTimecodes = new ArrayList<>();
    /**
     * Timecode in seconds whose image is shown once playback passes it. It starts at the first
     * parsed timecode and moves forward during playback and after a seek.
     */
    protected int nextTimecode = 0;
    /**
     * First parsed timecode. Before this second, the progress callback keeps showing the main
     * photo.
     */
    protected int firstTimecode = 0;

    /**
     * Builds the whole content pass. It resolves restrictedTourPOI, parses the slideshow extras,
     * binds the image or pager, the short text and every action button, then sets up audio, the
     * bottom bar and the button animation. Nothing is bound when no POI can be resolved.
     */
    @Override
    protected void initContentViews() {
        // Recomputed on every call from the current tour count.
        KEY = "FAV/" + (appContent.tours.size() * 4096);

        // The arguments carry either a serialized RestrictedTourPOI or a view-controller
        // description to rebuild it from. Without arguments, restrictedTourPOI keeps its current
        // value.
        Bundle bundle = getArguments();
        if (bundle != null) {
            restrictedTourPOI = (RestrictedTourPOI) bundle.getSerializable("extra_restricted_tour_poi");
            if (restrictedTourPOI == null) {
                // Fallback path: the POI index and tour index are read from the description. The
                // casts to int assume the entries are stored as integers.
                viewController = ((ViewControllerDescription) bundle.getSerializable("extra_view_controller"));
                // Prefers the global_tour_idx entry; when it is missing, it uses the global_tour
                // entry instead.
                int tour_idx = viewController.getDescription(getString(R.string.global_tour_idx)) != null ?
                        (int) viewController.getDescription(getString(R.string.global_tour_idx)) :
                        (int) viewController.getDescription(getString(R.string.global_tour));

                int poi_idx = (int) viewController.getDescription(getString(R.string.poi_poi_idx));
                POI poi = appContent.getPOI(poi_idx);
                restrictedTourPOI = new RestrictedTourPOI(poi, tour_idx);
            }
        }
        // classStyleDescription is filled in initDesign, so the carousel type is read here only if
        // that pass has already run.
        if (classStyleDescription != null) {
            if (classStyleDescription.getDescription(getString(R.string.poi_int_carousel_type)) != null) {
                carouselType = (int) classStyleDescription.getDescription(getString(R.string.poi_int_carousel_type));
            }
        }

        // Everything below needs a POI; without one, only an error is logged.
        if (restrictedTourPOI != null) {

            // Extras have the form "slideshow,media:seconds,...". For example,
            // "slideshow,3:5,7:20" gives timecodes [5, 20], map {5→3, 20→7}, and sets nextTimecode
            // and firstTimecode to 5. Extras whose first token is not "slideshow" leave both
            // collections empty.
            if (restrictedTourPOI.extras != null) {
                String[] splitted = restrictedTourPOI.extras.split(",");
                slideShowAssociativeMap = new HashMap<>();
                slideShowTimecodes = new ArrayList<>();
                if (splitted[0].equals("slideshow")) {
                    for (String extra : splitted) {
                        if (!extra.equals("slideshow")) {
                            String splittedForSlideShow[] = extra.split(":");
                            // Tokens that are not exactly two all-digit parts, such as "3:x" or
                            // "3:5:9", are skipped without error.
                            if (splittedForSlideShow.length == 2 && splittedForSlideShow[0].matches("[0-9]+") && splittedForSlideShow[1].matches("[0-9]+")) {
                                slideShowTimecodes.add(Integer.valueOf(splittedForSlideShow[1]));
                                slideShowAssociativeMap.put(Integer.valueOf(splittedForSlideShow[1]), Integer.valueOf(splittedForSlideShow[0]));
                                // Both values are filled only while they are still 0, so they take
                                // the first parsed timecode with a nonzero value.
                                if (nextTimecode == 0) {
                                    nextTimecode = Integer.valueOf(splittedForSlideShow[1]);
                                }
                                if (firstTimecode == 0) {
                                    firstTimecode = Integer.valueOf(splittedForSlideShow[1]);
                                }
                            }
                        }
                    }
                }
            }
            // Display image if not zero
            imagePOI = (ImageView) view.findViewById(R.id.poi_image);
            // Layouts without poi_image skip this block. A POI without a main photo hides the
            // image view.
            if (imagePOI != null) {
                if (restrictedTourPOI.mainPhoto() != null) {
                    // Loads the main photo through Glide, using the asset name that Utils picks
                    // for variant 3.
                    SMADrawable drawable = assetManager.getDrawable(Utils.getImageNameToLoad(restrictedTourPOI.mainPhoto().filename, 3, assetManager));
                    Glide.with(getActivity().getApplicationContext())
                            .load(drawable)
                            .into(imagePOI);

                    // Tapping the image records an analytics event and opens a full media view of
                    // the main photo.
                    imagePOI.setOnClickListener(v -> {
                        AnalyticsUtils.get().sendMediaOpen(restrictedTourPOI.mainPhoto().idx + "", "image");
                        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMediaImageViewController(getActivity().getApplicationContext(), restrictedTourPOI.title, restrictedTourPOI.mainPhoto().idx));
                    });
                } else {
                    imagePOI.setVisibility(View.GONE);
                }
            }

            pagerImageGalleryPOI = (SMAViewPager) view.findViewById(R.id.poi_pager);
            // The pager is used only when the layout has one and carouselType is positive. It
            // replaces the single image, which is then hidden.
            if (pagerImageGalleryPOI != null && carouselType > 0) {
                if (imagePOI != null) {
                    imagePOI.setVisibility(View.GONE);
                }

                pagerImageGalleryPOI.setVisibility(View.VISIBLE);
                // load medias into view pager
                List<Fragment> fragmentList = new ArrayList<>();
                // One MediaImageFragment is made per image media, in the order of medias_roles.
                // Media with the list role are left out.
                for (Media.MediaRole mediaRole : restrictedTourPOI.medias_roles) {
                    // Only image media count here; audio and video media of the POI are not paged.
                    if (mediaRole.media.media_category == Media.MediaCategory.MediaCategoryImage && mediaRole.role != Media.MediaRoleType.MediaRoleList) {

                        try {
                            Bundle bundleMediaImage = new Bundle();
                            bundleMediaImage.putSerializable("extra_view_controller", StructureManager.getImageViewController(getActivity().getApplicationContext(), mediaRole.media_idx, carouselType));
                            bundleMediaImage.putInt("extra_app_session_idx", appSessionIdx);
                            Fragment mediaImageFragment = new MediaImageFragment();
                            mediaImageFragment.setArguments(bundleMediaImage);
                            fragmentList.add(mediaImageFragment);
                        } catch (Fragment.InstantiationException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Fragments are hosted by the child fragment manager, so their lifecycle follows
                // this fragment.
                pagerImageGalleryPOI.fragmentManager(getChildFragmentManager()).setFragments(fragmentList).create();

                // Add listener to display number of pages if there are more than one image
                TextView pageNumber = (TextView) view.findViewById(R.id.page_number);
                // The counter starts at the first page. For example, with 3 images it reads "1/3".
                String pageNumberString = "1/" + fragmentList.size();
                if (pageNumber != null) {
                    pageNumber.setText(pageNumberString);
                    pageNumber.setVisibility(View.VISIBLE);

                }

                pagerImageGalleryPOI.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (pageNumber != null) {
                            // Positions are zero-based, so selecting position 2 of 3 shows "3/3".
                            String pageNumberString = (position + 1) + "/" + fragmentList.size();
                            pageNumber.setText(pageNumberString);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }

            // Title
            titlePOI = (TextView) view.findViewById(R.id.poi_title);
            shortTextPOI = (TextView) view.findViewById(R.id.poi_short_text);
            shortTextPOIHtml = (SMAWebView) view.findViewById(R.id.poi_short_text_html);
            // The HTML short text is rendered only when the layout has both the plain and the HTML
            // short-text views and the text is not empty.
            if (shortTextPOI != null && shortTextPOIHtml != null) {
                // Short text and audio player
                if (!restrictedTourPOI.short_text.isEmpty()) {
                    // The HTML is assembled from the template_shorttext_smartguide.html asset. If
                    // the template is missing, htmlString stays empty, so the CSS replacement
                    // below changes nothing.
                    String htmlString = "";
                    InputStream inputStreamShortTextTemplate = assetManager.getInputStream("template_shorttext_smartguide.html");
                    if (inputStreamShortTextTemplate != null) {
                        String template = Utils.getStringFromInputStream(inputStreamShortTextTemplate);
                        // Inserts the raw short text, including any markup it contains, in place
                        // of the %shorttext% placeholder.
                        htmlString = template.replace("%shorttext%", restrictedTourPOI.short_text);
                    }
                    InputStream inputStreamShortTextTemplateCSS = assetManager.getInputStream("template.css");
                    if (inputStreamShortTextTemplateCSS != null) {
                        String css = Utils.getStringFromInputStream(inputStreamShortTextTemplateCSS);
                        // Inlines the template.css content in place of the %css% placeholder.
                        htmlString = htmlString.replace("%css%", css);
                    }

                    // Links inside the short text come back through onUrlCall. UrlManager then
                    // decodes the URI and calls the matching UrlInterface method below.
                    shortTextPOIHtml.loadTemplate(htmlString, assetManager, new SMAWebViewListener() {
                        @Override
                        public void onUrlLoadProgress(int newProgress, int maxProgress) {

                        }

                        @Override
                        public void onUrlCall(String urlString) throws URISyntaxException {
                            // The main audio is paused before a link is handled, and the toggle is
                            // resynced so it shows the paused state.
                            if (audioPlayer != null) {
                                audioPlayer.pause();
                                toggleSoundButton();
                            }
                            // A malformed link makes new URI throw URISyntaxException, which
                            // onUrlCall declares and passes on to its caller.
                            UrlManager.Companion.onUrlCall(getActivity(), new URI(urlString), restrictedTourPOI.title, true, new UrlInterface() {
                                @Override
                                public void onSkipIntroduction() {

                                }

                                @Override
                                public void onStartAudio(String audioRelativePath) {
                                    // A given path plays on a separate player that is not tied to
                                    // the seek bar or toggle, and replaces the previous one. A null
                                    // path resumes the main player paused in onUrlCall.
                                    if (audioRelativePath != null) {
                                        if (linkAudioPlayer != null) {
                                            linkAudioPlayer.release();
                                        }
                                        // Uses the constructor that takes a relative path. Its
                                        // listener callbacks are empty, so this player has no
                                        // progress display.
                                        linkAudioPlayer = new SMAAudioPlayer(getActivity(), assetManager,
                                                audioRelativePath, new SMAAudioPlayerListener() {
                                            @Override
                                            public void onSongFinish(int numberPlays) {

                                            }

                                            @Override
                                            public void onSongProgress(int actualTime, int maxTime) {

                                            }
                                        });
                                        linkAudioPlayer.start();
                                    } else {
                                        // Reached only with a null path, which is the case the
                                        // existing comment calls resume.
                                        if (audioRelativePath == null && audioPlayer != null) {
                                            audioPlayer.start();
                                        }
                                    }
                                }

                                @Override
                                public void onStartVideo(@Nullable String pathVideo) {
                                    // A null path opens the POI's main video, if there is one.
                                    // Otherwise the storage and asset prefixes are removed so the
                                    // video controller receives a relative path.
                                    if (pathVideo == null) {
                                        if (restrictedTourPOI.mainVideo() != null) {
                                            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getVideoViewController(getActivity(),
                                                    restrictedTourPOI.title, restrictedTourPOI.mainVideo().filename));
                                        }
                                    } else {
                                        String cleanPath = pathVideo.replace(assetManager.getExternalPrivateStorageSuffix(), "").
                                                replace(assetManager.getExternalPublicStorageSuffix(), "").
                                                replace(assetManager.getAssetsSuffix(), "").
                                                replace(assetManager.getObbSuffix(), "").
                                                replace(assetManager.getExtensionDirectory(), "").
                                                replace("file://", "");
                                        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getVideoViewController(getActivity(),
                                                restrictedTourPOI.title, cleanPath));
                                    }
                                }

                                @Override
                                public void onLaunchPoi(int poiIdx) {
                                    // Opens the POI with that index using tour index 0. A
                                    // NumberFormatException raised here is logged with the link
                                    // URL, and the link then does nothing.
                                    try {
                                        POI poi = appContent.getPOI(poiIdx);
                                        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPOIViewController(getActivity().getApplicationContext(), poi.title, poi.player_type, 0, poi.idx));
                                    } catch (NumberFormatException e) {
                                        Log.e(TAG, "parse exception : wrong format exception : " + urlString);
                                        LoggerFactory.getLogger(POIBaseFragment.class).error("parse exception : wrong format exception : " + urlString);
                                    }
                                }

                                @Override
                                public void onLaunchMap() {
                                    // Looks up the map of the current POI's tour and opens it for
                                    // this POI.
                                    Map map = appContent.getMap(appContent.getTour(restrictedTourPOI.tour_idx).map_idx);
                                    ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMapViewController(getActivity(), map.getEngine(), restrictedTourPOI.title, restrictedTourPOI.tour_idx, restrictedTourPOI.idx));
                                }

                                // Opens the media pager for the current POI, as the
                                // additional-images button does.
                                @Override
                                public void onLaunchSlideshow() {
                                    ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMediaPagerViewController(getActivity()), restrictedTourPOI);
                                }

                                @Override
                                public void onLaunchRelatedPois() {
                                    // With one related POI, it opens that POI directly; with more,
                                    // it opens a list. Unlike the related-POIs button, the tour
                                    // always comes from the current POI, whether or not the
                                    // related POI has a map.
                                    if (restrictedTourPOI.related_pois_idx.size() > 0) {
                                        if (restrictedTourPOI.related_pois_idx.size() == 1) {
                                            POI poi = appSession.appContent.getPOI(restrictedTourPOI.related_pois_idx.get(0));
                                            RestrictedTourPOI relatedPOI;
                                            if (poi.getMapIdx() != null) {
                                                Tour tour = appSession.appContent.getTour(restrictedTourPOI.tour_idx);
                                                relatedPOI = new RestrictedTourPOI(poi, tour.idx);
                                            } else {
                                                relatedPOI = new RestrictedTourPOI(poi, restrictedTourPOI.tour_idx);
                                            }
                                            ((MainActivity) getActivity()).replaceFragment(StructureManager.getPOIViewController(getActivity(), relatedPOI.title, relatedPOI.player_type, relatedPOI.tour_idx, relatedPOI.idx));
                                        } else {
                                            ((MainActivity) getActivity()).replaceFragment(StructureManager.getListRelatedPOIViewController(getActivity(),
                                                    restrictedTourPOI.tour_idx,
                                                    restrictedTourPOI.title,
                                                    restrictedTourPOI.related_pois_idx, 1));
                                        }
                                    }
                                }

                                @Override
                                public void onLaunchTranscript() {
                                    // Link actions can open the same long-text dialog as the
                                    // transcript button.
                                    launchLongText();
                                }

                                @Override
                                public void onLaunchExternalWebPage() {
                                }

                                @Override
                                public void onStartDefaultAction() {
                                }
                            });
                        }
                    });
                    // Once the HTML short text is loaded, the layout's poi_content view is hidden.
                    if (view.findViewById(R.id.poi_content) != null) {
                        view.findViewById(R.id.poi_content).setVisibility(View.GONE);
                    }
                }
            }

            // Button additional media pager
            btnAdditionalImages = (Button) view.findViewById(R.id.poi_button_additional_media);
            if (btnAdditionalImages != null) {
                // Shown only when the POI has additional media; tapping it opens the media pager
                // for this POI.
                if (restrictedTourPOI.additionalMediasCount() > 0) {
                    btnAdditionalImages.setBackground(Utils.getIconStateList("player_slideshow.png", "", assetManager));
                    btnAdditionalImages.setVisibility(View.VISIBLE);
                    btnAdditionalImages.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_GALLERY));
                    btnAdditionalImages.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMediaPagerViewController(getActivity().getApplicationContext()), restrictedTourPOI);
                        }
                    });
                } else {
                    btnAdditionalImages.setVisibility(View.GONE);
                }

            }

            // Button map
            btnMap = (Button) view.findViewById(R.id.poi_button_map);
            // The flag is read only when the POI came from a view-controller description.
            if (viewController != null && viewController.getDescription("initFromMap") != null) {
                initFromMap = (boolean) viewController.getDescription("initFromMap");
            }
            if (btnMap != null) {
                // Hidden when the POI has no map points or the screen was opened from the map.
                if (restrictedTourPOI.map_points.size() > 0 && !initFromMap) {
                    // Also hidden when the tour or its map cannot be found, so the click handler
                    // below always has a map.
                    if (appContent.getTour(restrictedTourPOI.tour_idx) == null || appContent.getMap(appContent.getTour(restrictedTourPOI.tour_idx).map_idx) == null) {
                        btnMap.setVisibility(View.GONE);
                    } else {
                        // The map is looked up once here and captured by the click listener.
                        Map map = appContent.getMap(appContent.getTour(restrictedTourPOI.tour_idx).map_idx);
                        btnMap.setBackground(Utils.getIconStateList("player_map.png", "", assetManager));
                        btnMap.setVisibility(View.VISIBLE);
                        btnMap.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_MAP));
                        btnMap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getMapViewController(getActivity().getApplicationContext(), map.getEngine(), restrictedTourPOI.title, restrictedTourPOI.tour_idx, restrictedTourPOI.idx));
                            }
                        });
                    }
                } else {
                    btnMap.setVisibility(View.GONE);
                }

            }

            // Button info
            btnLongText = (Button) view.findViewById(R.id.poi_button_long_text);
            if (btnLongText != null) {
                // Shown only for a non-empty long text; a null or empty one hides it.
                if (restrictedTourPOI.long_text != null && restrictedTourPOI.long_text.length() > 0) {
                    btnLongText.setBackground(Utils.getIconStateList("player_transcript.png", "", assetManager));
                    btnLongText.setVisibility(View.VISIBLE);
                    btnLongText.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_TRANSCRIPT));
                    btnLongText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchLongText();
                        }
                    });
                } else {
                    btnLongText.setVisibility(View.GONE);
                }
            }

            // Button video
            btnVideo = (Button) view.findViewById(R.id.poi_button_video);
            if (btnVideo != null) {
                // Depends on the POI having a main video; its filename is passed to the video
                // controller.
                if (restrictedTourPOI.mainVideo() != null) {
                    btnVideo.setBackground(Utils.getIconStateList("player_video.png", "", assetManager));
                    btnVideo.setVisibility(View.VISIBLE);
                    btnVideo.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_VIDEO));
                    btnVideo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AnalyticsUtils.get().sendMediaOpen(restrictedTourPOI.mainVideo().idx + "", "video");
                            ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getVideoViewController(getActivity().getApplicationContext(), restrictedTourPOI.title, restrictedTourPOI.mainVideo().filename));
                        }
                    });
                } else {
                    btnVideo.setVisibility(View.GONE);
                }
            }

            // Button URL
            btnUrl = (Button) view.findViewById(R.id.poi_button_url);
            if (btnUrl != null) {
                // Shown only for a non-empty button_url. Each tap records the URL in analytics
                // before opening it.
                if (restrictedTourPOI.button_url != null && restrictedTourPOI.button_url.length() > 0) {
                    btnUrl.setBackground(Utils.getIconStateList("player_generic.png", "", assetManager));
                    btnUrl.setVisibility(View.VISIBLE);
                    btnUrl.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_ADDITIONAL_URL));
                    btnUrl.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AnalyticsUtils.get().sendUrlOpen(restrictedTourPOI.button_url);
                            // Media and store links are opened outside the app
                            if (
                                    restrictedTourPOI.button_url.contains("youtube") ||
                                            restrictedTourPOI.button_url.contains("medias") ||
                                            restrictedTourPOI.button_url.contains("export/player") ||
                                            restrictedTourPOI.button_url.contains("dailymotion") ||
                                            restrictedTourPOI.button_url.contains("vimeo") ||
                                            restrictedTourPOI.button_url.contains("spotify") ||
                                            restrictedTourPOI.button_url.contains("play.google.com")) {
                                // The URL is handed to any app that handles ACTION_VIEW. For
                                // example, a URL containing "vimeo" opens outside the app, while
                                // other URLs open in the in-app web view.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(restrictedTourPOI.button_url));
                                startActivity(intent);
                            } else {
                                ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getWebViewController(getActivity().getApplicationContext(), restrictedTourPOI.button_url, restrictedTourPOI.title, true));
                            }
                        }
                    });
                } else {
                    btnUrl.setVisibility(View.GONE);
                }
            }

            // Button favorite
            btnFavorite = (Button) view.findViewById(R.id.poi_button_favorite);
            if (btnFavorite != null) {
                // Favorites are keyed "tourIdx:poiIdx", so POI 15 in tour 2 is "2:15". The same
                // POI in another tour is a separate favorite.
                if (Favorites.isPoiFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx)) {
                    btnFavorite.setBackground(Utils.getIconStateList("player_bookmark_selected.png", "", assetManager));
                } else {
                    btnFavorite.setBackground(Utils.getIconStateList("player_bookmark.png", "", assetManager));
                }

                // Visibility follows the app-wide favorites switch, but the icon and click
                // listener are set either way.
                if (!appStructure.favoritesEnabled) {
                    btnFavorite.setVisibility(View.GONE);
                } else {
                    btnFavorite.setVisibility(View.VISIBLE);
                }

                btnFavorite.setContentDescription("Add the POI to favorites");

                // Reads the stored state again on each tap, then flips it and swaps the icon, so
                // the icon follows the stored value.
                btnFavorite.setOnClickListener(v -> {
                    if (Favorites.isPoiFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx)) {
                        Favorites.removePoiAsFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx, appContent);
                        btnFavorite.setBackground(Utils.getIconStateList("player_bookmark.png", "", assetManager));
                    } else {
                        Favorites.addPoiAsFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx, appContent);
                        btnFavorite.setBackground(Utils.getIconStateList("player_bookmark_selected.png", "", assetManager));
                    }
                });
            }

            // Button related POIs
            btnRelatedPoi = (Button) view.findViewById(R.id.poi_button_related_poi);
            if (btnRelatedPoi != null) {
                // Needs a non-null, non-empty related list. The click path below relies on this to
                // read index 0.
                if (restrictedTourPOI.related_pois_idx != null && restrictedTourPOI.related_pois_idx.size() > 0) {
                    btnRelatedPoi.setBackground(Utils.getIconStateList("player_more.png", "", assetManager));
                    btnRelatedPoi.setVisibility(View.VISIBLE);
                    btnRelatedPoi.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_SONS));
                    btnRelatedPoi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Because the button exists only for a non-empty list, this branch
                            // means exactly one related POI.
                            if (restrictedTourPOI.related_pois_idx.size() <= 1) {
                                POI poi = appContent.getPOI(restrictedTourPOI.related_pois_idx.get(0));
                                RestrictedTourPOI relatedPOI;
                                // A related POI that has a map is opened in the tour that map
                                // belongs to. Otherwise it stays in the current tour.
                                if (poi.getMapIdx() != null) {
                                    Map map = appContent.getMap(poi.getMapIdx());
                                    Tour tour = map.getTour(appContent);
                                    relatedPOI = new RestrictedTourPOI(poi, tour.idx);
                                } else {
                                    relatedPOI = new RestrictedTourPOI(poi, restrictedTourPOI.tour_idx);
                                }
                                ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPOIViewController(getActivity(), relatedPOI.title, relatedPOI.player_type, relatedPOI.tour_idx, relatedPOI.idx));
                            } else {
                                ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getListRelatedPOIViewController(getActivity().getApplicationContext(),
                                        restrictedTourPOI.tour_idx,
                                        restrictedTourPOI.title,
                                        restrictedTourPOI.related_pois_idx, 1));
                            }
                        }
                    });
                } else {
                    btnRelatedPoi.setVisibility(View.GONE);
                }
            }

            // Button share
            btnShare = (Button) view.findViewById(R.id.poi_button_share);
            // The share button is visible whenever the layout has it; share() itself returns early
            // when there is no main photo.
            if (btnShare != null) {
                btnShare.setBackground(Utils.getIconStateList("player_share.png", "", assetManager));
                btnShare.setOnClickListener(v -> {
                    //Check if permission granted on Android 6 or above, if permissions granted, start share otherwise ask for permissions.
                    //Permission has to be defined in Manifest
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only read access is checked, but both storage permissions are requested
                        // together.
                        if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            // The request code sent here comes back in onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_SHARE_REQUEST_CODE);
                        } else {
                            share();
                        }
                    } else {
                        // Below Android 6, permissions are granted at install time, so sharing
                        // starts directly.
                        share();
                    }

                });
            }

            // The order matters: startAnimation animates only the buttons that are visible now, so
            // it must run after every button above has set its visibility.
            initAudio();
            initBottomBar();
            startAnimation();
        } else {
            // Without a POI, no views are bound, no audio is set up and no animation starts.
            Log.e(TAG, "Error initContentViews : restrictedTourPOI is null");
            LoggerFactory.getLogger(POIBaseFragment.class).error("Error initContentViews : restrictedTourPOI is null");
        }
    }

    /**
     * Pops the visible action buttons in one after another. Each starts at scale 0 and overshoots
     * to full size.
     */
    protected void startAnimation() {
        List<Button> buttons = new ArrayList<>();

        // Buttons are staggered in this fixed order. It is not the layout order, and hidden
        // buttons are skipped without leaving a gap.
        if (btnMap != null && btnMap.getVisibility() == View.VISIBLE) {
            buttons.add(btnMap);
        }
        if (btnAdditionalImages != null && btnAdditionalImages.getVisibility() == View.VISIBLE) {
            buttons.add(btnAdditionalImages);
        }

        if (btnLongText != null && btnLongText.getVisibility() == View.VISIBLE) {
            buttons.add(btnLongText);
        }

        if (btnVideo != null && btnVideo.getVisibility() == View.VISIBLE) {
            buttons.add(btnVideo);
        }

        if (btnRelatedPoi != null && btnRelatedPoi.getVisibility() == View.VISIBLE) {
            buttons.add(btnRelatedPoi);
        }

        if (btnUrl != null && btnUrl.getVisibility() == View.VISIBLE) {
            buttons.add(btnUrl);
        }

        if (btnFavorite != null && btnFavorite.getVisibility() == View.VISIBLE) {
            buttons.add(btnFavorite);
        }

        if (btnShare != null && btnShare.getVisibility() == View.VISIBLE) {
            buttons.add(btnShare);
        }

        // The base duration comes from a resource so all animations can be tuned together.
        int baseTime = getResources().getInteger(R.integer.animation_base_time);
        int index = 1;
        for (Button button : buttons) {
            button.setScaleX(0f);
            button.setScaleY(0f);
            // Integer arithmetic. For example, with baseTime 300, each button takes 200 ms and the
            // buttons start at 250, 350, 450 ms and so on.
            button.animate()
                    .setDuration(baseTime * 2 / 3)
                    .setStartDelay(baseTime * index / 3 + (baseTime / 2))
                    .setInterpolator(new OvershootInterpolator())
                    .scaleX(1f)
                    .scaleY(1f)
                    .start();
            index++;
        }
    }

    /**
     * Builds the audio list and the player, and binds the toggle, seek bar, remaining-time label
     * and optional volume control. With no audio, it only hides the audio layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void initAudio() {
        // The main audio comes first, followed by the additional audio media. Only the first entry
        // is loaded into the player.
        audioList = new ArrayList<>();
        if (restrictedTourPOI.mainAudio() != null) {
            audioList.add(restrictedTourPOI.mainAudio());
        }
        // Additional audio media are those with the additional role and the audio category.
        List<Media> media = restrictedTourPOI.mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryAudio);
        for (Media medium : media) {
            audioList.add(medium);
            Log.d(TAG, "filename : " + medium.filename);
            LoggerFactory.getLogger(POIBaseFragment.class).debug("filename : " + medium.filename);
        }
        // With at least one audio, the layout is shown. The player is created only if the layout
        // also has the btn_sound toggle.
        if (audioList.size() > 0) {
            audioLayout = (ConstraintLayout) view.findViewById(R.id.background_audio);
            if (audioLayout != null) {
                volumeLayout = (LinearLayout) audioLayout.findViewById(R.id.audio_volume_container);

                audioLayout.setVisibility(View.VISIBLE);
                // Hardware volume keys then control the music stream while this activity is in
                // front.
                getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // The volume control is created only when the style sets display_volume_manager to
                // true; a missing or false value leaves it out.
                if (classStyleDescription != null && classStyleDescription.getDescription(getString(R.string.display_volume_manager)) != null) {
                    if ((Boolean) classStyleDescription.getDescription(getString(R.string.display_volume_manager))) {
                        soundManagerView = new SoundManagerView(getContext(), assetManager, (ImageView) view.findViewById(R.id.volume_button));
                        soundManagerView.init();
                    }
                }

                btnAudio = (ToggleButton) view.findViewById(R.id.btn_sound);
                if (btnAudio != null) {
                    if (audioList.size() > 0) {
                        btnAudio.setTextOn("");
                        btnAudio.setTextOff("");
                        btnAudio.setText("");
                        // When there is no main audio, the player gets the first additional audio.
                        audioPlayer = assetManager.getAudioPlayer(audioList.get(0).filename, getActivity().getApplicationContext(), new SMAAudioPlayerListener() {
                            @Override
                            public void onSongProgress(int currentTime, int duration) {
                                // The view lookups run again only while the view exists, so
                                // callbacks after onDestroyView do not bring back released views.
                                if (view != null && seekBar == null) {
                                    seekBar = (SeekBar) view.findViewById(R.id.seek_bar_sound);
                                }

                                if (seekBar != null) {
                                    // The maximum is reset only when the duration changes, which
                                    // keeps repeated progress updates cheap.
                                    if (seekBar.getMax() != duration) {
                                        seekBar.setMax(duration);
                                    }
                                    seekBar.setProgress(currentTime);
                                }

                                if (view != null && timeAudio == null) {
                                    timeAudio = (TextView) view.findViewById(R.id.time_remaining);
                                }
                                if (timeAudio != null) {
                                    // Remaining time in milliseconds. For example, 90000 total at
                                    // 30000 played gives 60000.
                                    String audioDuration = CalendarUtils.getFormattedTimeRemaining(duration - currentTime);
                                    timeAudio.setText(audioDuration);
                                }

                                timerCountSecondsForStatistics++;

                                // The player reports milliseconds; timecodes are in seconds, so
                                // 12500 ms counts as second 12.
                                int currentTime_s = currentTime / 1000;
                                if (!slideShowAssociativeMap.isEmpty() && !slideShowTimecodes.isEmpty()) {
                                    // Before the first timecode, the main photo at variant 1 is
                                    // set again on each callback.
                                    if (currentTime_s < firstTimecode) {
                                        imagePOI.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(restrictedTourPOI.mainPhoto().filename, 1, assetManager)));
                                    }
                                    // The comparison is strict. With timecodes [5, 20], nothing
                                    // changes at second 5; at second 6 the image for 5 shows and
                                    // nextTimecode becomes 20. After 20 there is no later entry,
                                    // so nextTimecode stays 20 and the same image is set on each
                                    // later callback.
                                    if (currentTime_s > nextTimecode) {
                                        Media image = appContent.getMedia(slideShowAssociativeMap.get(nextTimecode));
                                        imagePOI.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(image.filename, 1, assetManager)));
                                        int index = slideShowTimecodes.indexOf(nextTimecode);
                                        if ((index + 1) < slideShowTimecodes.size()) {
                                            nextTimecode = slideShowTimecodes.get(index + 1);
                                        }
                                    }

                                }
                            }

                            @Override
                            public void onSongFinish(int numberPlays) {

                            }
                        });

                        btnAudio.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_PLAY));
                        // CompoundButton calls this listener only when the checked state really
                        // changes, so programmatic setChecked calls with the same state do not
                        // start or pause twice.
                        btnAudio.setOnCheckedChangeListener((btn, checked) -> {
                            if (checked) {
                                audioPlayer.start();
                                btnAudio.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_PAUSE));
                                // If the player is still not playing after start, this unchecks
                                // the toggle and runs the pause branch again.
                                toggleSoundButton();
                                // Analytics report the main audio's index even when the player was
                                // loaded with an additional audio.
                                AnalyticsUtils.get().sendMediaOpen(restrictedTourPOI.mainAudio().idx + "", "audio");
                            } else {
                                audioPlayer.pause();
                                btnAudio.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_PLAY));
                                toggleSoundButton();
                            }
                        });

                    }

                }

                // The seek bar is bound even when there is no toggle and therefore no player,
                // which is why the seek handler checks audioPlayer.
                seekBar = (SeekBar) view.findViewById(R.id.seek_bar_sound);
                seekBar.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_BAR));
                // The bar colours are the fields set in initDesign, or their default values if no
                // style overrode them.
                seekBar.setProgressDrawable(assetManager.getLayerDrawable().backgroundProgressColor(COLOR_BACKGROUND_PROGRESS).progressColor(COLOR_PROGRESS).getLayer());

                seekBar.setVisibility(View.VISIBLE);

                // Check the density of the current device in order to select the correct image
                float dp = Utils.getDp(getActivity().getApplicationContext());
                SMADrawable scrubberControlDrawable = assetManager.getDrawable(FILE_PROGRESS_THUMB);
                if (scrubberControlDrawable != null) {
                    // The thumb variant follows the screen density. For example, a density of 2.0
                    // selects variant 3, and anything above 2.5 selects variant 4.
                    if (dp <= 1.5) {
                        scrubberControlDrawable = scrubberControlDrawable.density(1);
                    } else if (dp <= 2.5) {
                        scrubberControlDrawable = scrubberControlDrawable.density(3);
                    } else {
                        scrubberControlDrawable = scrubberControlDrawable.density(4);
                    }
                    seekBar.setThumb(scrubberControlDrawable);
                }

                // Check if seek bar is updated
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Empty since no operation is required
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // After a seek, nextTimecode becomes the first timecode strictly after the
                        // new second. For example, seeking to 12000 ms with [5, 20] gives 20. If
                        // no timecode is later, it keeps its value. The image on screen is not
                        // changed here; it changes only when the next timecode is passed. A
                        // layout without a play button has no player.
                        if (audioPlayer != null) {
                            audioPlayer.seekTo(seekBar.getProgress());
                        }
                        for (int c : slideShowTimecodes) {
                            if (c > (seekBar.getProgress() / 1000)) {
                                nextTimecode = c;
                                break;
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                    }
                });


                // Initialization of text view displaying remaining audio time
                timeAudio = (TextView) view.findViewById(R.id.time_remaining);
                // Without a player, the label starts from a duration of 0.
                String formattedTime = CalendarUtils.getFormattedTimeRemaining(audioPlayer != null ? audioPlayer.getMaxTimeMilli() : 0);
                timeAudio.setText(formattedTime);
            }
        } else {
            // No audio
            audioLayout = (ConstraintLayout) view.findViewById(R.id.background_audio);
            // Layouts without an audio area need nothing more.
            if (audioLayout != null) {
                audioLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Syncs the toggle's checked state with whether the player is playing. It does nothing when
     * the layout has no toggle.
     */
    protected void toggleSoundButton() {
        if (btnAudio == null) {
            return;
        }
        if (audioPlayer.isPlaying()) {
            btnAudio.setChecked(true);
        } else {
            btnAudio.setChecked(false);
        }
    }

    /**
     * Applies the style entries found for this fragment class to the layout. It also stores the
     * progress-bar colours and thumb file that initAudio reads later, and it stores
     * classStyleDescription for initContentViews.
     */
    @Override
    protected void initDesign(String layoutName) {
        // The lookup tries the simple class name first, then the fully qualified name, so a style
        // can target a subclass by either name.
        classStyleDescription = appStructure.getClassStyleDescription(this.getClass().getSimpleName());
        if (classStyleDescription == null) {
            classStyleDescription = appStructure.getClassStyleDescription(this.getClass().getName());
        }
        if (classStyleDescription != null) {
            // Image scale type
            imagePOI = (ImageView) view.findViewById(R.id.poi_image);
            if (imagePOI != null) {
                if (classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)) != null) {
                    int value = (int) classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type));
                    // Style values 0, 1 and 2 map to center crop, fit center and fit start; any
                    // other value falls back to center crop.
                    switch (value) {
                        default:
                        case 0: // Center crop
                            imagePOI.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            break;
                        case 1: // Fit center
                            imagePOI.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            break;
                        case 2: // Fit start
                            imagePOI.setScaleType(ImageView.ScaleType.FIT_START);
                            break;
                    }
                } else {
                    // Without a scale-type entry, the image also uses center crop.
                    if (imagePOI != null) {
                        if (classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)) == null) {
                            imagePOI.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }
            }

            titlePOI = (TextView) view.findViewById(R.id.poi_title);
            if (titlePOI != null) {
                // Only a non-empty font name is applied. The global title font below, if set,
                // replaces it.
                if (classStyleDescription.getDescription(resourceString(R.string.poi_font_title)) != null && !classStyleDescription.getDescription(resourceString(R.string.poi_font_title)).equals("")) {
                    titlePOI.setTypeface(assetManager.getTypeFace((String) classStyleDescription.getDescription(resourceString(R.string.poi_font_title))));
                }
                if (classStyleDescription.getDescription(resourceString(R.string.poi_color_title)) != null) {
                    // Color.parseColor takes forms such as "#RRGGBB" and throws
                    // IllegalArgumentException for text it cannot parse.
                    titlePOI.setTextColor(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.poi_color_title))));
                }
                // The base title size of 16 is passed through the app structure's size correction;
                // short text uses 14 the same way.
                titlePOI.setTextSize(Utils.getCorrectedTitleFontSize(16, appStructure));

                if (classStyleDescription.getDescription(resourceString(R.string.app_global_title_font)) != null) {
                    String fontName = (String) classStyleDescription.getDescription(resourceString(R.string.app_global_title_font));
                    titlePOI.setTypeface(assetManager.getTypeFace(fontName));
                }
            }
            shortTextPOI = (TextView) view.findViewById(R.id.poi_short_text);
            if (shortTextPOI != null) {
                if (classStyleDescription.getDescription(resourceString(R.string.poi_font_short_text)) != null && !classStyleDescription.getDescription(resourceString(R.string.poi_font_short_text)).equals("")) {
                    shortTextPOI.setTypeface(assetManager.getTypeFace((String) classStyleDescription.getDescription(resourceString(R.string.poi_font_short_text))));
                }
                if (classStyleDescription.getDescription(resourceString(R.string.poi_color_short_text)) != null) {
                    shortTextPOI.setTextColor(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.poi_color_short_text))));
                }
                shortTextPOI.setTextSize(Utils.getCorrectedDefaultFontSize(14, appStructure));
            }
            backgroundPOI = (LinearLayout) view.findViewById(R.id.poi_background);

            // A value starting with "#" is treated as a colour; any other value is treated as a
            // drawable asset name.
            if (classStyleDescription.getDescription(resourceString(R.string.poi_bkg)) != null) {
                if (classStyleDescription.getDescription(resourceString(R.string.poi_bkg)).toString().startsWith("#")) {
                    backgroundPOI.setBackground(assetManager.getColorDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_bkg))));
                } else {
                    backgroundPOI.setBackground(assetManager.getDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_bkg))));
                }
            }

            // Extract progress bar data
            if (classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar)) != null) {
                // These override the default colours. They take effect only if this runs before
                // initAudio builds the seek bar.
                COLOR_PROGRESS = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar));
            }
            if (classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar_background)) != null) {
                COLOR_BACKGROUND_PROGRESS = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar_background));
            }
            if (classStyleDescription.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb)) != null) {
                COLOR_FILTER_PROGRESS_THUMB = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb));
            }
            if (classStyleDescription.getDescription(resourceString(R.string.poi_file_progress_thumb)) != null) {
                // Replaces the thumb file name that initAudio loads and scales by density.
                FILE_PROGRESS_THUMB = (String) classStyleDescription.getDescription(resourceString(R.string.poi_file_progress_thumb));
            }

            // Setting color of text_time_remaining
            timeAudio = (TextView) view.findViewById(R.id.time_remaining);
            if (timeAudio != null) {
                if (classStyleDescription.getDescription(resourceString(R.string.poi_color_audio_text_time_remaining)) != null) {
                    timeAudio.setTextColor(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.poi_color_audio_text_time_remaining))));
                }
            }

            // Setting background of short text / audio player
            audioLayout = (ConstraintLayout) view.findViewById(R.id.background_audio);
            if (audioLayout != null) {
                if (classStyleDescription.getDescription(resourceString(R.string.poi_background_audio)) != null) {
                    if (classStyleDescription.getDescription(resourceString(R.string.poi_background_audio)).toString().startsWith("#")) {

                        audioLayout.setBackground(assetManager.getColorDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_background_audio))));
                    } else {
                        audioLayout.setBackground(assetManager.getDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_background_audio))));
                    }
                }
            }
            // Setting background button play / pause
            btnAudio = (ToggleButton) view.findViewById(R.id.btn_sound);
            // The checked state shows btn_pause, and the unchecked state shows btn_play. The
            // toggle is used here without a null check.
            btnAudio.setBackgroundDrawable(assetManager.getStateListDrawable().checked("btn_pause.png").inverse("btn_play.png"));

            //Adapt top view to missing buttons (overlap title)
            ConstraintLayout layout = (ConstraintLayout) view.findViewById(R.id.poi_image_container);
            if (layout != null) {
                // The cast requires the image container's parent to be a RelativeLayout; otherwise
                // it throws ClassCastException.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                // When overlap is disabled, the image ends where the button column starts. When
                // the flag is false or missing, the image extends to the parent's end, under the
                // buttons.
                if (classStyleDescription.getDescription(resourceString(R.string.poi_disable_button_overlap)) != null) {
                    if ((boolean) classStyleDescription.getDescription(resourceString(R.string.poi_disable_button_overlap))) {
                        if (view.findViewById(R.id.button_container) != null) {
                            params.addRule(RelativeLayout.START_OF, R.id.button_container);
                            layout.setLayoutParams(params);
                        }
                    } else {
                        // Aligning to the parent's end lets the image run beneath the button
                        // container.
                        params.addRule(RelativeLayout.ALIGN_PARENT_END);
                        layout.setLayoutParams(params);
                    }
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_END);
                    layout.setLayoutParams(params);
                }
            }

            //Bottom bar for next previous POI
            LinearLayout bottomBar = (LinearLayout) view.findViewById(R.id.poi_bottom_bar);
            if (bottomBar != null) {
                if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_background)) != null) {
                    // Unlike other backgrounds, only "#" colour values apply here; drawable names
                    // are ignored.
                    if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_background)).toString().startsWith("#")) {
                        bottomBar.setBackgroundColor(Color.parseColor(classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_background)).toString()));
                    }
                }

                TextView previousPoiTitle = (TextView) view.findViewById(R.id.previous_poi_title);
                TextView nextPoiTitle = (TextView) view.findViewById(R.id.next_poi_title);
                if (previousPoiTitle != null && nextPoiTitle != null) {
                    if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color)) != null) {
                        // One colour is used for both previous and next titles, and only when it
                        // starts with "#".
                        if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color)).toString().startsWith("#")) {
                            previousPoiTitle.setTextColor(Color.parseColor(classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color)).toString()));
                            nextPoiTitle.setTextColor(Color.parseColor(classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color)).toString()));
                        }
                    }
                }

                ImageView previousPoiArrow = (ImageView) view.findViewById(R.id.previous_poi_arrow);
                if (previousPoiArrow != null) {
                    Glide.with(getActivity())
                            .load(assetManager.getDrawable("ic_previous_arrow.png"))
                            .into(previousPoiArrow);
                }

                ImageView nextPoiArrow = (ImageView) view.findViewById(R.id.next_poi_arrow);
                if (nextPoiArrow != null) {
                    Glide.with(getActivity())
                            .load(assetManager.getDrawable("ic_next_arrow.png"))
                            .into(nextPoiArrow);
                }


                // The neighbour thumbnails are hidden only when the entry is explicitly false.
                if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_display_image)) != null) {
                    if (!(boolean) classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_display_image))) {
                        ImageView previousPoiImage = (ImageView) view.findViewById(R.id.previous_poi_image);
                        if (previousPoiImage != null) {
                            previousPoiImage.setVisibility(View.GONE);
                        }

                        ImageView nextPoiImage = (ImageView) view.findViewById(R.id.next_poi_image);
                        if (nextPoiImage != null) {
                            nextPoiImage.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            Log.i(TAG, "classStyleDescription is null : display default design");
            LoggerFactory.getLogger(POIBaseFragment.class).info("classStyleDescription is null : display default design");
        }
    }

    /**
     * Leaving the screen pauses the main audio. The toggle is found again and unchecked so it
     * shows the paused state.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioPlayer != null) {
            this.audioPlayer.pause();
        }

        if (view != null) {
            btnAudio = (ToggleButton) view.findViewById(R.id.btn_sound);
            if (btnAudio != null) {
                // If the toggle was checked, unchecking it runs its listener, which pauses again
                // and resets the accessibility text.
                btnAudio.setChecked(false);
            }
        }
    }

    /**
     * Drops the view references so the released layout is not reached through these fields, and
     * releases the volume control and the link-audio player.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With view set to null, the audio progress callback stops looking up the seek bar and the
        // time label again.
        view = null;
        audioLayout = null;
        backgroundPOI = null;
        btnAdditionalImages = null;
        btnMap = null;
        btnLongText = null;
        btnVideo = null;
        btnRelatedPoi = null;
        btnUrl = null;
        coverflowGallery = null;
        btnAudio = null;
        seekBar = null;
        timeAudio = null;
        imagePOI = null;
        pagerImageGalleryPOI = null;
        titlePOI = null;
        shortTextPOI = null;
        shortTextPOIHtml = null;

        if (soundManagerView != null) {
            soundManagerView.destroy();
        }
        // The link player is released and set to null, so a later link starts from a fresh player.
        if (linkAudioPlayer != null) {
            linkAudioPlayer.release();
            linkAudioPlayer = null;
        }
    }

    /**
     * A paging container calls this when the page is shown or hidden. Hiding the page pauses audio
     * that is playing and unchecks the toggle.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (!isVisibleToUser) {
            // Only a playing player is touched, so hiding an idle page changes nothing.
            if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
                this.audioPlayer.pause();
                btnAudio.setChecked(false);
            }
        }
    }

    /**
     * Each resume sends an open event for the POI; appending "" sends "null" when the title is
     * null.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.get().sendOpenPOIEvent(restrictedTourPOI.title + "");
    }

    /**
     * Handles the storage request made by the share button. Only the first result is checked,
     * which is for write access because it is requested first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_SHARE_REQUEST_CODE:
                // An empty result array counts as a refusal and shows the toast.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    share();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Storage access is needed in order to share the POI image.", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Starts sharing intent.
     */
    public void share() {
        // Builds a send intent from the view-controller options. The title is shared unless
        // disabled; the text and URL only when enabled. The main photo is attached unless
        // disabled. Returns early with no POI or main photo.
        if (restrictedTourPOI == null || restrictedTourPOI.mainPhoto() == null) {
            return;
        }

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        String stringToShare = "";
        // A missing option counts as allowed. A custom share title takes priority over the POI
        // title.
        Boolean allowTitle = (Boolean) viewController.getDescription(getString(R.string.poi_allow_share_title));
        if (allowTitle == null || allowTitle) {
            String title = (String) viewController.getDescription(getString(R.string.poi_share_title));
            if (title != null && !title.isEmpty()) {
                stringToShare += title;
            } else {
                stringToShare += restrictedTourPOI.title;
            }
        }
        // The short text is added only when explicitly enabled. If the title was disabled, the
        // shared text begins with a line break.
        Boolean allowShortText = (Boolean) viewController.getDescription(getString(R.string.poi_allow_share_text));
        if (allowShortText != null && allowShortText) {
            String shortText = (String) viewController.getDescription(getString(R.string.poi_share_text));
            if (shortText != null && !shortText.isEmpty()) {
                stringToShare += "\n" + shortText;
            } else {
                stringToShare += "\n" + restrictedTourPOI.short_text;
            }
        }
        // The URL needs explicit permission. Without a custom URL, button_url is used only when it
        // starts with "http".
        Boolean allowUrl = (Boolean) viewController.getDescription(getString(R.string.poi_allow_share_http_url));
        if (allowUrl != null && allowUrl) {
            String url = (String) viewController.getDescription(getString(R.string.poi_share_http_url));
            if (url != null && !url.isEmpty()) {
                stringToShare += "\n" + url;
            } else {
                // For example, title shared, text enabled with no custom value and URL option
                // missing gives "Title\nShort text".
                if (restrictedTourPOI.button_url != null && restrictedTourPOI.button_url.startsWith("http")) {
                    stringToShare += "\n" + restrictedTourPOI.button_url;
                }
            }
        }
        // A missing media option counts as allowed, and the main photo then becomes the
        // attachment.
        Boolean allowMedia = (Boolean) viewController.getDescription(getString(R.string.poi_allow_share_media));
        if (allowMedia == null || allowMedia) {
            share.setType("image/*");
            String filename = Utils.getImageNameToLoad(restrictedTourPOI.mainPhoto().filename, 3, assetManager);
            Bitmap bitmapImage = assetManager.getDrawable(filename).getBitmap();
            // The photo is written to the MediaStore images collection so another app can read it
            // through the returned content URI.
            Uri path = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmapImage, restrictedTourPOI.title, null));
            share.putExtra(Intent.EXTRA_STREAM, path);
        } else {
            share.setType("text/plain");
        }
        // An empty string adds no text extra, so only the image or nothing is sent.
        if (!stringToShare.isEmpty()) {
            share.putExtra(Intent.EXTRA_TEXT, stringToShare);
        }
        startActivity(share);
    }

    /**
     * Initializes the previous / next for POI based on the list
     */
    private void initBottomBar() {
        // The bottom bar appears only when the view controller carries the ordered POI list;
        // otherwise the whole bar is removed.
        if (viewController != null && viewController.getDescription(getString(R.string.poi_next_previous_list)) != null) {
            LinearLayout containerPrevious = (LinearLayout) view.findViewById(R.id.bottom_bar_previous_container);
            LinearLayout containerNext = (LinearLayout) view.findViewById(R.id.bottom_bar_next_container);
            if (containerNext != null && containerPrevious != null) {
                // The cast assumes the description entry is a List of Integer.
                final List<Integer> listIdx = getPreviousNextListPoiIdx((List<Integer>) viewController.getDescription(getString(R.string.poi_next_previous_list)));
                // When the current POI is not in the list, the result is empty and both containers
                // are left unchanged.
                if (listIdx.size() == 2) {
                    if (listIdx.get(0) != -1) {
                        ImageView poiImage = (ImageView) view.findViewById(R.id.previous_poi_image);

                        FragmentAnimation animation = FragmentAnimation.FADE;
                        loadPrevNextPoiDatas(listIdx.get(0), containerPrevious, poiImage, animation);
                    } else {
                        // INVISIBLE keeps the container's space, so the other side does not move.
                        containerPrevious.setVisibility(View.INVISIBLE);
                    }
                    if (listIdx.get(1) != -1) {
                        ImageView poiImage = (ImageView) view.findViewById(R.id.next_poi_image);

                        FragmentAnimation animation = FragmentAnimation.FADE;
                        loadPrevNextPoiDatas(listIdx.get(1), containerNext, poiImage, animation);
                    } else {
                        containerNext.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            // Without a list, GONE removes the bar and its space.
            LinearLayout bottomBar = (LinearLayout) view.findViewById(R.id.poi_bottom_bar);
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the POI informations to display previous and next POI in the list.
     *
     * @param poiIdx    The index of the POI to print
     * @param container The LinearLayout to contain the informations
     * @param image     The ImageView which contains the image for the POI
     * @param animation The FragmentAnimation to use to change POI
     */
    private void loadPrevNextPoiDatas(int poiIdx, LinearLayout container, ImageView image, FragmentAnimation animation) {
        // Loads the neighbour's list photo as a circle and makes the whole container open that
        // POI.
        POI poi = appContent.getPOI(poiIdx);
        Glide.with(getActivity())
                .load(assetManager.getDrawable(Utils.getImageNameToLoad(poi.listPhoto().filename, 0, assetManager)))
                .apply(RequestOptions.circleCropTransform())
                .into(image);
        // The target POI and the animation are captured when the container is set up, not when it
        // is clicked.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same list is passed on, so the opened POI can show its own previous and next
                // neighbours.
                List<Integer> prevNextPoiIdx = (List<Integer>) viewController.getDescription(getString(R.string.poi_next_previous_list));
                ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getPOIViewController(getActivity(), poi.title, poi.player_type,
                        restrictedTourPOI.tour_idx,
                        poi.idx, prevNextPoiIdx), null, animation, false);
            }
        });
    }

    /**
     * Gets the index of the previous and next POI in the list.
     * If there is no previous, we set -1 in return.
     * If there is no next, we set -1 in return.
     *
     * @param idxList The list of POI indexes in the tour.
     * @return A list with the previous POI index at position 0 and the next POI index at position 1.
     */
    private ArrayList<Integer> getPreviousNextListPoiIdx(List<Integer> idxList) {
        // Example: in [4, 9, 12], POI 9 gives [4, 12], POI 4 gives [-1, 9] and POI 12 gives [9,
        // -1]. A POI not in the list gives an empty list.
        ArrayList<Integer> idxPrevNext = new ArrayList<>();
        int index = 0;
        for (int idx : idxList) {
            // Only the first matching entry is used when an index appears more than once.
            if (idx == restrictedTourPOI.idx) {
                if (index > 0) {
                    idxPrevNext.add(idxList.get(index - 1));
                } else {
                    idxPrevNext.add(-1);
                }

                index++;
                // For the last element, get throws IndexOutOfBoundsException, which is caught and
                // recorded as -1.
                try {//If this is the last of the list, no next POI available
                    idxPrevNext.add(idxList.get(index));
                } catch (Exception e) {
                    idxPrevNext.add(-1);
                }

                // Stops after the match so the result has exactly two entries.
                break;
            } else {
                index++;
            }

        }
        return idxPrevNext;
    }

    /**
     * Launches the fragment dialog displaying long text.
     */
    private void launchLongText() {
        // The dialog receives the whole POI and the session index, the same argument keys the
        // fragments here use.
        Bundle args = new Bundle();
        args.putSerializable("extra_restricted_tour_poi", restrictedTourPOI);
        args.putInt("extra_app_session_idx", appSessionIdx);
        LongTextDialogFragment newFragment = new LongTextDialogFragment();
        newFragment.setArguments(args);
        // With no fragment manager, the dialog is not shown and the tap has no effect.
        if (getFragmentManager() != null) {
            newFragment.show(getFragmentManager().beginTransaction(), "LongTextDialogFragment");
        }
    }
}
