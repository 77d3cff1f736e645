/*
 * Shows a POI's main photo above its main video and styles the video player from a per-class style
 * description. onCreateView inflates the layout and then calls initDesign before initContentViews,
 * because initDesign overwrites the color and icon fields that initContentViews passes to the
 * player. initContentViews loads the photo or hides it, then configures and creates the video
 * view, using dimensions from the view controller when it supplies them. It also registers a
 * callback that hides the photo once playback starts.
 */
package fr.solrivo.smartguide.ui.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.components.video.SMAVideoView
import fr.solrivo.smartguide.ui.components.video.VideoEventInterface
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMADrawable

/**
 * Fragment displaying the main photo and the main video of a POI
 */

class POIVideoFragment : POIBaseFragment()
{
    // forced video dimensions (could be customized in the view controller description)
    private var forcedWidth: Int = 0
    /**
     * Both dimensions stay 0 unless the view controller description supplies them, and they are
     * passed to create either way.
     */
    private var forcedHeight: Int = 0

    /**
     * Declared with val, so initDesign cannot override it, unlike the color and icon fields below.
     */
    private val BACKGROUND_VIDEO: String = "#000000" // black
    /**
     * These are defaults; initDesign replaces each one only when the style description contains
     * its key.
     */
    private var BACKGROUND_PLAYER: String = "#555555" // dark grey
    private var COLOR_PROGRESS_BAR_FINISHED: String = "#ffffff" // white
    private var COLOR_PROGRESS_BAR_UNFINISHED: String = "#cccccc" // grey
    private var COLOR_PROGRESS_THUMB: String = "#ffffff" // white
    private var COLOR_PROGRESS_TIME: String = "#ffffff" // white
    private var COLOR_BUTTON_PLAY: String = "#ffffff" // white
    private var SUBTITLES_ICON_FILENAME : String = "subtitles.png"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        view = inflater.inflate(R.layout.fragment_poi_video, container, false)
        // The runtime simple class name is the first lookup key, so a subclass is looked up under
        // its own name.
        initDesign(javaClass.simpleName)
        initContentViews()
        return view
    }

    override fun initContentViews()
    {
        super.initContentViews()

        val smaVideoView = view.findViewById<SMAVideoView>(R.id.video_view)

        val poiImageView = view.findViewById<ImageView>(R.id.poi_image)

        if (restrictedTourPOI.mainPhoto() != null) {
            // The photo's filename is first resolved through Utils.getImageNameToLoad, and the
            // asset manager looks up the resolved name rather than the raw filename.
            val drawable: SMADrawable =
                assetManager.getDrawable(
                    Utils.getImageNameToLoad(
                        restrictedTourPOI.mainPhoto().filename,
                        3,
                        assetManager
                    )
                )
            // Glide is given the application context, so the image request is not tied to this
            // fragment's lifecycle.
            Glide.with(activity?.applicationContext)
                .load(drawable)
                .into(poiImageView)
        }
        else
            poiImageView.visibility = View.GONE

        if (restrictedTourPOI.mainVideo() != null)
        {
            // Each setter returns the view, so the styling chains. autoPlay(false) leaves playback
            // to the user, and the photo stays visible until then.
            smaVideoView
                .setVideoBackgroundColor(BACKGROUND_VIDEO)
                .setPlayerBackgroundColor(BACKGROUND_PLAYER)
                .setThumbColor(COLOR_PROGRESS_THUMB)
                .setProgressFinishedColor(COLOR_PROGRESS_BAR_FINISHED)
                .setProgressUnfinishedColor(COLOR_PROGRESS_BAR_UNFINISHED)
                .setTimeColor(COLOR_PROGRESS_TIME)
                .setPlayPauseBtnColor(COLOR_BUTTON_PLAY)
                .setLocale(appSession.appDescription.locale)
                .setSubtitlesIcon(SUBTITLES_ICON_FILENAME)
                .autoPlay(false)

            // The key name comes from string resources. A present value must be an Int, or the
            // cast throws ClassCastException; if the key is absent, the dimension keeps 0.
            if (viewController?.getDescription(getString(R.string.video_width)) != null)
                forcedWidth = viewController.getDescription(getString(R.string.video_width)) as Int

            if (viewController?.getDescription(getString(R.string.video_height)) != null)
                forcedHeight = viewController.getDescription(getString(R.string.video_height)) as Int

            if (smaVideoView != null)
                // The video is opened through an asset file descriptor for the main video's
                // filename.
                smaVideoView.create(
                    assetManager.getAssetFileDescriptor(restrictedTourPOI.mainVideo().filename),
                    forcedWidth,
                    forcedHeight,
                    assetManager
                )


            // The callback fires on each play/pause toggle but only acts while playing, so pausing
            // never brings the photo back.
            smaVideoView.setVideoEventInterface(object : VideoEventInterface {
                override fun onPlayPauseVideo() {
                    // once playing, hide the photo and let the video fill its parent
                    if (smaVideoView.isPlaying())
                    {
                        poiImageView.visibility = View.GONE
                        smaVideoView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                }
            })
        }
    }

    override fun initDesign(classPath: String)
    {
        // The classPath key is tried first, then the fully qualified name of POIVideoFragment. A
        // subclass with no style of its own therefore falls back to this class's style.
        classStyleDescription = appStructure.getClassStyleDescription(classPath)
        if (classStyleDescription == null)
        {
            classStyleDescription = appStructure.getClassStyleDescription(POIVideoFragment::class.java.name)
        }
        if (classStyleDescription != null)
        {
            // Each key is read, checked for null, then cast to String. For example, a description
            // holding only the thumb key with "#ff0000" makes the thumb red and leaves every other
            // value at its default.
            if (classStyleDescription.getDescription(resourceString(R.string.video_color_background_player)) != null)
                BACKGROUND_PLAYER = classStyleDescription.getDescription(resourceString(R.string.video_color_background_player)) as String
            if (classStyleDescription.getDescription(resourceString(R.string.video_color_progress_bar_finished)) != null)
                COLOR_PROGRESS_BAR_FINISHED = classStyleDescription.getDescription(resourceString(R.string.video_color_progress_bar_finished)) as String
            if (classStyleDescription.getDescription(resourceString(R.string.video_color_progress_bar_unfinished)) != null)
                COLOR_PROGRESS_BAR_UNFINISHED = classStyleDescription.getDescription(resourceString(R.string.video_color_progress_bar_unfinished)) as String
            if (classStyleDescription.getDescription(resourceString(R.string.video_color_progress_thumb)) != null)
                COLOR_PROGRESS_THUMB = classStyleDescription.getDescription(resourceString(R.string.video_color_progress_thumb)) as String
            if (classStyleDescription.getDescription(resourceString(R.string.video_color_progress_time)) != null)
                COLOR_PROGRESS_TIME = classStyleDescription.getDescription(resourceString(R.string.video_color_progress_time)) as String
            if (classStyleDescription.getDescription(resourceString(R.string.video_color_button_player)) != null)
                COLOR_BUTTON_PLAY = classStyleDescription.getDescription(resourceString(R.string.video_color_button_player)) as String
            if (classStyleDescription.getDescription(resourceString(R.string.video_subtitles_icon_filename)) != null)
                SUBTITLES_ICON_FILENAME = classStyleDescription.getDescription(resourceString(R.string.video_subtitles_icon_filename)) as String
        }
    }
}
