package fr.solrivo.smartguide.ui.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.TwoStepsPackageActivity;
import fr.solrivo.smartguide.ui.components.dialog.SMADialog;
import fr.solrivo.smartguide.utils.ActionFinder;
import fr.solrivo.smartguide.utils.MyContextWrapper;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * Base class so all Activities can extends from it.
 */

public abstract class BaseActivity extends AppCompatActivity {

    private final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Current {@link AppSession} index.
     */
    protected static int appSessionIdx;

    public AppStructure appStructure;
    public AppContent appContent;
    public AppSession appSession;

    public SMAAssetManager assetManager;

    /**
     * Language of the application
     */
    protected final String SHARED_PREF_CONTENT_LANGUAGE = "content_language";

    /**
     * Allows a custom dialog to be launched in any class.
     */
    public SMADialog dialog = null;

    /* Booleans */

    /**
     * Set to true if a new Activity has been launched to prevent multiple launches for a single action.
     * Turned to false on {@link BaseActivity#onResume()}
     */
    protected boolean newActivityLaunched = false;


    /* Methods */

    /**
     * Initialize session and adjust device display
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before initSession, so a subclass's own onCreate can rely on
        // appSession, appStructure, appContent and assetManager being set once its super.onCreate
        // call returns.
        super.onCreate(savedInstanceState);

        // The session has to be loaded first because the status bar color below is read from it.
        initSession();

        //init la couleur de la status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // setStatusBarColor only exists from API 21, so older devices keep the default status
            // bar.
            Window window = getWindow();
            // Without this flag the window does not draw the system bar background, and the color
            // set next has no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.parseColor(appSession.COLOR_STATUS_BAR));
        }

    }

    /**
     * Sets to false {@link BaseActivity#newActivityLaunched}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the launch gate, so an activity coming back to the foreground can start another
        // one.
        if (newActivityLaunched)
            newActivityLaunched = false;
    }

    /**
     * Getter of the current time in nano seconds
     *
     * @return long
     */
    protected long getCurrentNanoTime() {
        return System.nanoTime();
    }

    /**
     * Makes a link between the {@link MainApp} and the data of the application through the {@link AppSession}
     * index passed by an {@link Intent} to keep track of the index if the Activity was launched from another.
     */
    protected void initSession() {
        //Récupération de la session appli
        Bundle extra = getIntent().getExtras();
        // appSessionIdx is static and shared by every activity. With no extra it keeps the last
        // value any activity stored, starting at 0. The extra is written with putInt, so
        // getSerializable returns an Integer that the cast unboxes.
        if (extra != null && extra.getSerializable("extra_app_session_idx") != null) {
            appSessionIdx = (int) extra.getSerializable("extra_app_session_idx");
        }
        Log.d(TAG, "appSessionIdx " + appSessionIdx);
        LoggerFactory.getLogger(TwoStepsPackageActivity.class).debug("appSessionIdx " + appSessionIdx);

        appSession = MainApp.getSession(appSessionIdx);
        appStructure = appSession.appStructure;
        appContent = appSession.appContent;
        assetManager = appSession.assetManager;
    }

    /**
     * Read the resource int and return its value as a String.
     *
     * @param resourceId Id of the string to return.
     * @return The string corresponding to the resource Id if it is String resource.
     */
    protected String resourceString(int resourceId) {
        // Returns null for any resource that is not a string. getResourceTypeName throws
        // Resources.NotFoundException for an unknown id.
        if (getResources().getResourceTypeName(resourceId).equals("string"))
            return getResources().getString(resourceId);
        return null;
    }

    /**
     * Launch the activity passed in parameter by class.
     *
     * @param activityClass
     * @param bundle
     * @param appSessionIdx
     * @see BaseActivity#startActivitySmartGuide(Class, Bundle, int, Boolean)
     */
    protected void startActivitySmartGuide(Class activityClass, Bundle bundle, int appSessionIdx) {
        startActivitySmartGuide(activityClass, bundle, appSessionIdx, false);
    }

