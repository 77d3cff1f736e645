/*
 * Drives an ARCore Session for the native tracker. The per-frame update pulls the latest Frame and
 * pushes projection and display UV coordinates whenever display geometry changes. When tracking is
 * enabled and an anchor exists, it also reports start and stop transitions, the anchor's
 * model-view matrix and the point cloud. Anchors come from a hit test at the view centre against
 * detected planes. surfaceChanged supplies the view size used by hit tests and display geometry.
 * resetTracking rebuilds the whole Session but keeps its running state.
 */
package com.evvivo.common.services.arcore.internal;

import android.app.Activity;
import android.opengl.Matrix;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.evvivo.common.debug.internal.DebugConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

final class ArCoreSession extends ArCoreInterface {

	private static final String TAG = "ArCoreSession";

	@NonNull
	private final Activity activity;

	// UV-buffer to hold incoming uv transformed coordinates
	@NonNull
	private final FloatBuffer uvInput;

	// UV-buffer to hold outgoing uv transformed coordinates
	@NonNull
	private final FloatBuffer uvOutput;

	@NonNull
	private Session arSession;

	/**
	 * Null until the first update after resume and again after resetTracking. Both hit-test entry
	 * points check it first.
	 */
	@Nullable
	private Frame currentFrame;

	/**
	 * Stays 0 until setTextureId is called. resetTracking reapplies it to the rebuilt Session.
	 */
	private int cameraTextureId;

	/**
	 * Holds the last state reported to native code; only TRACKING and STOPPED are ever stored.
	 * Because of this, trackingStarted and trackingStopped each fire once per transition, not once
	 * per frame.
	 */
	@NonNull
	private Trackable.TrackingState trackingState = Trackable.TrackingState.STOPPED;

	private int viewWidth;
	private int viewHeight;

	/**
	 * identity of the render native Texture
	 */
	private int renderTextureId;

	/**
	 * resetTracking pauses the old Session and resumes the new one only when this is STARTED.
	 */
	private SessionState sessionState = SessionState.UNKNOWN;

