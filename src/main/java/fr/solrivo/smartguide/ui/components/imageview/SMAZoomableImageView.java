/*
 * An image view that starts fitted and zooms under a pinch. The scale detector feeds each step of
 * the gesture into zoomBy, which scales the image matrix about the fingers and returns to fitting
 * at zoom 1.
 */
package fr.solrivo.smartguide.ui.components.imageview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that zooms with two fingers, between its fitted size and the maximum zoom.
 */
public class SMAZoomableImageView extends AppCompatImageView
{
	private float maxZoom = 3f;
	private float zoom = 1f;
	private final ScaleGestureDetector scaleDetector;

	public SMAZoomableImageView(Context context) { this(context, null); }

	public SMAZoomableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom)
	{
		this.maxZoom = maxZoom;
	}

	public float getZoom()
	{
		return zoom;
	}

	/**
	 * Zooms about a point of the view, within 1 and the maximum zoom.
	 */
	public void zoomBy(float factor, float focusX, float focusY)
	{
		// Clamped to the range 1 to maxZoom. At zoom 2.5, a factor of 1.5 gives 3.75, which is
		// clamped to 3, so the matrix is scaled by 3 / 2.5 = 1.2.
		float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
		if (newZoom == zoom)
			return;
		if (getScaleType() != ScaleType.MATRIX)
		{
			// The fitted matrix is copied before leaving FIT_CENTER, so the first step starts from
			// the image as it is shown.
			Matrix fitted = new Matrix(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(fitted);
		}
		Matrix matrix = new Matrix(getImageMatrix());
		matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
		zoom = newZoom;
		setImageMatrix(matrix);
		// Back at 1, fitting returns, dropping any offset left by earlier zooms.
		if (zoom == 1f)
			setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		// Events with more than one finger are claimed, so the pinch keeps reaching the detector.
		return super.onTouchEvent(event) || event.getPointerCount() > 1;
	}
}