    /**
     * Launch the activity passed in parameter by class. Make a basic intent.
     *
     * @param activityClass Activity to be launched.
     * @param bundle        Bundle with data to pass to the activity.
     * @param appSessionIdx Index of the current AppSession.
     * @param newTask       Starts a new task by adding new flags to the intent.
     */
    protected void startActivitySmartGuide(Class activityClass, Bundle bundle, int appSessionIdx, Boolean newTask) {
        // Only the first launch request between two onResume calls goes through. Later requests
        // are dropped without notice.
        if (!newActivityLaunched) {
            newActivityLaunched = true;
            //passage à l'activité
            Intent intent;
            intent = new Intent(this, activityClass);
            // newTask is a Boolean and is unboxed here, so it must not be null. NEW_TASK together
            // with CLEAR_TASK empties the current task, leaving the launched activity as its root.
            if (newTask)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // bundle must not be null. The index goes into the caller's bundle under the same key
            // initSession reads, and it replaces any value already stored there.
            bundle.putInt("extra_app_session_idx", appSessionIdx);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Launch the activity passed in parameter by name.
     *
     * @param activityName Name of the activity class to be launched.
     * @param bundle       Bundle with data to pass to the activity.
     * @param appSessionIdx
     * @param newTask
     * @see BaseActivity#startActivitySmartGuide(Class, Bundle, int, Boolean)
     */
    protected void startActivitySmartGuide(String activityName, Bundle bundle, int appSessionIdx, Boolean newTask) {
        try {
            Log.d(TAG, "startActivitySmartGuide : " + activityName);
            LoggerFactory.getLogger(TwoStepsPackageActivity.class).debug("startActivitySmartGuide : " + activityName);
            // The given name is resolved through ActionFinder before Class.forName. If the class
            // is missing, only the stack trace is printed, nothing is launched and the launch gate
            // stays open.
            String className = ActionFinder.getInstance().getAction(activityName);
            startActivitySmartGuide(Class.forName(className), bundle, appSessionIdx, newTask);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls {@link BaseActivity#startActivitySmartGuide(String, Bundle, int, Boolean)} with <b>newTask</b> set to <b>false</b>.
     *
     * @param activityClassName
     * @param bundle
     * @param appSessionIdx
     */
    protected void startActivitySmartGuide(String activityClassName, Bundle bundle, int appSessionIdx) {
        startActivitySmartGuide(activityClassName, bundle, appSessionIdx, false);
    }

    /**
     * Opens a share panel to share text to an external app choosed by the user.
     *
     * @param messageToShare
     */
    protected void openSharePanel(String messageToShare) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
        // The chooser is titled with the SHARE_APP string.
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.SHARE_APP)));
    }

    /**
     * Menu for Burger Menu
     */
    protected void openBurgerMenu() {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The framework calls attachBaseContext before onCreate, so initSession has not run yet
        // for this intent. The index used here is whatever static value the previous activity
        // left.
        appSession = MainApp.getSession(appSessionIdx);
        // The device language is used when there is no session, no description, no language, or
        // the language is "n/a". Otherwise the session's language is used. In both cases it is the
        // second argument of SharedPref.read, together with the stored locale key.
        if (appSession == null || appSession.appDescription == null || appSession.appDescription.getLanguage() == null || appSession.appDescription.getLanguage().equals("n/a"))
            super.attachBaseContext(MyContextWrapper.wrap(newBase, SharedPref.read("app_locale_shared_pref", Locale.getDefault().getLanguage())));
        else
            super.attachBaseContext(MyContextWrapper.wrap(newBase, SharedPref.read("app_locale_shared_pref", appSession.appDescription.getLanguage())));
    }

    public void updateLanguage(String lang) {
        // This stored value is what attachBaseContext reads, so activities created after this call
        // are wrapped with the new language.
        SharedPref.write("app_locale_shared_pref", lang);
        Configuration config = getResources().getConfiguration();

        // API 24 and above use LocaleList. The JVM default Locale is also replaced, which affects
        // locale-dependent formatting across the whole process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = new Locale(lang);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            Locale.setDefault(locale);
            config.setLocale(locale);
            config.setLocales(localeList);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } else {
            // Before API 24, the configuration is changed in place and pushed to this activity's
            // Resources.
            config.locale = new Locale(lang);
            getResources().updateConfiguration(config, null);
        }
    }

}
