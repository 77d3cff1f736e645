package fr.solrivo.smartguide.ui.components.panorama;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.solrivo.smartguide.R;

/**
 * The callout of a panorama pin: the title of its POI and a disclosure image.
 */
public class CalloutView extends LinearLayout
{
	private final TextView textView;

	public CalloutView(Context context)
	{
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_callout, this, true);
		textView = findViewById(R.id.callout_view_text);
	}

	public void setText(String text)
	{
		textView.setText(text);
	}
}
