package fr.solrivo.smartguide.utils.assets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

/**
 * An image of the session's storage.
 */
public class SMADrawable extends BitmapDrawable
{
	private final int screenDensity;

	public SMADrawable(Resources resources, Bitmap bitmap)
	{
		super(resources, bitmap);
		screenDensity = resources.getDisplayMetrics().densityDpi;
	}

	/**
	 * Shows the image as drawn for this density multiplier: an image made for 3 shows at a third
	 * of its pixels per density unit.
	 */
	public SMADrawable density(int multiplier)
	{
		getBitmap().setDensity(DisplayMetrics.DENSITY_DEFAULT * multiplier);
		// the size is computed again only when the target density changes
		setTargetDensity(screenDensity + 1);
		setTargetDensity(screenDensity);
		return this;
	}

	/**
	 * Tints the image with a colour "#RRGGBB" or "#AARRGGBB".
	 */
	public SMADrawable filter(String color)
	{
		setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
		return this;
	}

	public SMADrawable alpha(int alpha)
	{
		setAlpha(alpha);
		return this;
	}
}
