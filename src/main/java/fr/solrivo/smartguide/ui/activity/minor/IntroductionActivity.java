package fr.solrivo.smartguide.ui.activity.minor;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.ui.activity.base.BaseActivity;
import fr.solrivo.smartguide.utils.SharedPref;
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
import org.slf4j.LoggerFactory;

/**
 * <b>IntroductionActivity</b> shows an introduction in a web view and a Skip button
 * to access MainActivity.
 */
public class IntroductionActivity extends BaseActivity implements SMAWebViewListener {

    private String TAG = IntroductionActivity.class.getSimpleName();

    /**
     * Button to skip the introduction and get to MainActivity.
     */
    protected Button skipButton;

    /**
     * BackgroundColor of the skip button
     */
    protected String SKIP_BUTTON_COLOR = "#000000";
    /**
     * Color of the skip button text
     */
    protected String SKIP_BUTTON_TEXT_COLOR = "#ffffff";

    /**
     * ClassStyleDescription instance of the current Activity
     */
    protected ClassStyleDescription classStyleDescription;

    /**
     * WebView to display HTML files
     */
    protected SMAWebView webView;

    /**
     * Shared preference key telling whether the introduction is shown on launch
     */
    protected final String SHARED_PREF_FIRST_LAUNCH = "first_launch";

    /**
     * Boolean for double tap back to exit
     */
    protected boolean pressedBackToExit = false;

    private SMAAudioPlayer audioPlayer;

