package fr.solrivo.smartguide.ui.fragment.selfie

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import fr.solrivo.smartguide.R

/**
 * Each filter drawable is paired with the id at the same index in datasetId. Both lists must have
 * the same length and order, because the item count comes from dataset alone.
 */
class SelfieAdapter(
        /**
         * The data set (filters) for this adapter.
         */
        private val dataset: ArrayList<Drawable>,
        /**
         * A list of data ID for loading the filter on click.
         */
        private val datasetId: ArrayList<Int>,
        /**
         * The reference to the fragment managing this adapter (not a weak reference of this fragment).
         */
        private var fragment: SelfieFragment?)
    : RecyclerView.Adapter<SelfieAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the item itself. The cast needs
        // selfie_filters_item to have a LinearLayout root.
        val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.selfie_filters_item, parent, false) as LinearLayout

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val imageFilter = holder.layout.findViewById<ImageView>(R.id.selfie_filters_item_image)
        imageFilter.setImageDrawable(dataset[position])
        // The click reads datasetId at the position captured when the item was bound, and needs
        // the fragment reference that detaching sets to null.
        imageFilter.setOnClickListener {
            // If the fragment is no longer binded to this adapter, this method
            // should not set the filter image on the viewer.
            fragment!!.setFilter(datasetId[position])
        }
    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Drop the reference to the fragment (not a weak reference).
        fragment = null
    }

    /**
     * The ViewHolder object for this adapter (simple view).
     *
     */
    class ViewHolder : RecyclerView.ViewHolder {

        val layout: LinearLayout

        /**
         * @param layout the layout of this ViewHolder (for selfie_filters_item)
         */
        constructor(layout: LinearLayout) : super(layout) {
            this.layout = layout
        }
    }
}
