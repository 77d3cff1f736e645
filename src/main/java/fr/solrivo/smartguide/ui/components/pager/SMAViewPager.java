/*
 * Pages through a fixed list of fragments. fragmentManager and setFragments store what create
 * needs to build the adapter, and swipeable turns finger paging on or off.
 */
package fr.solrivo.smartguide.ui.components.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of fragments that can be kept from swiping.
 */
public class SMAViewPager extends ViewPager
{
	private FragmentManager fragmentManager;
	private final List<Fragment> fragments = new ArrayList<>();
	private boolean swipeable = true;

	public SMAViewPager(Context context) { super(context); }
	public SMAViewPager(Context context, AttributeSet attrs) { super(context, attrs); }

	public SMAViewPager fragmentManager(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
		return this;
	}

	public SMAViewPager setFragments(List<? extends Fragment> fragments)
	{
		this.fragments.clear();
		// Copies the references, so later changes to the caller's list don't reach the pager.
		this.fragments.addAll(fragments);
		return this;
	}

	/**
	 * Pages show with the fragment visibility hints, so a page knows when it is hidden.
	 */
	@SuppressWarnings("deprecation")
	public void create()
	{
		// fragmentManager must be set before this call; getItem hands back the stored instances
		// rather than new ones.
		setAdapter(new FragmentStatePagerAdapter(fragmentManager) {
			@NonNull
			@Override
			public Fragment getItem(int position) { return fragments.get(position); }

			@Override
			public int getCount() { return fragments.size(); }
		});
	}

	public void swipeable(boolean swipeable)
	{
		this.swipeable = swipeable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// When not swipeable, both touch methods return false, so drags don't page; setCurrentItem
		// still does.
		return swipeable && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return swipeable && super.onTouchEvent(event);
	}
}