	/* view current projection- and altered view matrix
	   stored both column major OpenGL matrices */
	private final float[] projectionMatrix = new float[16];
	private final float[] anchorPoseMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] modelViewMatrix = new float[16];
	private final float[] inversePoseMatrix = new float[16];

	@NonNull
	private final Display display;

	@Nullable
	private Anchor trackingAnchor;
	/**
	 * False by default. While false, update stops after the projection and UV work.
	 */
	private boolean trackingEnabled;

	private static final int COORDS_PER_POINT = 2;
	private static final int COORDS_PER_VERTEX = 4;
	/**
	 * Four (u, v) pairs, one for each corner of the full-screen camera quad.
	 */
	private static final float UV_COORDS[] = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

	/**
	 * Each successful hit overwrites any earlier anchor reference.
	 */
	private final HitTestCallback anchorCallback = new HitTestCallback() {

		@Override
		public void onHit(HitResult hitResult) {
			trackingAnchor = hitResult.createAnchor();
		}
	};

	/**
	 * Used by canStartTracking to ask whether a plane hit exists without creating an anchor.
	 */
	private final HitTestCallback noopCallback = new HitTestCallback() {
		@Override
		public void onHit(HitResult hitResult) {
			// no-op
		}
	};

	private enum SessionState {
		UNKNOWN, STARTED, STOPPED
	}

	private interface HitTestCallback {
		void onHit(HitResult hitResult);
	}

	ArCoreSession(@NonNull Activity activity, int renderTextureId) {
		this.activity = activity;
		this.display = activity.getWindowManager().getDefaultDisplay();
		this.arSession = new Session(this.activity);

		arSession.configure(ArCoreSupport.createConfig(arSession));

		// Float.BYTES * 4 * 2 = 32 bytes, which holds 8 floats, exactly the length of UV_COORDS.
		// Direct native-order buffers can be read by ARCore and JNI.
		ByteBuffer uvInputBuffer = ByteBuffer.allocateDirect(Float.BYTES * COORDS_PER_VERTEX * COORDS_PER_POINT);
		uvInputBuffer.order(ByteOrder.nativeOrder());
		uvInput = uvInputBuffer.asFloatBuffer();
		uvInput.put(UV_COORDS);
		// Rewinds the buffer so transformDisplayUvCoords reads from the first pair.
		uvInput.position(0);

		ByteBuffer uvOutputBuffer = ByteBuffer.allocateDirect(Float.BYTES * COORDS_PER_VERTEX * COORDS_PER_POINT);
		uvOutputBuffer.order(ByteOrder.nativeOrder());
		uvOutput = uvOutputBuffer.asFloatBuffer();

        this.renderTextureId = renderTextureId;
	}

	private boolean performHitTest(HitTestCallback callback) {
		// Callers guarantee currentFrame is non-null. Integer division picks the centre, for
		// example 540, 960 for 1080x1920, and gives 0, 0 before surfaceChanged has run.
		final List<HitResult> results = currentFrame.hitTest(viewWidth / 2, viewHeight / 2);
		for (HitResult hitResult : results) {
			// If the hit was within the bounds (polygon) of a plane, perform the callback and return.
			final Trackable trackable = hitResult.getTrackable();
			// The first hit lying inside a plane's polygon wins. Hits outside it, or on other
			// trackables, are skipped.
			if (trackable instanceof Plane && ((Plane) trackable).isPoseInPolygon(hitResult.getHitPose())) {
				callback.onHit(hitResult);
				return true;
			}
		}
		return false;
	}

	void resume() {
		// An id of 0 means no render texture, so nothing is pushed. setRenderTextureId, by
		// contrast, pushes any id.
		if (renderTextureId != 0) {
			setRenderToTextureIdInternal(renderTextureId);
		}

		setFrameSize(1, 1);

		arSession.resume();

		this.sessionState = SessionState.STARTED;
	}

	void setRenderTextureId(int textureId) {
		this.renderTextureId = textureId;
		setRenderToTextureIdInternal(renderTextureId);
	}

	/**
	 * Perform a hit test on a plane. When a hit occurred a plane will added as an {@link Anchor}. This anchor is used as tracking point. The hit position
	 * on screen is in the center of the surface.
	 */
	@Override
	boolean addTrackingAnchor() {
		if (currentFrame == null) {
			DebugConfig.error(TAG, "addTrackingAnchor: Trying to add anchor on before a frame is available.");
			return false;
		}

		return performHitTest(anchorCallback);
	}

	void pause() {
		arSession.pause();
		this.sessionState = SessionState.STOPPED;
	}

	@Override
	boolean canStartTracking() {
		if (currentFrame == null) {
			DebugConfig.debug(TAG, "canStartTracking: Trying to perform a hit test before a frame is available.");
			return false;
		}

		return performHitTest(noopCallback);
	}

	@Nullable
	@Override
	float[] convertScreenCoordinateToPointCloudCoordinate(float absoluteScreenX, float absoluteScreenY) {

		// A hit test needs a frame whose camera is tracking. The result is the world position of
		// the first hit, and null is returned in every other case.
		if (currentFrame != null && currentFrame.getCamera().getTrackingState() == Trackable.TrackingState.TRACKING) {
			final List<HitResult> results = currentFrame.hitTest(absoluteScreenX, absoluteScreenY);
			if (results.size() > 0) {
				HitResult result = results.get(0);
				Pose hitPose = result.getHitPose();
				return new float[] {hitPose.tx(), hitPose.ty(), hitPose.tz()};
			} else {
				DebugConfig.debug(TAG, "convertScreenCoordinateToPointCloudCoordinate: no hit result found");
			}
		} else {
			DebugConfig.debug(TAG, "convertScreenCoordinateToPointCloudCoordinate: hit test is not available");
		}

		return null;
	}

	@Override
	void resetTracking() {
		// The old Session is paused before closing only if it is running.
		if (sessionState == SessionState.STARTED) {
			arSession.pause();
		}
		arSession.close();

		// recreate session for reset
		arSession = new Session(this.activity);
		arSession.configure(ArCoreSupport.createConfig(arSession));

		// A new Session has neither camera texture nor display geometry, so both are applied again
		// from the stored values.
		arSession.setCameraTextureName(cameraTextureId);
		arSession.setDisplayGeometry(display.getRotation(), viewWidth, viewHeight);

		if (sessionState == SessionState.STARTED) {
			arSession.resume();
		}

		// Clearing the frame makes hit tests refuse until the next update. resetTrackingState
		// clears the native side to match.
		currentFrame = null;
		trackingAnchor = null;
		trackingState = Trackable.TrackingState.STOPPED;
		resetTrackingState();
	}

	@Override
	void setTextureId(int id) {
		this.cameraTextureId = id;
		arSession.setCameraTextureName(cameraTextureId);
	}

	@Override
	void setTrackingEnabled(boolean enable) {

		// Disabling detaches the anchor but keeps the reference. With tracking off, update never
		// reads it.
		if (!enable && trackingAnchor != null) {
			trackingAnchor.detach();
		}

		trackingEnabled = enable;
	}

	@Override
	void surfaceChanged(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		// Zero sizes are stored, so hit tests fall back to 0, 0, but they are never passed to
		// ARCore.
		if (width > 0 && height > 0) {
			arSession.setDisplayGeometry(display.getRotation(), width, height);
		}
	}

	@Override
	void update() {
		try {
			// A paused or never-started Session is not updated, so currentFrame keeps its previous
			// value.
			if (sessionState != SessionState.STARTED) {
				DebugConfig.debug(TAG, "update: Session is paused.");
				return;
			}

			currentFrame = arSession.update();

			Camera camera = currentFrame.getCamera();

			if (currentFrame.hasDisplayGeometryChanged()) {
				// Near plane 0.1 and far plane 100. These are recomputed only when display
				// geometry changes, and the stored projection is reused for every tracked call.
				camera.getProjectionMatrix(projectionMatrix, 0, 0.1f, 100.0f);
				setProjection(projectionMatrix);

				currentFrame.transformDisplayUvCoords(uvInput, uvOutput);
				updateUvCoordinates(uvOutput);
			}

			if (!trackingEnabled) {
				return;
			}

			if (trackingAnchor == null) {
				DebugConfig.debug(TAG, "update: Tracking Anchor is not set.");
				return;
			}

			// A lost anchor reports one trackingStopped, and only if tracking had been reported as
			// started.
			if (trackingAnchor.getTrackingState() != Trackable.TrackingState.TRACKING) {
				if (trackingState == Trackable.TrackingState.TRACKING) {
					trackingStopped();
					trackingState = Trackable.TrackingState.STOPPED;
				}
				DebugConfig.debug(TAG, "update: Tracking Anchor is not tracking.");
				return;
			}

			if (trackingState != Trackable.TrackingState.TRACKING) {
				DebugConfig.debug(TAG, "update: started tracking.");
				trackingStarted();
				trackingState = Trackable.TrackingState.TRACKING;
			}

			camera.getViewMatrix(viewMatrix, 0);
			trackingAnchor.getPose().toMatrix(anchorPoseMatrix, 0);
			// modelView = view × anchorPose, which makes the anchor the model origin.
			Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, anchorPoseMatrix, 0);
			tracked(modelViewMatrix, projectionMatrix);

			trackingAnchor.getPose().inverse().toMatrix(inversePoseMatrix, 0);

			PointCloud pointCloud = currentFrame.acquirePointCloud();
			FloatBuffer points = pointCloud.getPoints();

			// The count passed is the buffer's remaining float count.
			updatePointCloud(points, points.remaining(), inversePoseMatrix);
			// Releasing returns the acquired cloud to ARCore after native code has consumed it.
			pointCloud.release();
		} catch (Throwable t) {
			// Any failure is logged and swallowed so the render loop keeps running. State changed
			// earlier in this call stays changed.
			DebugConfig.error(TAG, "update: ", t);
		}
	}

}
