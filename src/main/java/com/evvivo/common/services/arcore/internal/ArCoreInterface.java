/*
 * Declares the JNI bridge for the ARCore service. The native methods push frame size, projection,
 * display UV coordinates, tracking poses, tracking start and stop events, the render texture id
 * and point clouds to native code. The abstract methods are the ARCore-side operations a subclass
 * supplies. Nothing in Java assigns nativePtr, so getNativePtr returns whatever the native side
 * stored, or 0 by default.
 */
package com.evvivo.common.services.arcore.internal;

import androidx.annotation.NonNull;

import com.evvivo.common.annotations.internal.InternalAnnotation;
import com.evvivo.common.jni.internal.NativeBinding;

import java.nio.FloatBuffer;

abstract class ArCoreInterface implements NativeBinding {

	@InternalAnnotation
	private long nativePtr;

	@Override
	public native void createNative();

	@Override
	public native void destroyNative();

	@Override
	@InternalAnnotation
	public long getNativePtr() {
		return nativePtr;
	}

	@InternalAnnotation
	abstract boolean addTrackingAnchor();

	native void setFrameSize(int width, int height);

	native void setProjection(@NonNull float[] matrix);

	native void updateUvCoordinates(FloatBuffer coordinates);

	/**
	 * Both arrays are expected as 16-element OpenGL column-major matrices, as ArCoreSession fills
	 * them.
	 */
	native void tracked(@NonNull float[] modelViewMatrix, @NonNull float[] projectionMatrix);

	native void trackingStarted();

	native void trackingStopped();

	native void setRenderToTextureIdInternal(int textureId);

	/**
	 * The last argument is the inverse of the anchor pose, which maps world points into anchor
	 * space.
	 */
	native void updatePointCloud(FloatBuffer pointCloud, int numPointsInBuffer, float[] worldToQOriginalMatrix);

	native void resetTrackingState();

	@InternalAnnotation
	abstract boolean canStartTracking();

	@InternalAnnotation
	abstract float[] convertScreenCoordinateToPointCloudCoordinate(float x, float y);

	@InternalAnnotation
	abstract void resetTracking();

	@InternalAnnotation
	abstract void setTextureId(int textureId);

	@InternalAnnotation
	abstract void setTrackingEnabled(boolean enable);

	@InternalAnnotation
	abstract void surfaceChanged(int width, int height);

	@InternalAnnotation
	abstract void update();

}
