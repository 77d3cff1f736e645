/*
 * Supplies a carousel view with one image per path. Each position yields an ImageView that fills
 * its parent and is scaled to fit inside, with a drawable the asset manager loads from that path.
 * The item is the path and the id is the position.
 */
package fr.solrivo.smartguide.widgetcontroller.coverflow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.util.List;

/**
 * The covers of a carousel: one image of the session's storage each.
 */
public class CoverFlowAdapter extends BaseAdapter
{
	private final Context context;
	private final SMAAssetManager assetManager;
	private final List<String> imagePaths;

	public CoverFlowAdapter(Context context, SMAAssetManager assetManager, List<String> imagePaths)
	{
		this.context = context;
		this.assetManager = assetManager;
		this.imagePaths = imagePaths;
	}

	@Override
	public int getCount() { return imagePaths.size(); }

	@Override
	public Object getItem(int position) { return imagePaths.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view is reused only when it is an ImageView; any other recycled view is
		// replaced by a new one.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageDrawable(assetManager.getDrawable(imagePaths.get(position)));
		return imageView;
	}
}
