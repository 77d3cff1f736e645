/*
 * Builds a swipeable gallery of a POI's additional image medias. initContentViews reads the
 * serialized POI from the arguments, creates one MediaImageFragment per additional image media
 * role and hands them to the pager through the child fragment manager. Swipes and taps on the
 * previous/next arrows both lead to updateUI, which dims whichever arrow can move no further, and
 * the page-change listener keeps the toolbar title in "page/total" form. Taps on an image page
 * come back through onViewClicked, which shows or hides the arrows. Every view lookup goes through
 * currentView, so initContentViews must run after inflation.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.Media
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.AnalyticsUtils
import fr.solrivo.smartguide.utils.StructureManager

/**
 * A [ViewPager] fragment showing the additional image medias of a POI
 */
class MediaPagerFragment : BaseFragment(), MediaImageFragment.MediaImageListener {

    private var currentView: View? = null

    private var restrictedTourPOI: RestrictedTourPOI? = null

    private var pager: SMAViewPager? = null
    private var background: LinearLayout? = null
    private var previousImage: ImageView? = null
    private var nextImage: ImageView? = null

    /**
     * Tracks whether the arrows are currently shown; onViewClicked overwrites it on every call.
     */
    private var isUIVisible = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Not attached to the container because the view is returned to the framework from this
        // method.
        currentView = inflater.inflate(R.layout.fragment_media_pager, container, false)
        initDesign(javaClass.simpleName)
        initContentViews()

