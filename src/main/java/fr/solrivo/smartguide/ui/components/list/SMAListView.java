/*
 * Shows a list of SMADataView rows through a RecyclerView. initData stores the rows and the
 * binding listener, picks a linear or grid layout, and sets a fresh adapter. The adapter inflates
 * each row from its own layout and hands it to the listener to fill.
 */
package fr.solrivo.smartguide.ui.components.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of data views in one or more columns; each row is inflated from its data view's layout
 * and bound by the listener.
 */
public class SMAListView extends RecyclerView
{
	private final List<SMADataView> dataViews = new ArrayList<>();
	private SMAListListener listener;
	private boolean fitInView;

	public SMAListView(Context context) { super(context); }
	public SMAListView(Context context, AttributeSet attrs) { super(context, attrs); }

	public void initData(int columns, List<SMADataView> data, SMAListListener listener)
	{
		initData(columns, data, listener, false);
	}

	/**
	 * @param fitInView the rows share the list's height instead of scrolling
	 */
	public void initData(int columns, List<SMADataView> data, SMAListListener listener, boolean fitInView)
	{
		this.listener = listener;
		this.fitInView = fitInView;
		dataViews.clear();
		dataViews.addAll(data);
		// More than one column gives a grid; 1 or less gives a vertical list.
		setLayoutManager(columns > 1 ? new GridLayoutManager(getContext(), columns) : new LinearLayoutManager(getContext()));
		setAdapter(new Adapter());
	}

	public int getDataViewsSize()
	{
		return dataViews.size();
	}

	public void insertData(SMADataView dataView, int position)
	{
		// Changes only the data; the rows on screen update after notifyDataStateChanged.
		dataViews.add(position, dataView);
	}

	public void notifyDataStateChanged()
	{
		if (getAdapter() != null)
			getAdapter().notifyDataSetChanged();
	}

	public void reloadData(List<SMADataView> data)
	{
		dataViews.clear();
		dataViews.addAll(data);
		notifyDataStateChanged();
	}

	private class Adapter extends RecyclerView.Adapter<ViewHolder>
	{
		@Override
		public int getItemViewType(int position)
		{
			// The layout id doubles as the view type, so onCreateViewHolder gets it back as the
			// layout to inflate, and rows with one layout share holders.
			return dataViews.get(position).resourceViewIdx;
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layout)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			// ViewHolder is abstract, hence the empty subclass.
			return new ViewHolder(view) { };
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position)
		{
			// With fitInView, a list 1200 px high holding 4 rows gives each row 300 px. Before
			// layout the height is 0, and the rows keep their own height.
			if (fitInView && getHeight() > 0 && !dataViews.isEmpty())
				holder.itemView.getLayoutParams().height = getHeight() / dataViews.size();
			if (listener != null)
				listener.onBindViewHolder(holder.itemView, dataViews.get(position));
		}

		@Override
		public int getItemCount()
		{
			return dataViews.size();
		}
	}
}
