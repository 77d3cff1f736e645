/*
 * Serves a package list and two package zips from an HTTP server on the loopback, and points the
 * in-app variant's two-step URL at it. The tests then check the language choice, the package list
 * with its prices, a free download and a purchase. Before each test, serverAndApp fills the files
 * map the server answers from and then starts the app. A test can put a new entry in the map
 * later, and the next request sees it. Purchases go through TestStore, which useTestStore puts
 * into the activity's BillingManager by reflection; without it, choosing a language shows the
 * billing error snackbar. waitFor polls with real sleeps because the server answers on its own
 * threads.
 */
package fr.solrivo.smartguide.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sun.net.httpserver.HttpServer;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.StartApp;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.fragment.InAppFragment;
import fr.solrivo.smartguide.utils.billing.BillingManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Content packages from the package server (on this machine's loopback) and their purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PackagesAndInAppTest {

    /**
     * A store, for the tests only: it knows the premium package's product and, once paid, its
     * purchase.
     */
    static class TestStore extends BillingClient {
        /**
         * A test sets this to true to make queryPurchases return one acknowledged purchase of
         * workshops_premium instead of an empty list.
         */
        boolean paid;

        private static BillingResult ok() {
            return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        }

        private List<Purchase> purchases() throws Exception {
            // The JSON sets purchaseState 1, which is the billing library's purchased state, and
            // acknowledged true. Purchase's constructor declares a checked JSON exception, hence
            // the throws clause.
            return paid ? Collections.singletonList(new Purchase("{\"productId\": \"workshops_premium\", \"purchaseToken\": \"t1\", \"purchaseState\": 1, \"acknowledged\": true}", "")) : new ArrayList<>();
        }

        /**
         * Every callback is answered at once on the calling thread with OK, so connection, price
         * query and acknowledgement all complete synchronously.
         */
        @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(ok()); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            try {
                // Whatever the params ask for, one product is returned: workshops_premium at 3.99
                // EUR. The singleton is copied into an ArrayList so the receiver gets a list it
                // can change.
                listener.onSkuDetailsResponse(ok(), new ArrayList<>(Collections.singletonList(new SkuDetails("{\"productId\": \"workshops_premium\", \"price\": \"3.99 EUR\"}"))));
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
        /**
         * No purchase screen is shown. The flow just reports OK and delivers no purchase, so only
         * restore, through queryPurchases, reveals a payment.
         */
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return ok(); }
        @Override public Purchase.PurchasesResult queryPurchases(String skuType) {
            try { return new Purchase.PurchasesResult(ok(), purchases()); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { listener.onAcknowledgePurchaseResponse(ok()); }
    }

    private HttpServer server;
    private Map<String, byte[]> files;
    private MainActivity activity;
    /**
     * One store for each test instance; a test sets paid on this same object after it has been
     * installed.
     */
    private final TestStore store = new TestStore();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Checks the condition up to 200 times, each after 300 ms of looper time and 20 ms of real
     * sleep, which is about 4 s of wall time at most. If the condition still fails, the test fails
     * with "in time".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("in time", condition.getAsBoolean());
    }

    @Before
    public void serverAndApp() throws Exception {
        // The map is created before the server, and the server is handed this same instance, so
        // later puts change what it serves.
        files = new HashMap<>();
        server = LaunchFlowsTest.packageServer(files);
        // Package URLs are built from the port the server reports, so they point at this test's
        // server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] quarter = LaunchFlowsTest.packageZip("guid-quarter", "The weavers' quarter");
        byte[] workshops = LaunchFlowsTest.packageZip("guid-workshops", "The old workshops");
        files.put("/quarter.zip", quarter);
        files.put("/workshops.zip", workshops);
        // Three packages are served. The first is free and English. The second is English, paid
        // through workshops_premium, and has a summary. The third is French and reuses the first
        // zip. Each filesize is the zip's length written as a string.
        files.put("/packages.json", ("{\"packages\": ["
                + "{\"guid\": \"guid-quarter\", \"package_unique_id\": \"quarter-1\", \"package_id\": 1, \"package_title\": \"The weavers' quarter\", \"package_url\": \"" + base + "/quarter.zip\", \"package_filesize\": \"" + quarter.length + "\", \"language\": \"en\"},"
                + "{\"guid\": \"guid-workshops\", \"package_unique_id\": \"workshops-1\", \"package_id\": 2, \"package_title\": \"The old workshops\", \"package_url\": \"" + base + "/workshops.zip\", \"package_filesize\": \"" + workshops.length + "\", \"language\": \"en\", \"in_app_id\": \"workshops_premium\", \"summary\": \"Five rooms closed to the public\"},"
                + "{\"guid\": \"guid-quartier\", \"package_unique_id\": \"quartier-1\", \"package_id\": 3, \"package_title\": \"Le quartier des tisserands\", \"package_url\": \"" + base + "/quarter.zip\", \"package_filesize\": \"" + quarter.length + "\", \"language\": \"fr\"}]}").getBytes(StandardCharsets.UTF_8));
        // Session 0 is replaced and its two-step URL redirected before StartApp.start, so the
        // activity's first request goes to the local server.
        MainApp.appSessionList.set(0, MainApp.getNewSession(0, "variants/inapp", 1, RuntimeEnvironment.getApplication()));
        MainApp.getSession(0).appDescription.two_steps_url = base + "/packages.json";
        activity = (MainActivity) StartApp.start();
    }

    private void useTestStore() throws Exception {
        // Replaces the private billingClient of the activity's BillingManager with this test's
        // store.
        Field client = BillingManager.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(activity.getBillingManager(), store);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, before the next test binds a new one.
        server.stop(0);
    }

    private SMAListView list() {
        SMAListView list = activity.findViewById(R.id.list);
        // A height of 8000 pixels makes every package row a child view, so row() can scan them
        // all.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 8000);
        return list;
    }

    /**
     * Returns the first row whose menu_cell_title equals the title, or null. It lays the list out
     * again on each call, so rows added by a refresh are found.
     */
    private View row(String title) {
        SMAListView list = list();
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.menu_cell_title)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    private void chooseEnglish() throws Exception {
        useTestStore();
        // The language dialog appears on its own after start and lists 2 languages. Tapping row 0
        // must list the English packages, which is what the wait on The weavers' quarter checks.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog languages = ShadowDialog.getLatestDialog();
        SMAListView rows = languages.findViewById(R.id.dialog_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 600, 800);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).performClick();
        waitFor(() -> row("The weavers' quarter") != null);
    }

    private InAppFragment inApp() {
        // StartApp.current gives the shown fragment. The cast holds only after a package row has
        // been opened.
        return (InAppFragment) StartApp.current(activity);
    }

    @Test
    public void theStandInStoreAnswersThatBillingIsUnavailable() throws Exception {
        // useTestStore is not called, so BillingManager keeps its own client. After a language is
        // chosen, the snackbar must show BILLING_CLIENT_ERROR.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog languages = ShadowDialog.getLatestDialog();
        SMAListView rows = languages.findViewById(R.id.dialog_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 600, 800);
        rows.getChildAt(0).performClick();
        idle();
        View snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.BILLING_CLIENT_ERROR), ((TextView) snackbar).getText().toString());
    }

    @Test
    public void thePackagesOfTheChosenLanguageAreListedWithTheirPrice() throws Exception {
        chooseEnglish();
        // The French package is filtered out. The paid one shows the store's price, and the free
        // one shows WORDING_FREE in upper case.
        assertNotNull(row("The old workshops"));
        assertEquals(null, row("Le quartier des tisserands"));
        assertEquals("3.99 EUR", ((TextView) row("The old workshops").findViewById(R.id.menu_cell_price)).getText().toString());
        assertEquals(activity.getString(R.string.WORDING_FREE).toUpperCase(), ((TextView) row("The weavers' quarter").findViewById(R.id.menu_cell_price)).getText().toString());
        // back in the app after a while, the visitor pulls the list down: a package added meanwhile shows
        String packages = new String(files.get("/packages.json"), StandardCharsets.UTF_8);
        // A dyers' package is put at the head of the served list. This test only lists it, so its
        // URL and size are never fetched.
        files.put("/packages.json", packages.replace("{\"packages\": [", "{\"packages\": [{\"guid\": \"guid-dyers\", \"package_unique_id\": \"dyers-1\", \"package_id\": 4, "
                + "\"package_title\": \"The dyers' street\", \"package_url\": \"/dyers.zip\", \"package_filesize\": \"1\", \"language\": \"en\"},").getBytes(StandardCharsets.UTF_8));
        StartApp.controller.pause().stop().restart().start().resume();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = activity.findViewById(R.id.swipe_refresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener and called
        // directly, as a pull gesture would call it.
        Field refresh = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) refresh.get(pull)).onRefresh();
        waitFor(() -> row("The dyers' street") != null);
    }

    @Test
    public void aFreePackageDownloadsAndOpensAsItsOwnSession() throws Exception {
        chooseEnglish();
        // Opening the free package shows the download button, and the download is confirmed with
        // the dialog's right button.
        row("The weavers' quarter").performClick();
        idle();
        View download = inApp().getView().findViewById(R.id.in_app_download_button);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_right) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_right).performClick();
        // A one-element array lets the lambda keep the intent it finds across polls.
        Intent[] opened = new Intent[1];
        waitFor(() -> {
            // the geofences ask for the location permission first
            for (Intent next; opened[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName()))
                    opened[0] = next;
            return opened[0] != null;
        });
        // The downloaded package opens as session 1, titled from its package.
        assertEquals(1, opened[0].getIntExtra("extra_app_session_idx", -1));
        assertEquals("The weavers' quarter", MainApp.getSession(1).appDescription.title);
    }

    @Test
    public void aPaidPackageShowsBuyAndRestoreUntilPaidThenDownloads() throws Exception {
        chooseEnglish();
        row("The old workshops").performClick();
        idle();
        View view = inApp().getView();
        // The summary comes from the package list. Buy is shown and download stays hidden until
        // the store reports the product.
        assertEquals("Five rooms closed to the public", ((TextView) view.findViewById(R.id.in_app_summary)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.in_app_buy_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.in_app_download_button).getVisibility());
        // While paid is false, restore finds no purchase and download stays hidden.
        view.findViewById(R.id.in_app_restore_button).performClick();
        idle();
        assertEquals(View.GONE, view.findViewById(R.id.in_app_download_button).getVisibility());
        // Once paid is set, restore finds the purchase, download appears, and BillingManager
        // counts the product as bought.
        store.paid = true;
        view.findViewById(R.id.in_app_restore_button).performClick();
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.in_app_download_button).getVisibility());
        assertTrue(activity.getBillingManager().isProductBought("workshops_premium"));
    }
}
