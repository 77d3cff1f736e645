package fr.solrivo.smartguide.ui.components.map.listener;

import android.content.Context;

import fr.solrivo.smartguide.utils.assets.SMADrawable;

public interface BitmapProviderListener
{
	/**
	 * The tile or pin image of this name; null when there is none.
	 */
	SMADrawable getDrawable(String fileName, Context context);
}
