package fr.solrivo.smartguide.ui.fragment.selfie

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect

import fr.solrivo.smartguide.utils.Image

/**
 * Presenter that handles all the executable actions in the SelfieFragment.
 *
 */
class SelfiePresenter {

    // Used for presenter-view interaction.
    /**
     * Callback used to load the UI (update viewer content and shows filters).
     *
     */
    interface PresenterInterface {
        /**
         * Shows filters
         */
        fun showFilters()

        /**
         * Loads a bitmap
         * @param bitmap The bitmap to load
         */
        fun loadImage(bitmap: Bitmap)

        /**
         * Shows the loader
         */
        fun showLoader()

        /**
         * Hides the loader
         */
        fun hideLoader()

        /**
         * Hides camera controls
         */
        fun hideCameraControls()

        /**
         * Shows edit controls
         */
        fun showEditControls()

        /**
         * Hides edit controls
         */
        fun hideEditControls()

        /**
         * Shows camera controls
         */
        fun showCameraControls()
    }

    private var view: SelfieFragment? = null

    fun bind(view: SelfieFragment) {
        this.view = view
    }

    fun unbind() {
        this.view = null
    }

    fun init() {
        // bind must have been called first, because a null view throws here.
        view!!.hideLoader()
    }

    fun loadImageFromGallery() {
        val galleryIntent = Intent()
        galleryIntent.action = Intent.ACTION_VIEW
        galleryIntent.type = "image/*"
        galleryIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        view!!.startActivity(galleryIntent)
    }

    /**
     * The output is always 1500x2250, a 2:3 ratio. The picture is scaled and cropped to fill it.
     * The filter is stretched over the whole frame whatever its own ratio.
     */
    fun assemblePictureAndFilter(picture: Bitmap, filter: Bitmap): Bitmap {
        val selfieWidth = 1500
        val selfieHeight = 2250

        val selfie = Bitmap.createBitmap(selfieWidth, selfieHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(selfie)
        val scaledPicture = Image.scaleCropToFit(picture, selfieWidth, selfieHeight)

        // The picture is drawn first so that the filter drawn next covers it. Filter pixels that
        // are transparent let the picture show through.
        canvas.drawBitmap(scaledPicture, 0f, 0f, null)
        val src = Rect(0, 0, filter.width, filter.height)
        val dst = Rect(0, 0, selfieWidth, selfieHeight)

        canvas.drawBitmap(filter, src, dst, null)

        return selfie
    }
}
