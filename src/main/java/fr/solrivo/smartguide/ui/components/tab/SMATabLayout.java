/*
 * Builds tabs with custom views from settings passed through chained setters, which must all be
 * called before create. When a pager is set, create takes the tabs from the pager's adapter;
 * otherwise it makes one tab per title. It then gives each tab a centred title with an optional
 * icon. Titles and icons are matched to tabs by index, so a missing entry leaves an empty title or
 * no icon.
 */
package fr.solrivo.smartguide.ui.components.tab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import fr.solrivo.smartguide.ui.components.pager.SMAViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of a pager: one per title, with its icon, built step by step.
 */
public class SMATabLayout extends TabLayout
{
	private List<String> titles = new ArrayList<>();
	private List<Drawable> icons = new ArrayList<>();
	private ColorStateList titleColors;
	private SMAViewPager viewPager;
	/**
	 * Text size in sp, as create applies it with COMPLEX_UNIT_SP.
	 */
	private int textSize = 12;
	private Typeface typeface = Typeface.DEFAULT;

	public SMATabLayout(Context context) { super(context); }
	public SMATabLayout(Context context, AttributeSet attrs) { super(context, attrs); }

	public SMATabLayout titles(List<String> titles) { this.titles = titles; return this; }
	public SMATabLayout icons(List<Drawable> icons) { this.icons = icons; return this; }
	public SMATabLayout stateListColorTitle(ColorStateList colors) { this.titleColors = colors; return this; }
	public SMATabLayout viewPager(SMAViewPager viewPager) { this.viewPager = viewPager; return this; }
	public SMATabLayout textSize(int textSize) { this.textSize = textSize; return this; }
	public SMATabLayout typeFace(Typeface typeface) { this.typeface = typeface; return this; }

	public void create(SMATabMode mode)
	{
		// setupWithViewPager takes the tab count from the pager, so a title list shorter than the
		// pages gives blank titles; for example, three pages and two titles leave the third tab
		// empty.
		if (viewPager != null)
			setupWithViewPager(viewPager);
		else
			for (int i = 0; i < titles.size(); i++)
				addTab(newTab());
		for (int i = 0; i < getTabCount(); i++)
		{
			Tab tab = getTabAt(i);
			LinearLayout view = new LinearLayout(getContext());
			view.setOrientation(mode == SMATabMode.VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			view.setGravity(Gravity.CENTER);
			TextView title = new TextView(getContext());
			title.setText(i < titles.size() ? titles.get(i) : "");
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			title.setTypeface(typeface);
			title.setGravity(Gravity.CENTER);
			if (titleColors != null)
				title.setTextColor(titleColors);
			if (i < icons.size() && icons.get(i) != null)
			{
				// The icon is drawn as a compound drawable of the title: on top in VERTICAL mode,
				// on the left in HORIZONTAL.
				if (mode == SMATabMode.VERTICAL)
					title.setCompoundDrawablesWithIntrinsicBounds(null, icons.get(i), null, null);
				else
					title.setCompoundDrawablesWithIntrinsicBounds(icons.get(i), null, null, null);
			}
			view.addView(title);
			tab.setCustomView(view);
		}
	}
}
