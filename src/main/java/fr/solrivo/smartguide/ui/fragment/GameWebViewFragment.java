/*
 * Shows a page in an SMAWebView, loaded from a path through the asset manager, with a load
 * progress bar and an optional audio bar that the page starts through URL calls. onCreateView
 * styles the views in initDesign, then initContentViews reads the URL and an autoplay flag from
 * the arguments and starts the load with the fragment as listener. Load progress drives the bar
 * through onUrlLoadProgress; URLs the page calls go to UrlManager, whose onStartAudio callback
 * builds an asset path for initAudio. initAudio creates the player and wires the toggle button,
 * seek bar and remaining-time text. Pause, visibility changes and onDestroyView pause or release
 * that player.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.CalendarUtils;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMADrawable;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener;
import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.utils.urls.UrlManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as its own SMAWebViewListener, so load progress and URL calls from the page come back to
 * this fragment.
 */
public class GameWebViewFragment extends BaseFragment implements SMAWebViewListener{
    protected Bundle bundle;

    protected String url;

    /**
     * Read from the arguments under "extra_view_controller"; its entries, keyed by resource
     * strings, supply the URL and the flag below.
     */
    protected ViewControllerDescription viewController;
    protected ClassStyleDescription classStyleDescription;

    protected View view;
    protected SMAWebView webView;
    protected FrameLayout audioLayout;
    protected ToggleButton btnAudio;
    protected SMAAudioPlayer audioPlayer;
    protected SeekBar seekBar;
    protected TextView timeAudio;
    private ProgressBar progressView;

    /**
     * When true, initAudio prepares the player but leaves it stopped until a tap or a visibility
     * change starts it.
     */
    protected boolean loadNewActivityUrl = false;

    /**
     * Defaults for the seek bar's look. initAudioDesign may overwrite each one from the style
     * description before initAudio reads them, and the new values stay for later calls.
     */
    private String FILE_PROGRESS_THUMB = "scrubber_control.png";
    private String COLOR_BACKGROUND_PROGRESS = "#555555";
    private String COLOR_PROGRESS = "#ffffff";
    private String COLOR_FILTER_PROGRESS_THUMB = "#ffffff";