    protected Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_introduction);

        // initDesign must come first: it finds and colors skipButton, which initContentViews then
        // hides or gives a listener.
        initDesign(getClass().getName());

        initContentViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player most recently created by onStartAudio, if any was started.
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    /**
     * Used to fill the content views.
     */
    protected void initContentViews() {
        // When the structure disables the introduction, this returns before the page loads and
        // before the skip button gets a listener.
        if (!appStructure.introductionActivity) {
            Log.i(TAG, "No IntroductionActivity for this app.");
            LoggerFactory.getLogger(IntroductionActivity.class).info("No IntroductionActivity for this app.");
            return;
        }

        // Initialize and start WebView.
        webView = findViewById(R.id.webview);
        // The page path is the style entry stored under the key held by the introduction_url
        // string resource. Without a style description or that entry, the web view loads nothing.
        if (classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.introduction_url)) != null)
            webView.loadPath((String) classStyleDescription.getDescription(resourceString(R.string.introduction_url)), assetManager, this);

        // Hide or show skip button
        if (appStructure.hideSkipButton)
            skipButton.setVisibility(View.GONE);

        // A click launches MainActivity and finishes this screen, in the same steps as
        // skipIntroduction.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lancement de la home MainActivity
                startActivitySmartGuide("MainActivity");
                // The preference becomes false only when the open_introduction_once entry exists
                // and is true. The cast assumes the stored value is a Boolean, and SharedPref is
                // initialised with the application context before the write.
                if (classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.open_introduction_once)) != null && (boolean) classStyleDescription.getDescription(resourceString(R.string.open_introduction_once))) {
                    SharedPref.init(getApplicationContext());
                    SharedPref.write(SHARED_PREF_FIRST_LAUNCH, false);
                }
            }
        });
    }

    /**
     * Applies the class style description to the skip button.
     */
    protected void initDesign(String className) {
        //styles
        this.classStyleDescription = appStructure.getClassStyleDescription(this.getClass().getSimpleName());
        // The lookup tries the simple class name, then the fully qualified one, such as
        // "IntroductionActivity" then
        // "fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity". Because it uses
        // getClass(), a subclass looks up its own names.
        if (this.classStyleDescription == null) {
            this.classStyleDescription = appStructure.getClassStyleDescription(this.getClass().getName());
        }

        //COLORS
        if (this.classStyleDescription != null) {
            // Each color replaces its default (#000000 background, #ffffff text) only when the
            // description has that entry. The value must be a string that Color.parseColor
            // accepts, such as "#RRGGBB".
            if (this.classStyleDescription.getDescription(resourceString(R.string.skip_button_color)) != null)
                SKIP_BUTTON_COLOR = ((String) this.classStyleDescription.getDescription(resourceString(R.string.skip_button_color)));

            if (this.classStyleDescription.getDescription(resourceString(R.string.skip_button_text_color)) != null)
                SKIP_BUTTON_TEXT_COLOR = ((String) this.classStyleDescription.getDescription(resourceString(R.string.skip_button_text_color)));
        }

        //View components
        skipButton = findViewById(R.id.skip_button);
        // Color.parseColor throws IllegalArgumentException for an unrecognised color string, which
        // would end onCreate here.
        skipButton.setBackgroundColor(Color.parseColor(SKIP_BUTTON_COLOR));
        skipButton.setTextColor(Color.parseColor(SKIP_BUTTON_TEXT_COLOR));
    }

    /**
     * Start an activity by name and finish the current one.
     *
     * @param activityName Name of the class to be launched.
     */
    protected void startActivitySmartGuide(String activityName) {
        // The base method adds the session index to this empty Bundle. finish() removes the
        // introduction from the back stack, so going back from MainActivity does not return here.
        startActivitySmartGuide(activityName, new Bundle(), appSessionIdx);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The first press only arms the flag and shows a toast. A second press within 2000 ms runs
        // the default back handling, which closes the screen.
        if (pressedBackToExit) {
            super.onBackPressed();
            return;
        }

        this.pressedBackToExit = true;
        Toast.makeText(this, getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), Toast.LENGTH_SHORT).show();

        // Clears the flag after 2000 ms, so a press that comes later starts the double-tap
        // sequence over.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pressedBackToExit = false;
            }
        }, 2000);
    }

    /**
     * Method called when an external URL is called in the web view content.
     *
     * @param url Url called
     */
    @Override
    public void onUrlCall(String url) throws URISyntaxException {
        Log.d(TAG, url);
        LoggerFactory.getLogger(IntroductionActivity.class).debug(url);
        if (url.equals("skip://")) {
            skipIntroduction();
        } else {
            // UrlManager decides which callback to invoke. On this screen only audio, default
            // action and skip do anything, and the other callbacks are left empty.
            UrlManager.Companion.onUrlCall(this, new URI(url), "", true, new UrlInterface() {

                @Override
                public void onStartAudio(@NotNull String path) {
                    // A new player replaces the previous one, which is released, and the last is
                    // released with the screen.
                    if (audioPlayer != null) {
                        audioPlayer.release();
                    }
                    // Both listener callbacks are empty, so playback progress and completion are
                    // not shown on this screen.
                    audioPlayer = new SMAAudioPlayer(IntroductionActivity.this, assetManager, path, new SMAAudioPlayerListener() {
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
                public void onStartDefaultAction() {
                    // Hands the original URL string to whichever installed app handles ACTION_VIEW
                    // for it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }

                @Override
                public void onSkipIntroduction() {
                    skipIntroduction();
                }

                @Override
                public void onLaunchTranscript() {

                }

                @Override
                public void onLaunchPoi(int idx) {

                }

                @Override
                public void onLaunchExternalWebPage() {

                }

                @Override
                public void onLaunchRelatedPois() {

                }

                @Override
                public void onLaunchSlideshow() {

                }

                @Override
                public void onLaunchMap() {

                }

                @Override
                public void onStartVideo(@Nullable String videoPath) {

                }

            });
        }
    }

    public void skipIntroduction() {
        startActivitySmartGuide("MainActivity");

        // Applies the same open-once rule as the skip button's click listener.
        if(classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.open_introduction_once)) != null && (boolean) classStyleDescription.getDescription(resourceString(R.string.open_introduction_once))) {
            SharedPref.init(getApplicationContext());
            SharedPref.write(SHARED_PREF_FIRST_LAUNCH,false);
        }

    }

    @Override
    public void onUrlLoadProgress(int progress, int target) {

    }
}
