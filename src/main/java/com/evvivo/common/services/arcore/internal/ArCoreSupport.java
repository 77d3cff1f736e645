/*
 * Builds the shared ARCore configuration and checks device support. createConfig is used both for
 * the support check and for every Session that ArCoreSession creates, so changing it affects both.
 */
package com.evvivo.common.services.arcore.internal;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.evvivo.common.debug.internal.DebugConfig;

public final class ArCoreSupport {

	@NonNull
	static Config createConfig(Session session) {

		Config config = new Config(session);

		config.setLightEstimationMode(Config.LightEstimationMode.DISABLED);
		// Only horizontal planes are detected, and these are the planes the anchor hit tests look
		// for.
		config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
		config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);

		return config;
	}

	public static boolean isSupported(@NonNull Activity activity) {
		// Devices below API level 24 are reported as unsupported without touching ARCore.
		if (Build.VERSION.SDK_INT < 24) {
			return false;
		}

		try {
			// A temporary Session is created only to test the config and is closed again.
			Session session = new Session(activity);
			boolean supported = session.isSupported(createConfig(session));
			session.close();
			return supported;
		} catch (Exception e) {
			DebugConfig.warning("ARCore", "Device is not supported.", e);
			return false;
		} catch (NoClassDefFoundError ex) {
			Log.e("Evvivo ARCore", "Unable to find ARCore classes, add ARCore as dependency of your App.");
			throw ex;
		}
	}

	private ArCoreSupport() {}

}
