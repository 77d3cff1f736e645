/*
 * Wraps one ArCoreSession in the Service lifecycle. initialize creates the native side and returns
 * its pointer. start and stop resume and pause the ARCore session and switch a started flag, and
 * teardown destroys the native side.
 */
package com.evvivo.common.services.arcore.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.evvivo.common.Service;

public final class ArCoreService implements Service {

	@NonNull
	static public final String LIBRARY_NAME = "ar_kit_core";

	@NonNull
	private final ArCoreSession session;

	@NonNull
	private ServiceState state = ServiceState.STOPPED;

	/**
	 * The id is passed as the session's render texture, not as the camera texture, which is set
	 * through setTextureId.
	 */
	public ArCoreService(@NonNull Activity activity, int cameraTextureId) {
		this.session = new ArCoreSession(activity, cameraTextureId);
	}

	@Override
	public long initialize(long nativePtrDependency) {
		// the dependency pointer is not used
		session.createNative();
		return session.getNativePtr();
	}

	public void setRenderTextureId(int textureId) {
		session.setRenderTextureId(textureId);
	}

	@Override
	public boolean start() {
		// The state changes before the session resumes, so isStarted reports true even while
		// resume is still running.
		state = ServiceState.STARTED;
		session.resume();
		return true;
	}

	/**
	 * ARCore runs the camera while this service is started.
	 */
	public boolean isAvailable() {
		return state == ServiceState.STARTED;
	}

	@Override
	public boolean isStarted() {
		return state == ServiceState.STARTED;
	}

	@Override
	public void stop() {
		state = ServiceState.STOPPED;
		session.pause();
	}

	@Override
	public void teardown() {
		// Only the native side is destroyed. The state and the ARCore session pause are left as
		// they were.
		session.destroyNative();
	}
}
