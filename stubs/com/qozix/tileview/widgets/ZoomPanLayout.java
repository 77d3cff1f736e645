// Stand-in for TileView's ZoomPanLayout (com.qozix:tileview is not served here): a small working replacement,
// written from the project's calls. It lays its children out at the scaled size of a content of a given size,
// pans with one finger and zooms with two, between scale limits and the minimum that the scale mode allows.
package com.qozix.tileview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

public class ZoomPanLayout extends ViewGroup {

    public enum MinimumScaleMode { FIT, FILL, NONE }

    private int baseWidth;
    private int baseHeight;
    private float scale = 1f;
    private float minScale = 0f;
    private float maxScale = 1f;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FILL;
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public ZoomPanLayout(Context context) {
        this(context, null);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(scale * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
    }

    public int getBaseWidth() { return baseWidth; }
    public int getBaseHeight() { return baseHeight; }
    public int getScaledWidth() { return (int) (baseWidth * scale); }
    public int getScaledHeight() { return (int) (baseHeight * scale); }
    public float getScale() { return scale; }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        minimumScaleMode = mode;
        setScale(scale);
    }

    /**
     * The smallest scale: the limit, raised so that the content fits (FIT) or fills (FILL) the view.
     */
    private float getEffectiveMinScale() {
        if (baseWidth == 0 || baseHeight == 0 || getWidth() == 0 || getHeight() == 0) return minScale;
        float scaleX = getWidth() / (float) baseWidth;
        float scaleY = getHeight() / (float) baseHeight;
        switch (minimumScaleMode) {
            case FIT: return Math.max(minScale, Math.min(scaleX, scaleY));
            case FILL: return Math.max(minScale, Math.max(scaleX, scaleY));
            default: return minScale;
        }
    }

    public void setScale(float newScale) {
        scale = Math.max(getEffectiveMinScale(), Math.min(maxScale, newScale));
        requestLayout();
        scrollTo(getScrollX(), getScrollY());
        onScaleChanged(scale);
        invalidate();
    }

    protected void onScaleChanged(float scale) {
    }

    @Override
    public void scrollTo(int x, int y) {
        int maxX = Math.max(0, getScaledWidth() - getWidth());
        int maxY = Math.max(0, getScaledHeight() - getHeight());
        super.scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
    }

    /**
     * Scrolls so that this point of the scaled content is in the middle of the view.
     */
    public void scrollToAndCenter(int x, int y) {
        scrollTo(x - getWidth() / 2, y - getHeight() / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScale(scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY));
        }
    }

    /**
     * Lays the children out at the scale in force now: a size change sets the scale during the
     * layout pass, after they were measured.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY));
            child.layout(0, 0, getScaledWidth(), getScaledHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    scrollTo((int) (getScrollX() + lastX - event.getX()), (int) (getScrollY() + lastY - event.getY()));
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