    /**
     * Returns a fragment with no arguments; without a bundle carrying the description,
     * initContentViews finds no URL and loads nothing.
     */
    public static GameWebViewFragment newInstance() {
        return new GameWebViewFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_game_web_view, container, false);
        // Styling runs first because initDesign is where progressView is looked up;
        // initContentViews then works with it set or null.
        initDesign(this.getClass().getSimpleName());
        initContentViews();
        return view;
    }

    @Override
    protected void initContentViews() {
        bundle = getArguments();
        if (bundle != null) {
            viewController = (ViewControllerDescription) bundle.getSerializable("extra_view_controller");
        }

        //Load URL
        if (null != this.viewController) {
            if (null != this.viewController.getDescription(this.resourceString(R.string.webview_url))) {
                this.url = (String) this.viewController.getDescription(this.resourceString(R.string.webview_url));
            }
            if (null != this.viewController.getDescription(this.resourceString(R.string.webiew_load_in_fragment)) ) {
                // The stored value must be a Boolean, or this cast throws ClassCastException.
                this.loadNewActivityUrl = (boolean) this.viewController.getDescription(this.resourceString(R.string.webiew_load_in_fragment));
            }
        }
        webView = (SMAWebView) view.findViewById(R.id.web_view);
        if(null != this.url){
            if(this.url.startsWith("file:///android_asset/")){
                this.url = this.url.replace("file:///android_asset/", "");
            }
            webView.loadPath(this.url, assetManager, this);
        }

        // progressView stays null when no style description was found, so the loader is then never
        // shown.
        if(null != progressView) {
            progressView.setProgress(0);
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initDesign(String className){
        // Looks up the style by simple class name first, then falls back to the fully qualified
        // name.
        classStyleDescription = this.appStructure.getClassStyleDescription(className);
        if(classStyleDescription == null){
            classStyleDescription = this.appStructure.getClassStyleDescription(this.getClass().getName());
        }
        if(classStyleDescription != null){
            progressView =  (ProgressBar) view.findViewById(R.id.webview_loader);
            if(null != classStyleDescription.getDescription(this.resourceString(R.string.webview_color_progress_finish))){
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // such as a name without "#".
                progressView.setProgressTintList(ColorStateList.valueOf(Color.parseColor((String) classStyleDescription.getDescription(this.resourceString(R.string.webview_color_progress_finish)))));
            }
            if(null != classStyleDescription.getDescription(this.resourceString(R.string.webview_color_progress_unfinish))){
                progressView.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor((String) classStyleDescription.getDescription(this.resourceString(R.string.webview_color_progress_unfinish)))));
            }
            audioLayout = (FrameLayout) view.findViewById(R.id.background_audio);
            if(null != classStyleDescription.getDescription(this.resourceString(R.string.poi_background_audio))) {
                // A value starting with "#" is a color, e.g. "#202020" gives a color drawable; any
                // other value is taken as a drawable file name.
                if(classStyleDescription.getDescription(this.resourceString(R.string.poi_background_audio)).toString().startsWith("#")){
                    audioLayout.setBackground(assetManager.getColorDrawable((String) classStyleDescription.getDescription(this.resourceString(R.string.poi_background_audio))));
                }else {
                    audioLayout.setBackground(assetManager.getDrawable((String) classStyleDescription.getDescription(this.resourceString(R.string.poi_background_audio))));
                }
            }
        }
    }

    /**
     * Sets up or hides the audio bar for one audio URL. It can run again for a new URL, in which
     * case the previous player is released first.
     */
    protected void initAudio(String webViewAudioUrl){
        // Uses the fully qualified class name, unlike initDesign's first lookup, and replaces the
        // classStyleDescription that initDesign stored.
        this.initAudioDesign(this.getClass().getName());
        // An empty URL, or one containing "undefined", means no audio: the bar is hidden in the
        // else branch.
        if(!webViewAudioUrl.equals("") && !webViewAudioUrl.contains("undefined")) {
            // Takes the part after the first "android_asset/", e.g. "android_asset/audio/a.mp3"
            // becomes "audio/a.mp3". A non-empty URL without that marker throws
            // ArrayIndexOutOfBoundsException. onStartAudio prepends the marker to every non-empty
            // URL.
            webViewAudioUrl = webViewAudioUrl.split("android_asset/")[1];

            audioLayout = (FrameLayout) view.findViewById(R.id.background_audio);
            audioLayout.setVisibility(View.VISIBLE);
            btnAudio = (ToggleButton) view.findViewById(R.id.btn_sound);
            if (null != btnAudio) {
                btnAudio.setTextOn("");
                btnAudio.setTextOff("");
                btnAudio.setText("");
                // Checked shows the pause image and unchecked the play image, so checked means
                // playing; toggleSoundButton keeps it that way.
                btnAudio.setBackgroundDrawable(assetManager
                        .getStateListDrawable()
                        .checked("btn_pause.png")
                        .inverse("btn_play.png"));

                // Releasing the old player keeps two tracks from playing at once when the page
                // starts a second audio.
                if (null != audioPlayer) {
                    audioPlayer.release();
                }
                audioPlayer = assetManager.getAudioPlayer(webViewAudioUrl, getActivity().getApplicationContext(), new SMAAudioPlayerListener() {
                    @Override
                    public void onSongProgress(int currentPosition, int duration) {
                        if(seekBar == null) {
                            seekBar = (SeekBar) view.findViewById(R.id.seek_bar_sound);
                        }
                        // The maximum is reset only when the reported duration differs, so the
                        // seek bar's scale is in the same units as the player positions.
                        if(seekBar != null && seekBar.getMax() != duration) {
                            seekBar.setMax(duration);
                        }
                        seekBar.setProgress(currentPosition);

                        if(timeAudio == null){
                            timeAudio = (TextView) view.findViewById(R.id.time_remaining);
                        }
                        if(null != timeAudio){
                            // Remaining time is duration minus position, e.g. 120000 and 30000
                            // give 90000 to format.
                            timeAudio.setText(CalendarUtils.getFormattedTimeRemaining(duration - currentPosition));
                        }
                    }

                    @Override
                    public void onSongFinish(int numberPlays) {}
                });
                btnAudio.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The play state changes first so that toggleSoundButton reads the new
                        // isPlaying value.
                        playPauseAudio();
                        toggleSoundButton();
                    }
                });
            }

            seekBar = (SeekBar) view.findViewById(R.id.seek_bar_sound);
            seekBar.setProgressDrawable(assetManager.getLayerDrawable().backgroundProgressColor("" + COLOR_BACKGROUND_PROGRESS).progressColor("" + COLOR_PROGRESS).getLayer());
            // Thumb density follows screen density: below 2 uses 1, exactly 2 uses 3, anything
            // above uses 5, e.g. 1.5 gives 1 and 3.0 gives 5.
            float density = Utils.getDp(getActivity());
            SMADrawable drawableThumb = null;
            // With no thumb file among the assets, the seek bar keeps its default thumb.
            if(assetManager.getDrawable("" + FILE_PROGRESS_THUMB) != null) {
                if (density < 2) {
                    drawableThumb = assetManager.getDrawable("" + FILE_PROGRESS_THUMB).filter("" + COLOR_FILTER_PROGRESS_THUMB).density(1);
                } else if (density == 2) {
                    drawableThumb = assetManager.getDrawable("" + FILE_PROGRESS_THUMB).filter("" + COLOR_FILTER_PROGRESS_THUMB).density(3);
                } else {
                    drawableThumb = assetManager.getDrawable("" + FILE_PROGRESS_THUMB).filter("" + COLOR_FILTER_PROGRESS_THUMB).density(5);
                }
                seekBar.setThumb(drawableThumb);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeking happens only when the finger lifts, so dragging moves the thumb
                    // without restarting playback at each step.
                    audioPlayer.seekTo(seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });

            timeAudio = (TextView) view.findViewById(R.id.time_remaining);
            // Before playback starts, the label shows the full length as the time remaining.
            timeAudio.setText(CalendarUtils.getFormattedTimeRemaining(audioPlayer.getMaxTimeMilli()));

            // Autoplay unless the flag read in initContentViews says to wait.
            if (!loadNewActivityUrl) {
                playAudio();
                toggleSoundButton();
            }
        }else{
            audioLayout = (FrameLayout) view.findViewById(R.id.background_audio);
            audioLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Applies audio-bar colors, thumb file, time text color and background from the style found
     * under className. The color and file fields it sets are read later in initAudio.
     */
    protected void initAudioDesign(String className) {
        classStyleDescription = this.appStructure.getClassStyleDescription(className);
        if(classStyleDescription != null) {
            // Only keys present in the style overwrite the defaults; missing ones keep the current
            // field value.
            if (null != classStyleDescription.getDescription(this.resourceString(R.string.poi_color_progress_bar)))
                this.COLOR_PROGRESS = (String) classStyleDescription.getDescription(this.resourceString(R.string.poi_color_progress_bar));
            if (null != classStyleDescription.getDescription(this.resourceString(R.string.poi_color_progress_bar_background)))
                this.COLOR_BACKGROUND_PROGRESS = (String) classStyleDescription.getDescription(this.resourceString(R.string.poi_color_progress_bar_background));
            if (null != classStyleDescription.getDescription(this.resourceString(R.string.poi_color_filter_progress_bar_thumb)))
                this.COLOR_FILTER_PROGRESS_THUMB = (String) classStyleDescription.getDescription(this.resourceString(R.string.poi_color_filter_progress_bar_thumb));
            if (null != classStyleDescription.getDescription(this.resourceString(R.string.poi_file_progress_thumb)))
                this.FILE_PROGRESS_THUMB = (String) classStyleDescription.getDescription(this.resourceString(R.string.poi_file_progress_thumb));

            this.timeAudio = (TextView) view.findViewById(R.id.time_remaining);
            if (null != this.timeAudio) {
                if (null != classStyleDescription.getDescription(this.resourceString(R.string.poi_color_audio_text_time_remaining))) {
                    this.timeAudio.setTextColor(Color.parseColor((String) classStyleDescription.getDescription(this.resourceString(R.string.poi_color_audio_text_time_remaining))));
                }
            }

            this.audioLayout = (FrameLayout) view.findViewById(R.id.background_audio);
            if (null != audioLayout) {
                if (null != classStyleDescription.getDescription(this.resourceString(R.string.poi_background_audio))) {
                    if (classStyleDescription.getDescription(this.resourceString(R.string.poi_background_audio)).toString().startsWith("#")) {
                        audioLayout.setBackground(assetManager.getColorDrawable((String) classStyleDescription.getDescription(this.resourceString(R.string.poi_background_audio))));
                    } else {
                        audioLayout.setBackground(assetManager.getDrawable((String) classStyleDescription.getDescription(this.resourceString(R.string.poi_background_audio))));
                    }
                }
            }

            // Sets the same play/pause image pair that initAudio sets, so the button looks right
            // even before a player exists.
            this.btnAudio = (ToggleButton) view.findViewById(R.id.btn_sound);
            btnAudio.setBackgroundDrawable(assetManager
                    .getStateListDrawable()
                    .checked("btn_pause.png")
                    .inverse("btn_play.png"));

        }

    }

    /**
     * Does nothing until initAudio has created a player; otherwise it flips between start and
     * pause.
     */
    protected void playPauseAudio(){
        if(null == audioPlayer){
            return;
        }
        if(!audioPlayer.isPlaying()) {
            audioPlayer.start();
        }else{
            audioPlayer.pause();
        }
    }
    /**
     * The guard makes a repeated call harmless, e.g. from setUserVisibleHint firing while audio
     * already plays.
     */
    protected void playAudio(){
        if(null != audioPlayer && !audioPlayer.isPlaying()) {
            audioPlayer.start();
        }
    }
    protected void pauseAudio(){
        if(null != audioPlayer && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
    }
    /**
     * Copies the player's real state onto the button. With no player the button is left as it is.
     */
    protected void toggleSoundButton(){
        if(null == btnAudio){
            return;
        }
        if(null != audioPlayer){
            if(audioPlayer.isPlaying()){
                btnAudio.setChecked(true);
            }else{
                btnAudio.setChecked(false);
            }
        }
    }

    /**
     * Only progress is read: the bar hides when it reaches exactly 100, whatever max is.
     */
    @Override
    public void onUrlLoadProgress(int progress, int max) {
        if(null != progressView) {
            progressView.setProgress(progress);
            if(progress == 100) {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUrlCall(String url) throws URISyntaxException {
        // The activity must be a MainActivity for this cast. Of the callbacks, only onStartAudio
        // acts here; the rest are left empty.
        UrlManager.Companion.onUrlCall((MainActivity) this.getActivity(), new URI(url), "", true, new UrlInterface() {
            @Override
            public void onStartVideo(@Nullable String url) { }

            @Override
            public void onLaunchPoi(int poiId) {
            }

            @Override
            public void onStartDefaultAction() {
            }

            @Override
            public void onSkipIntroduction() {
            }

            @Override
            public void onStartAudio(@NotNull String url) {
                String assetsUrl = "android_asset/";
                url = url.replace(assetManager.getExternalPrivateStorageSuffix(),"").replace(assetManager.getExternalPublicStorageSuffix(),"").replace(assetManager.getAssetsSuffix(),"").replace(assetManager.getObbSuffix(),"").replace(assetManager.getExtensionDirectory(),"").replace("file://","");
                // e.g. "audio/intro.mp3" becomes "android_asset/audio/intro.mp3", the marker
                // initAudio splits on. An empty result stays empty, which hides the audio bar.
                if (!url.equals("")) {
                    url = assetsUrl + url;
                }
                initAudio(url);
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

            @Override
            public void onLaunchTranscript() {
            }

            @Override
            public void onLaunchMap() {
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pausing also updates the button, so on return it shows play until the user or a
        // visibility change resumes audio.
        if(audioPlayer != null && audioPlayer.isPlaying()) {
            pauseAudio();
            toggleSoundButton();
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Clears the view references so the fragment holds no destroyed views; later audio calls
        // then see null players and do nothing.
        if(view != null) {
            view = null;
        }
        if(webView != null) {
            webView = null;
        }
        if(audioLayout != null) {
            audioLayout = null;
        }
        if(btnAudio != null) {
            btnAudio = null;
        }
        if(seekBar != null) {
            seekBar = null;
        }
        if(timeAudio != null) {
            timeAudio = null;
        }
        if(progressView != null) {
            progressView = null;
        }
        // The player is released here, not only paused, so a new view starts from initAudio again.
        if(audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Plays when the fragment becomes visible and pauses when hidden, each time updating the
     * button; with no player both calls do nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            playAudio();
            toggleSoundButton();
        } else {
            pauseAudio();
            toggleSoundButton();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A switch to landscape is answered by asking the activity for portrait again, so this
        // screen stays upright.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
