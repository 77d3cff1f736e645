// Stand-in for FeatureCoverFlow (it.moondroid.coverflow is not served here): a small working replacement,
// written from the project's calls. A horizontal strip of the adapter's views that settles on one cover at a
// time and tells its listener which one.
package it.moondroid.coverflow.components.ui.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class FeatureCoverFlow extends RecyclerView {

    public interface OnScrollPositionListener {
        void onScrolledToPosition(int position);

        void onScrolling();
    }

    private final LinearLayoutManager layoutManager;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private OnScrollPositionListener listener;

    public FeatureCoverFlow(Context context) {
        this(context, null);
    }

    public FeatureCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        snapHelper.attachToRecyclerView(this);
    }

    public void setAdapter(final BaseAdapter adapter) {
        super.setAdapter(new Adapter<ViewHolder>() {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                FrameLayout cover = new FrameLayout(parent.getContext());
                cover.setLayoutParams(new RecyclerView.LayoutParams(parent.getWidth() > 0 ? parent.getWidth() * 2 / 3 : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                return new ViewHolder(cover) { };
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                FrameLayout cover = (FrameLayout) holder.itemView;
                View old = cover.getChildCount() > 0 ? cover.getChildAt(0) : null;
                View view = adapter.getView(position, old, cover);
                if (view != old) {
                    cover.removeAllViews();
                    cover.addView(view);
                }
            }

            @Override
            public int getItemCount() {
                return adapter.getCount();
            }
        });
    }

    /**
     * The opacity is ignored in this stub, so covers show no reflection, unlike the library's
     * FeatureCoverFlow, which draws a reflection under each cover at this opacity.
     */
    public void setReflectionOpacity(int opacity) {
    }

    public void setOnScrollPositionListener(OnScrollPositionListener listener) {
        this.listener = listener;
    }

    /**
     * The cover in the middle; 0 before any layout.
     */
    public int getScrollPosition() {
        View snapped = snapHelper.findSnapView(layoutManager);
        return snapped == null ? 0 : layoutManager.getPosition(snapped);
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        if (listener != null) listener.onScrolledToPosition(position);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (listener == null) return;
        if (state == SCROLL_STATE_IDLE) listener.onScrolledToPosition(getScrollPosition());
        else listener.onScrolling();
    }
}
