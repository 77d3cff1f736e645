/*
 * Drives the app's launch flows as a user would, under Robolectric. A test builds the splash,
 * advances the main looper with idle to fire its timers, and reads each started intent from the
 * shadow. open then builds the next activity from that intent, extras included. Before each test,
 * StartApp.newProcess resets the shared session index and the package manager singleton.
 * useVariant must run before splash() so the splash sees the variant's session 0. The two-step
 * test serves packages from a real loopback HTTP server. waitFor mixes looper time with real
 * sleeps so that work on other threads can finish.
 */
package fr.solrivo.smartguide.ui.activity;

import static fr.solrivo.smartguide.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.CircleProgress;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity;
import fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launch flows, from the splash as the launcher starts it. Variants of the shipped content
 * (assets/variants/...) are loaded as session 0 the way the app loads a session.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowsTest {

    private static void useVariant(String folder) {
        // Storage type 1 reads from the APK assets, so the folder is a path under assets/.
        MainApp.appSessionList.set(0, MainApp.getNewSession(0, folder, 1, RuntimeEnvironment.getApplication()));
    }

    @Before
    public void newProcess() {
        // Without this reset, a session index or package manager left by an earlier test in the
        // same JVM would carry into the next one.
        StartApp.newProcess();
    }

    private static SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static String next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts. The null branch lets a test assert that nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent itself, so extras such as extra_app_session_idx
        // reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void chooseRow(Dialog dialog, String title) {
        SMAListView list = dialog.findViewById(R.id.dialog_list);
        // A list has no row views until it is measured and laid out. Only rows that fit in the 800
        // px height are searched; a title further down ends in the AssertionError below.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void splashShowsItsImageAndItsTimerOpensTheMainScreen() throws Exception {
        SplashActivity splash = splash();
        ImageView image = splash.findViewById(R.id.splash_image);
        // The splash image is expected to arrive later than setup, so the test polls instead of
        // checking at once.
        waitFor(() -> image.getDrawable() != null);
        idle(3500);
        assertNull(next(splash));
        // With 3500 ms then 1500 ms, nothing has started by 3.5 s and MainActivity has started by
        // 5 s, so the timer fires in between.
        idle(1500);
        assertEquals(MainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aTapOpensTheNextScreenAtOnceAndTheTimerThenOpensNothing() {
        SplashActivity splash = splash();
        splash.findViewById(R.id.splash_image).performClick();
        assertEquals(MainActivity.class.getName(), next(splash));
        // The tap already started MainActivity, and 6000 ms is past the 5 s timer, so a second
        // start would show up here.
        idle(6000);
        assertNull(next(splash));
    }

    @Test
    public void backOnceWarnsAndTwiceLeavesWithNoScreenAfter() {
        SplashActivity splash = splash();
        splash.onBackPressed();
        assertEquals(splash.getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        // The second press comes 1000 ms after the first and finishes the splash. The 6000 ms that
        // follow check that the timer then starts no screen.
        idle(1000);
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        idle(6000);
        assertNull(next(splash));
    }

    @Test
    public void introductionShowsOnFirstLaunchOnlyAndItsSkipOrExitLinkOpensTheMainScreen() {
        useVariant("variants/intro");
        SplashActivity splash = splash();
        idle(5000);
        IntroductionActivity introduction = open(splash, IntroductionActivity.class);
        SMAWebView webView = introduction.findViewById(R.id.webview);
        // The page is loaded from the variant's assets folder.
        assertEquals("file:///android_asset/variants/intro/intro.html", shadowOf(webView).getLastLoadedUrl());
        Button skip = introduction.findViewById(R.id.skip_button);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // the exit link of the page does what the skip button does
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intro://exit");
        assertEquals(MainActivity.class.getName(), next(introduction));
        // open_introduction_once: the next launch goes straight to the main screen
        assertFalse(SharedPref.read("first_launch", true));
        SplashActivity secondLaunch = splash();
        idle(5000);
        assertEquals(MainActivity.class.getName(), next(secondLaunch));
        // on a new install, a tap on the splash opens the introduction at once, and its skip button the main screen
        SharedPref.write("first_launch", true);
        SplashActivity newInstall = splash();
        newInstall.findViewById(R.id.splash_image).performClick();
        IntroductionActivity again = open(newInstall, IntroductionActivity.class);
        again.findViewById(R.id.skip_button).performClick();
        assertEquals(MainActivity.class.getName(), next(again));
    }

    @Test
    public void aLanguageOfAMultiLanguageAppOpensInItsOwnSessionAndAMissingOneKeepsTheDialog() {
        useVariant("variants/languages");
        int sessions = MainApp.appSessionList.size();
        SplashActivity splash = splash();
        // The languages variant shows the language dialog as soon as the splash is set up, before
        // any timer runs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // no app_structure_en* in the assets
        chooseRow(dialog, "en");
        assertEquals(splash.getString(R.string.ERROR_COULD_NOT_LOAD_CONTENT), ShadowToast.getTextOfLatestToast());
        // A language whose content fails to load shows the error toast and keeps the dialog open
        // for another choice.
        assertTrue(dialog.isShowing());
        chooseRow(dialog, "fr");
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        int sessionIdx = intent.getIntExtra("extra_app_session_idx", -1);
        // Worked example: with 1 session in the list before the splash, the French session gets
        // index 2.
        assertEquals(sessions + 1, sessionIdx);
        AppSession french = MainApp.getSession(sessionIdx);
        assertEquals("La salle des métiers", french.appContent.getPOI(1).title);
        // The chosen language is stored in shared preferences.
        assertEquals("fr", SharedPref.read("app_locale_shared_pref", ""));
    }

    @Test
    public void inSituKioskShowsTheBatteryLevelThenTheLanguagesWhenUnpluggedAndComesBackWhenPlugged() {
        useVariant("variants/insitu");
        SplashActivity splash = splash();
        // The in-situ variant opens BatteryActivity from the splash's setup; the test does not
        // idle the looper before this.
        BatteryActivity battery = open(splash, BatteryActivity.class);
        battery.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42));
        idle(100);
        assertEquals(42, ((CircleProgress) battery.findViewById(R.id.battery_level_view)).getProgress());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        chooseRow(dialog, "fr");
        // peek leaves the intent in place, so open() below can still take it.
        Intent intent = shadowOf(battery).peekNextStartedActivity();
        // the kiosk's own description (the language session reads the one at the assets' root)
        MainApp.getSession(intent.getIntExtra("extra_app_session_idx", -1)).appDescription.in_situ = true;
        MainActivity main = open(battery, MainActivity.class);
        main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 43));
        // A charging broadcast on the main screen sends the kiosk back to BatteryActivity.
        idle(100);
        assertEquals(BatteryActivity.class.getName(), next(main));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 20 ms looper time plus 20 ms of real sleep, about 4 s in all. The
        // idle runs main-thread callbacks; the sleep gives background threads time to run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails with the message
        // "in time".
        assertTrue("in time", condition.getAsBoolean());
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * A content package as the server gives it: the shipped guide under another guid and title.
     */
    static byte[] packageZip(String guid, String title) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Map<String, byte[]> files = new HashMap<>();
            // The JSON is built by concatenation, so guid and title must not hold double quotes or
            // backslashes.
            files.put("app_description.json", ("{\"guid\": \"" + guid + "\", \"title\": \"" + title + "\", \"content_language\": \"en\", \"locale\": \"en\"}").getBytes(StandardCharsets.UTF_8));
            // Structure and content are copied from the shipped assets, so an opened package has
            // the shipped content's 8 POIs.
            files.put("app_structure.json", asset("app_structure.json"));
            files.put("app_content.json", asset("app_content.json"));
            // HashMap gives no fixed order, so the order of the zip entries is unspecified.
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A package server on this machine's loopback: the package list and the package zips.
     */
    static HttpServer packageServer(Map<String, byte[]> files) throws Exception {
        // Port 0 lets the system pick a free port; callers read it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The map is read at each request, so files added after start are served; this test
            // adds them after the server starts.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void twoStepAppListsThePackagesAndOpensTheChosenOneAsASession() throws Exception {
        useVariant("variants/twosteps");
        Map<String, byte[]> files = new HashMap<>();
        HttpServer server = packageServer(files);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            byte[] zip = packageZip("guid-quarter", "The weavers' quarter");
            files.put("/quarter.zip", zip);
            files.put("/packages.json", ("{\"packages\": [{\"guid\": \"guid-quarter\", \"package_unique_id\": \"quarter-1\", \"package_id\": 1, "
                    + "\"package_title\": \"The weavers' quarter\", \"package_url\": \"" + base + "/quarter.zip\", \"package_filesize\": \"" + zip.length + "\", \"language\": \"en\"}]}").getBytes(StandardCharsets.UTF_8));
            MainApp.getSession(0).appDescription.two_steps_url = base + "/packages.json";

            SplashActivity splash = splash();
            idle(5000);
            TwoStepsPackageActivity twoSteps = open(splash, TwoStepsPackageActivity.class);
            SMAListView list = twoSteps.findViewById(R.id.list);
            // The list arrives from the server after setup, so the test waits until the adapter
            // holds the single package.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            View row = list.getChildAt(0);
            assertEquals("The weavers' quarter", ((TextView) row.findViewById(R.id.menu_cell_title)).getText().toString());
            row.performClick();
            Dialog confirmation = ShadowDialog.getLatestDialog();
            // The right button confirms the download.
            confirmation.findViewById(R.id.dialog_button_right).performClick();
            // Download, unzip and session load run before MainActivity starts. peek does not
            // remove the intent, so the next line still gets it.
            waitFor(() -> shadowOf(twoSteps).peekNextStartedActivity() != null);
            Intent intent = shadowOf(twoSteps).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            AppSession session = MainApp.getSession(intent.getIntExtra("extra_app_session_idx", -1));
            assertEquals("The weavers' quarter", session.appDescription.title);
            assertEquals(8, session.appContent.pois.size());
            assertTrue(MainApp.getInstance().isTwoStep);
            // The chosen package's package_unique_id becomes currentPackageHash.
            assertEquals("quarter-1", MainApp.getInstance().currentPackageHash);
        } finally {
            // In finally, so the port is freed even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }
}
