/*
 * Application class that builds the main guide session at startup and keeps a process-wide static
 * list of sessions and a static reference to itself. onCreate sets that reference first, prepares
 * shared preferences and an identifier, installs a crash logger, then creates the main session,
 * sets up Mapbox, saves the guid and installs an RxJava error handler. The static getNewSession
 * configures an asset manager, parses the session's JSON files, starts notification and analytics
 * services, fills in beacon notification texts and finally builds the AppSession. Since
 * getNewSession reads the static instance, it needs onCreate to have run first.
 */
package fr.solrivo.smartguide.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.mapbox.mapboxsdk.Mapbox;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.beacon.Beacon;
import fr.solrivo.smartguide.data.beacon.BeaconRegion;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.utils.AnalyticsUtils;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;
import fr.solrivo.smartguide.utils.notifications.CustomFirebaseMessagingService;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApp extends MultiDexApplication
{
	private static String TAG = "MainApp";
	/**
	 * Set in onCreate before the main session is built, because getNewSession compares against it
	 * when deciding whether to start notifications.
	 */
	public static String APP_PACKAGE_NAME;

	// Utility to control all session
	public static List<AppSession> appSessionList;
	public int mainSessionIdx = 0;

	// Config available between activities via the object MainApp
	public boolean isTwoStep = false;
	public String currentPackageHash = null;

	// Stuff for estimote Beacon
	public static String estimoteAppId;
	/**
	 * Both are overwritten by each new session whose description has an estimote id; the token is
	 * copied only together with the id.
	 */
	public static String estimoteAppToken;

	// Firebase Notification service
	private Intent notificationServiceIntent = null;
	public AppStructure appStructure;
	public AppContent appContent;

	private static MainApp instance;

	@Override
	public void onCreate()
	{
		// Assigned before anything else, since getNewSession uses the instance to query Firebase
		// and to start the notification service.
		instance = this;

		super.onCreate();

		// Also initializes SharedPref, which the guid check below reads.
		setLogPattern();

		registerErrorHandler();

		APP_PACKAGE_NAME = getApplicationContext().getPackageName();

		appSessionList = new ArrayList<>();

		// Storage type 4 makes getNewSession open the main expansion file with the configured
		// version and size; otherwise type 1 is used.
		if (getResources().getBoolean(R.bool.config_expansion_file_needs_main))
			appSessionList.add(getNewSession(mainSessionIdx, "", 4, this));
		else
			appSessionList.add(getNewSession(mainSessionIdx, "", 1, this));

		Mapbox.getInstance(getApplicationContext(), "YOUR_MAPBOX_ACCESS_TOKEN");

		Log.d(TAG, "APP_PACKAGE_NAME = " + APP_PACKAGE_NAME);

		String guid = "";
		if (getSession(mainSessionIdx) != null && getSession(mainSessionIdx).appDescription != null && getSession(mainSessionIdx).appDescription.guid != null)
			guid = getSession(mainSessionIdx).appDescription.guid;

		// The guid is saved only while the stored value is empty, so the first non-empty guid
		// sticks; setLogPattern has already run, so on a first launch it saw no guid.
		if (SharedPref.read("applicationGuid", "").isEmpty())
			SharedPref.write("applicationGuid", guid);

		// UndeliverableException is unwrapped to its cause first. I/O, socket and interrupt errors
		// are dropped; null pointer, illegal argument and illegal state errors go to the current
		// thread's handler; anything else, including a null cause, is dropped silently.
		RxJavaPlugins.setErrorHandler(e -> {
			if (e instanceof UndeliverableException) e = e.getCause();
			if ((e instanceof IOException) || (e instanceof SocketException)) {
				return;
			}
			if (e instanceof InterruptedException) {
				return;
			}
			if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
				// When the thread has no handler of its own, this returns its thread group, which
				// passes the error on to the default handler installed by registerErrorHandler.
				Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			} else if (e instanceof IllegalStateException) {
				Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
		});
	}

	public static AppSession getNewSession(int idx, String extensionDirectory, int assetManagerType, Context context) {
		return getNewSession(idx, extensionDirectory, assetManagerType, context, "app_structure.json", "app_content.json");
	}
	/**
	 * @param extensionDirectory Name of the directory containing the session data
	 * @return the new session created
	 */
	public static AppSession getNewSession(int idx, String extensionDirectory, int assetManagerType, Context context, String structureFilename, String contentFilename)
	{
		SMAAssetManager assetManager = new SMAAssetManager(context);

		// Any other type matches no case and leaves the asset manager's default storage type
		// unchanged.
		switch (assetManagerType) {
			case 4:
				assetManager.initMainOBB(context.getResources().getInteger(R.integer.config_expansion_file_main_version),
										 context.getResources().getInteger(R.integer.config_expansion_file_main_size));
				assetManager.setDefaultStorageType(4);
				break;
			case 1:
				assetManager.setDefaultStorageType(1);
				break;
			case 2:
				assetManager.setDefaultStorageType(2);
				break;
			case 3:
				assetManager.setDefaultStorageType(3);
				break;
		}

		// A null or empty name means files are read without an extension directory; otherwise a
		// trailing slash is added.
		if (extensionDirectory != null && extensionDirectory.length() > 0) {
			assetManager.setExtensionDirectory(extensionDirectory + "/");
		}

		// These parses may yield null, which is why appDescription and appContent are checked
		// before use below.
		AppStructure appStructure = Utils.parseJson(structureFilename, AppStructure.class, assetManager);
		AppContent appContent = Utils.parseJson(contentFilename, AppContent.class, assetManager);
		AppDescription appDescription = Utils.parseJson("app_description.json", AppDescription.class, assetManager);

		// Each qualifying call starts the service again and replaces notificationServiceIntent, so
		// onTerminate stops through the last intent only.
		if (!FirebaseApp.getApps(instance).isEmpty() && (MainApp.APP_PACKAGE_NAME.equals("fr.solrivo.smartplayer") || (appDescription != null && appDescription.notification_enabled)))
		{
			instance.notificationServiceIntent = new Intent(instance, CustomFirebaseMessagingService.class);
			instance.startService(instance.notificationServiceIntent);
		}

		if (appDescription != null && appDescription.estimote_app_id != null)
		{
			estimoteAppId = appDescription.estimote_app_id;
			estimoteAppToken = appDescription.estimote_token;
		}

		BeaconRegion beaconRegion = Utils.parseJson("beacon_region.json", BeaconRegion.class,
				assetManager);

		//Init analytics
		if (appDescription != null && appDescription.analytics_provider != null)
			AnalyticsUtils.get().start(context, appDescription.analytics_provider, appDescription.analytics_key);
		else AnalyticsUtils.get().start(context, "default", null);

		// beacon notifications
		if (appContent != null && appContent.beacons.size() > 0) {
			// The notification file maps each beacon idx to an object keyed by language code that
			// holds the four text fields; for beacon 3 in French the title is read from
			// notifications["3"]["fr"].message_title.
			try {
				String notificationsString = assetManager.getString("beacon_notifications.json");
				if (notificationsString != null && !notificationsString.isEmpty()) {
					JSONObject notifications = new JSONObject(assetManager.getString("beacon_notifications.json"));
					for(Beacon beacon: appContent.beacons){
						JSONObject currentBeacon = null ;
						try {
							// If the beacon's idx has no entry, currentBeacon stays null and that
							// beacon is skipped.
							currentBeacon = (JSONObject) notifications.get(String.valueOf(beacon.idx));
							// The language falls back to "en" when the description or its
							// content_language is missing.
							currentBeacon = (JSONObject) currentBeacon.get((appDescription != null && appDescription.content_language != null) ? appDescription.content_language : "en");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (currentBeacon != null) {
							// Each field has its own try, so a missing key leaves only that field
							// unchanged and the others are still filled.
							try {
								beacon.message_title = currentBeacon.get("message_title").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								beacon.message_text = currentBeacon.get("message_text").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								beacon.button_text = currentBeacon.get("button_text").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								beacon.button_url = currentBeacon.get("button_url").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Built last so the session receives content whose beacons already carry their
		// notification texts.
		return new AppSession(idx, context, appStructure, appDescription, appContent, beaconRegion, assetManager);
	}

	/**
	 * Returns the first session with a matching idx, or null before onCreate has created the list
	 * or when none matches.
	 */
	public static AppSession getSession(int idx) {
		if (appSessionList == null) return null;
		for (AppSession session : appSessionList) {
			if (session.idx == idx) return session;
		}
		return null;
	}

	public static MainApp getInstance() {
		return instance;
	}

	private void setLogPattern()
	{
		SharedPref.init(this);

		String guid = "";
		if (!SharedPref.read("applicationGuid", "").isEmpty()) {
			guid = SharedPref.read("applicationGuid", "");
		}
		// Rebuilds the identifier when no guid is stored or the stored identifier lacks it. Trace:
		// a first launch with no guid stores " " plus 8 random UUID characters; if onCreate then
		// saves guid "abc", the next launch writes "abc " plus those same 8 characters, and later
		// launches leave it unchanged.
		if (guid.isEmpty() || !SharedPref.read("applicationUniqueIdentifier", "defaultApplicationUniqueIdentifier" ).contains(SharedPref.read("applicationGuid", ""))) {
			SharedPref.write("applicationUniqueIdentifier", SharedPref.read("applicationGuid", "") + " " +  SharedPref.read("applicationUniqueIdentifier", UUID.randomUUID().toString().substring(0,8)).trim());
		}
	}

	// Logs fatal exceptions before handing them to the default handler
	private void registerErrorHandler()
	{
		final Thread.UncaughtExceptionHandler defaultHandler =
						Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler handler = (thread, cause) -> {
			Logger log = LoggerFactory.getLogger("FATAL EXCEPTION " + thread.getName());
			// The stack trace logged is that of the cause when there is one, while the message
			// comes from the outer throwable.
			Throwable traced = cause.getCause() != null ? cause.getCause() : cause;
			log.error(cause.getMessage() + "\n" + Arrays.toString(traced.getStackTrace()));
			// Handing on to the earlier default handler keeps the normal crash behaviour after
			// logging.
			defaultHandler.uncaughtException(thread, cause);
		};
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}


	/**
	 * Stops the Firebase notification service
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		if (notificationServiceIntent != null) {
			stopService(notificationServiceIntent);
		}
	}
}
