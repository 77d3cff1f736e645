package fr.solrivo.smartguide.ui.components.list;

import android.view.View;

public interface SMAListListener
{
	/**
	 * Fills a row's views (inflated from dataView.resourceViewIdx) with its data view.
	 */
	void onBindViewHolder(View itemView, SMADataView dataView);
}