        return currentView
    }

    override fun initDesign(classPath: String) {
    }

    override fun initContentViews() {
        if (arguments != null) {
            // Without arguments the POI stays null, and the method returns right after the
            // background lookup.
            restrictedTourPOI = arguments!!.getSerializable("extra_restricted_tour_poi") as RestrictedTourPOI
        }

        background = currentView?.findViewById(R.id.background)

        // Returning here leaves the pager and both arrows null, so the null checks in updateUI and
        // onViewClicked skip their work.
        if (restrictedTourPOI == null) {
            return
        }

        // Page order follows the order of medias_roles, and only roles that are additional and of
        // image category get a page.
        val fragments = arrayListOf<MediaImageFragment>()

        for (mediaRole in restrictedTourPOI!!.medias_roles) {

            when (mediaRole.role) {

                Media.MediaRoleType.MediaRoleAdditional -> when (mediaRole.media.media_category) {

                    Media.MediaCategory.MediaCategoryImage -> {

                        // Analytics
                        AnalyticsUtils.get().sendMediaOpen(mediaRole.media_idx.toString(), "image")

                        val bundle = Bundle()
                        // Each page gets its own view controller, built from the POI title and
                        // that media's index.
                        bundle.putSerializable("extra_view_controller",
                                StructureManager.getMediaImageViewController(activity as Context?, restrictedTourPOI!!.title, mediaRole.media_idx))

                        // Current app session index
                        bundle.putInt("extra_app_session_idx", appSessionIdx)

                        val fragment = MediaImageFragment()
                        fragment.arguments = bundle
                        fragments.add(fragment)
                    }

                    else -> { }
                }

                else -> { }

            }

        }

        // Top bar title
        var pageNumber = "1/" + fragments.size
        (activity as MainActivity).setToolbarTitle(null, pageNumber)

        // ViewPager
        pager = currentView?.findViewById(R.id.pager)
        // The child fragment manager is used because the pages are fragments nested in this one.
        // Just before this, the title starts as "1/N", so three images give "1/3".
        pager?.fragmentManager(childFragmentManager)?.setFragments(fragments)?.create()

        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // Position is zero-based, so selecting position 1 of 3 pages sets the title to "2/3".
            override fun onPageSelected(position: Int) {
                // Update Design
                updateUI(position, pager?.adapter!!.count)

                // Update Pager Number
                pageNumber = (position + 1).toString() +  "/" + fragments.size
                (activity as MainActivity).setToolbarTitle(null, pageNumber)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}

        })

        // Previous Image
        // Nil return to avoid NullPointException
        previousImage = currentView?.findViewById(R.id.previousImage)
        previousImage?.run {
            // The arrows appear only when the POI reports more than one additional media.
            // Otherwise they are hidden for good.
            if (restrictedTourPOI!!.additionalMediasCount() > 1) {
                this.setImageDrawable(assetManager.getDrawable("gallery_previous_image.png")?.density(3))

                this.visibility = View.VISIBLE
                // A missing asset hides the arrow. Otherwise it starts at half alpha because the
                // pager opens on the first page.
                if (this.drawable == null) {
                    this.visibility = View.GONE
                } else {
                    // UI
                    this.alpha = 0.5f

                    // Listener
                    this.setOnClickListener {
                        // Disable Click For Previous Image
                        if (pager!!.currentItem > 0) {
                            // For example, currentItem 2 gives previousPage 1. On page 0 the click
                            // does nothing.
                            val previousPage = pager!!.currentItem - 1

                            // Reaching page 0 dims this arrow. The next arrow becomes fully opaque
                            // because stepping back always leaves a page after.
                            if (previousPage == 0) {
                                previousImage!!.alpha = 0.5f
                            }

                            if (nextImage != null) {
                                nextImage!!.alpha = 1.0f
                            }

                            // Pager
                            pager?.setCurrentItem(previousPage)

                            // Update Design
                            updateUI(previousPage, pager?.adapter!!.count)
                        }
                    }
                }
            } else {
                this.visibility = View.GONE
            }
        }

        // Next Image
        // Nil return to avoid NullPointException
        nextImage = currentView?.findViewById(R.id.nextImage)
        nextImage?.run {
            if (restrictedTourPOI!!.additionalMediasCount() > 1) {
                // No alpha is set here, so the next arrow starts fully opaque on the first page.
                this.setImageDrawable(assetManager.getDrawable("gallery_next_image.png")?.density(3))

                if (this.drawable == null) {
                    this.visibility = View.GONE
                } else {
                    this.visibility = View.VISIBLE

                    // Listener
                    this.setOnClickListener {
                        // Disable Click For Next Image
                        val currentIndex = pager!!.currentItem
                        // The last index is count - 1. With 3 pages, a click while on index 2 does
                        // nothing.
                        if (currentIndex < pager?.adapter!!.count - 1) {

                            val nextPage = currentIndex + 1
                            // Pager
                            pager?.setCurrentItem(nextPage)

                            // The pager's own onPageSelected also calls updateUI for this move,
                            // and both calls give the same alphas.
                            updateUI(nextPage, pager?.adapter!!.count)
                        }

                    }
                }
            } else {
                this.visibility = View.GONE
            }
        }

    }

    /**
     * Update design
     * @param currentPage   Current page
     * @param totalPages    Total pages
     */
    private fun updateUI (currentPage: Int, totalPages: Int) {
        // Update design
        if (totalPages > 1) {

            // Alphas change only when both arrows were found in the layout.
            if (nextImage != null && previousImage != null) {
                when (currentPage) {
                    // Since totalPages is greater than 1 here, page 0 never equals the last index.
                    // With 2 pages, page 0 gives previous 0.5 and next 1.0, and page 1 gives the
                    // reverse.
                    0 -> {
                        previousImage?.alpha = 0.5f
                        nextImage?.alpha = 1.0f

                    }
                    totalPages - 1 -> {
                        previousImage?.alpha = 1.0f
                        nextImage?.alpha = 0.5f

                    }
                    else -> {
                        previousImage?.alpha = 1.0f
                        nextImage?.alpha = 1.0f

                    }
                }
            }
        }
    }

    /**
     * @see MediaImageFragment
     */
    override fun onViewClicked(isUIVisible: Boolean) {
        // Reset current state
        this.isUIVisible = isUIVisible

        // Hide or show views
        if (this.isUIVisible) {
            if (previousImage != null && nextImage != null) {
                previousImage?.visibility = View.GONE
                nextImage?.visibility = View.GONE
                this.isUIVisible = false
            }
        } else {
            if (previousImage != null && nextImage != null) {
                previousImage?.visibility = View.VISIBLE
                nextImage?.visibility = View.VISIBLE
                this.isUIVisible = true
            }
        }
    }

}
