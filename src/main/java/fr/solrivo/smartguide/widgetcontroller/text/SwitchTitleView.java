/*
 * Shows a screen's title on one centred line. setTitle reads the public colour, size and font
 * fields each time it runs, so changing them affects the next call; of those fields it uses only
 * the title colour, font and size. The font is applied only once initData has supplied an asset
 * manager.
 */
package fr.solrivo.smartguide.widgetcontroller.text;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;
import fr.solrivo.smartguide.widgetcontroller.text.dataview.DataTitle;

/**
 * The title of the navigation bar, in the app's title colour and font.
 */
public class SwitchTitleView extends AppCompatTextView
{
	public String TITLE_SWITCH_TEXT_COLOR = "#FFFFFF";
	public String TITLE_SWITCH_TEXT_FONT = "";
	public String DROP_DOWN_TITLE_COLOR = "#FFFFFF";
	public String BACKGROUND_DROPDOWN_COLOR = "#FFFFFF";
	public String DROP_DOWN_COLOR_DIVIDER = "#555555";
	public String DROP_DOWN_COLOR_VALIDATE = "#555555";
	public String COLOR_SPINNER_ON_OFF = "#555555";
	public float TITLE_FONT_SIZE = 16f;

	private SMAAssetManager assetManager;

	public SwitchTitleView(Context context) { this(context, null); }

	public SwitchTitleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setMaxLines(1);
	}

	public void initData(SMAAssetManager assetManager)
	{
		this.assetManager = assetManager;
	}

	public void setTitle(DataTitle dataTitle)
	{
		setText(dataTitle.getTitle());
		// parseColor throws IllegalArgumentException for a string it cannot read, so the colour
		// field must hold a form such as #FFFFFF.
		setTextColor(Color.parseColor(TITLE_SWITCH_TEXT_COLOR));
		setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_FONT_SIZE);
		if (assetManager != null)
			setTypeface(assetManager.getTypeFace(TITLE_SWITCH_TEXT_FONT));
	}
}
