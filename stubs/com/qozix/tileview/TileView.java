// Stand-in for TileView (com.qozix:tileview is not served here): a small working replacement, written from the
// project's calls. It shows a large image at detail levels (the image of the level nearest above the scale),
// places markers and callouts at coordinates of the bounds it is given, and pans and zooms (ZoomPanLayout).
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TileView extends ZoomPanLayout {

    public interface BitmapProvider {
        Drawable getTile(String fileName, Context context);
    }

    private final TreeMap<Float, String> detailLevels = new TreeMap<>();
    private BitmapProvider bitmapProvider;
    private double left = 0, top = 0, right = 1, bottom = 1;
    private final TileCanvas tileCanvas;
    private final AnchorLayout markerLayout;
    private final AnchorLayout calloutLayout;

    public TileView(Context context) {
        this(context, null);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tileCanvas = new TileCanvas(context);
        markerLayout = new AnchorLayout(context);
        calloutLayout = new AnchorLayout(context);
        addView(tileCanvas);
        addView(markerLayout);
        addView(calloutLayout);
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
    }

    /**
     * @param scale the scale this image is made for (1 is the full size)
     */
    public void addDetailLevel(float scale, String fileName) {
        detailLevels.put(scale, fileName);
        tileCanvas.invalidate();
    }

    /**
     * The file of the level shown at the current scale: the smallest level at or above it, else the largest.
     */
    public String getCurrentDetailLevel() {
        if (detailLevels.isEmpty()) return null;
        Float level = detailLevels.ceilingKey(getScale());
        return detailLevels.get(level != null ? level : detailLevels.lastKey());
    }

    /**
     * The coordinates of the left, top, right and bottom edges of the image (pixels by default).
     */
    public void defineBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        requestLayout();
    }

    public int coordinateToPixelX(double x) {
        return (int) ((x - left) / (right - left) * getBaseWidth());
    }

    public int coordinateToPixelY(double y) {
        return (int) ((y - top) / (bottom - top) * getBaseHeight());
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        markerLayout.add(view, x, y, anchorX, anchorY);
        return view;
    }

    public View addCallout(View view, double x, double y, Float anchorX, Float anchorY) {
        calloutLayout.add(view, x, y, anchorX, anchorY);
        return view;
    }

    public void removeCallout(View view) {
        calloutLayout.removeView(view);
    }

    @Override
    protected void onScaleChanged(float scale) {
        tileCanvas.invalidate();
    }

    private class TileCanvas extends View {
        TileCanvas(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            String file = getCurrentDetailLevel();
            Drawable tile = file == null || bitmapProvider == null ? null : bitmapProvider.getTile(file, getContext());
            if (tile != null) {
                tile.setBounds(0, 0, getWidth(), getHeight());
                tile.draw(canvas);
            }
        }
    }

    private class AnchorLayout extends ViewGroup {
        private final Map<View, double[]> anchors = new HashMap<>();

        AnchorLayout(Context context) {
            super(context);
        }

        void add(View view, double x, double y, Float anchorX, Float anchorY) {
            anchors.put(view, new double[]{x, y, anchorX == null ? -0.5 : anchorX, anchorY == null ? -1 : anchorY});
            addView(view);
        }

        @Override
        public void onViewRemoved(View child) {
            super.onViewRemoved(child);
            anchors.remove(child);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                double[] anchor = anchors.get(child);
                int x = (int) (coordinateToPixelX(anchor[0]) * getScale() + anchor[2] * child.getMeasuredWidth());
                int y = (int) (coordinateToPixelY(anchor[1]) * getScale() + anchor[3] * child.getMeasuredHeight());
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }
}
