/*
 * Hears callout taps by POI index and supplies the disclosure icon.
 */
package fr.solrivo.smartguide.ui.components.map.listener;

import android.graphics.drawable.Drawable;

public interface MapCalloutClickListener
{
	void onCalloutClick(int pinIdx);

	Drawable getCalloutDisclosureDrawable();
}
