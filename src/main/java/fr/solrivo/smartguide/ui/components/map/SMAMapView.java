/*
 * Shows a tiled image map of a given full size, with its tiles and levels coming from the bitmap
 * provider listener. Pins are kept by POI index so that they can be shown or filtered. A pin tap
 * opens a single callout, and a tap on that callout goes to the callout listener. Overlay images
 * are kept in a list so that they can be removed together. init must run first, because
 * addDetailLevels asks the provider for files.
 */
package fr.solrivo.smartguide.ui.components.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qozix.tileview.TileView;

import fr.solrivo.smartguide.ui.components.map.listener.BitmapProviderListener;
import fr.solrivo.smartguide.ui.components.map.listener.MapCalloutClickListener;
import fr.solrivo.smartguide.utils.assets.SMADrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An image map of the session's storage: its detail levels, a pin per POI with a callout that
 * opens the POI, and zone images over it.
 */
public class SMAMapView extends TileView
{
	/**
	 * Static and shared by every map view; they are read each time a callout is built, so a change
	 * applies to later callouts.
	 */
	public static String BACKGROUND_MAP_CALLOUT = "#FFFFFF";
	public static String COLOR_MAP_CALLOUT_TEXT = "#000000";
	public static String FILE_MAP_CALLOUT_DISCLOSURE = "map_disclosure.png";

	/**
	 * The scales of the detail levels, in percent of the full image.
	 */
	private static final int[] DETAIL_LEVELS = {6, 12, 25, 50, 100};

	private BitmapProviderListener bitmapProviderListener;
	private MapCalloutClickListener calloutClickListener;
	private final Map<Integer, View> pins = new HashMap<>();
	private final List<View> tileViews = new ArrayList<>();
	private View callout;

	public SMAMapView(Context context) { super(context); }
	public SMAMapView(Context context, AttributeSet attrs) { super(context, attrs); }

	public void init(int fullWidth, int fullHeight, BitmapProviderListener bitmapProviderListener, MapCalloutClickListener calloutClickListener)
	{
		this.bitmapProviderListener = bitmapProviderListener;
		this.calloutClickListener = calloutClickListener;
		setSize(fullWidth, fullHeight);
		// Tiles load through the same listener that addDetailLevels probes.
		setBitmapProvider((fileName, context) -> bitmapProviderListener.getDrawable(fileName, context));
	}

	/**
	 * The levels "<name>_<percent>_01<extension>" that the storage has.
	 */
	public void addDetailLevels(String fileName, String extension)
	{
		for (int level : DETAIL_LEVELS)
		{
			// For "plan" and ".png", the level files run from plan_6_01.png up to plan_100_01.png.
			// Only those the provider returns are added, at scales 0.06 to 1.
			String levelFile = fileName + "_" + level + "_01" + extension;
			if (bitmapProviderListener.getDrawable(levelFile, getContext()) != null)
				addDetailLevel(level / 100f, levelFile);
		}
	}

	public void defineBounds(float left, float top, float right, float bottom)
	{
		// Widens the values to the double overload of TileView.
		defineBounds((double) left, (double) top, (double) right, (double) bottom);
	}

	public void addPin(double x, double y, SMADrawable pin, String title, int poiIdx)
	{
		ImageView pinView = new ImageView(getContext());
		pinView.setImageDrawable(pin);
		pinView.setContentDescription(title);
		pinView.setOnClickListener(v -> showCallout(poiIdx, getContext(), new double[]{x, y}, title, false));
		// Keyed by POI index for showAllPins and showSomePinsOnly.
		pins.put(poiIdx, pinView);
		// Anchor offsets of -0.5 and -1 put the bottom middle of the pin on the point.
		addMarker(pinView, x, y, -0.5f, -1f);
	}

	/**
	 * Shows the callout of a pin; a tap on it opens the POI.
	 *
	 * @param center also bring the callout to the middle of the view
	 */
	public void showCallout(int poiIdx, Context context, double[] coordinates, String title, boolean center)
	{
		// Only one callout shows at a time; the previous one is removed first.
		if (callout != null)
			removeCallout(callout);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(Color.parseColor(BACKGROUND_MAP_CALLOUT));
		// 8 dp is converted to pixels for this screen, used in full on the left and right and
		// halved on the top and bottom.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		layout.setPadding(padding, padding / 2, padding, padding / 2);
		TextView text = new TextView(getContext());
		text.setText(title);
		text.setTextColor(Color.parseColor(COLOR_MAP_CALLOUT_TEXT));
		layout.addView(text);
		// Without a listener or a disclosure drawable, the callout shows text only.
		Drawable disclosure = calloutClickListener == null ? null : calloutClickListener.getCalloutDisclosureDrawable();
		if (disclosure != null)
		{
			ImageView disclosureView = new ImageView(getContext());
			disclosureView.setImageDrawable(disclosure);
			layout.addView(disclosureView);
		}
		layout.setOnClickListener(v -> {
			if (calloutClickListener != null)
				calloutClickListener.onCalloutClick(poiIdx);
		});
		callout = layout;
		// above the pin
		addCallout(layout, coordinates[0], coordinates[1], -0.5f, -2f);
		if (center)
			scrollToAndCenter((int) (coordinateToPixelX(coordinates[0]) * getScale()), (int) (coordinateToPixelY(coordinates[1]) * getScale()));
	}

	/**
	 * Lays an image over the whole map, such as the zone of a beacon.
	 */
	public void addTileView(SMADrawable drawable)
	{
		ImageView tileView = new ImageView(getContext());
		tileView.setScaleType(ImageView.ScaleType.FIT_XY);
		tileView.setImageDrawable(drawable);
		tileViews.add(tileView);
		// Inserted at child index 1 rather than added on top.
		addView(tileView, 1);
	}

	public void removeTilesView()
	{
		for (View tileView : tileViews)
			removeView(tileView);
		tileViews.clear();
	}

	public void showAllPins()
	{
		for (View pin : pins.values())
			pin.setVisibility(VISIBLE);
	}

	public void showSomePinsOnly(List<Integer> poisIdx)
	{
		for (Map.Entry<Integer, View> pin : pins.entrySet())
			pin.getValue().setVisibility(poisIdx != null && poisIdx.contains(pin.getKey()) ? VISIBLE : GONE);
	}
}
