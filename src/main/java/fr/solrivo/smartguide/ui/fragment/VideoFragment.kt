/*
 * Shows one video in a fragment, styled from a per-class style description and fed by a
 * view-controller description passed in the fragment arguments. onCreateView runs initDesign
 * first, which may override the color, icon and autoplay fields, then initContentViews, which
 * reads those fields to configure the player, picks a streaming or asset source and may attach a
 * volume control. classStyleDescription is shared between the two steps: the player colors come
 * from it, and so does the choice to show the volume manager. onPause pauses the player and
 * onDestroyView releases the volume control.
 */
package fr.solrivo.smartguide.ui.fragment

import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.components.player.SoundManagerView
import fr.solrivo.smartguide.ui.components.video.SMAVideoView
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import org.slf4j.LoggerFactory

class VideoFragment : BaseFragment() {

    private val TAG = "VideoFragment"

    protected var viewController: ViewControllerDescription? = null
    protected var classStyleDescription: ClassStyleDescription? = null

    private var soundManagerView: SoundManagerView? = null
    protected var videoView: SMAVideoView? = null
    protected var currentView: View? = null

    protected var bundle: Bundle? = null
    protected var url: String? = null


    /**
     * Stays 0 when the description has no width or height key, and is passed to create unchanged
     * either way.
     */
    protected var forcedWidth: Int = 0
    protected var forcedHeight: Int = 0

    /**
     * Defaults used until initDesign finds a matching key in the style description;
     * BACKGROUND_VIDEO has no such key, so it keeps this value.
     */
    protected var BACKGROUND_VIDEO = "#000000"
    protected var BACKGROUND_PLAYER = "#555555"
    protected var COLOR_PROGRESS_BAR_FINISHED = "#ffffff"
    protected var COLOR_PROGRESS_BAR_UNFINISHED = "#cccccc"
    protected var COLOR_PROGRESS_THUMB = "#ffffff"
    protected var COLOR_PROGRESS_TIME = "#ffffff"
    protected var COLOR_BUTTON_PLAY = "#ffffff"
    protected var SUBTITLES_ICON_FILENAME = "subtitles.png"
    protected var AUTOPLAY: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_video, container, false)
        // Must run before initContentViews, because the player builder chain reads the fields set
        // here. The simple class name is tried first, and initDesign falls back to the fully
        // qualified name.
        initDesign(javaClass.getSimpleName()!!)
        initContentViews()
        return currentView
    }

    override fun onPause() {
        super.onPause()
        // Pauses whenever a player view was found, even if no source was created for it.
        videoView?.let {
            videoView?.pause()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Non-null only when the style enabled the volume manager in initContentViews.
        soundManagerView?.destroy()
    }

    override fun initContentViews() {
        bundle = this.getArguments()
        if (bundle != null) {
            // The description must have been stored as a Serializable under this exact key.
            viewController = bundle!!.getSerializable("extra_view_controller") as ViewControllerDescription
        }
        viewController?.let {
            // url is set only when this key exists. With no url, everything below that depends on
            // it is skipped, including player setup and the volume manager.
            if (viewController!!.getDescription(getString(R.string.webview_url)) != null) {
                url = viewController!!.getDescription(getString(R.string.webview_url)) as String
            }
        }

        videoView = currentView!!.findViewById(R.id.videoView) as SMAVideoView?
        url?.let {
            if (videoView != null) {
                if ((url as String).startsWith("file:///android_asset/")) {
                    url = url!!.replace("file:///android_asset/", "")
                }
                // Each setter returns the view, so the whole style is applied in one chain; the
                // play and pause icons are loaded from assets by file name.
                videoView!!.setVideoBackgroundColor(BACKGROUND_VIDEO)
                        .setPlayerBackgroundColor(BACKGROUND_PLAYER)
                        .setThumbColor(COLOR_PROGRESS_THUMB)
                        .setProgressFinishedColor(COLOR_PROGRESS_BAR_FINISHED)
                        .setProgressUnfinishedColor(COLOR_PROGRESS_BAR_UNFINISHED)
                        .setTimeColor(COLOR_PROGRESS_TIME)
                        .setPlayPauseBtnColor(COLOR_BUTTON_PLAY)
                        .setLocale(appSession.appDescription.locale!!)
                        .setSubtitlesIcon(SUBTITLES_ICON_FILENAME)
                        .playDrawable(assetManager.getDrawable("btn_play.png") as Drawable)
                        .pauseDrawable(assetManager.getDrawable("btn_pause.png") as Drawable)
                        .autoPlay(AUTOPLAY)

                Log.d(TAG, "url : " + url)
                LoggerFactory.getLogger(VideoFragment::class.java).debug("url : " + url)


                // When present, the width and height values must be Int, or the casts throw.
                if (viewController!!.getDescription(getString(R.string.video_width)) != null) {
                    forcedWidth = viewController!!.getDescription(getString(R.string.video_width)) as Int
                }

                if (viewController!!.getDescription(getString(R.string.video_height)) != null) {
                    forcedHeight = viewController!!.getDescription(getString(R.string.video_height)) as Int
                }


                if ((url as String).startsWith("http")) {
                    videoView?.let {
                        videoView!!.create(url as String,
                                forcedWidth,
                                forcedHeight,
                                assetManager)
                    }
                } else {
                    videoView?.let {
                        videoView!!.create(assetManager.getAssetFileDescriptor(url),
                                forcedWidth,
                                forcedHeight,
                                assetManager)
                    }
                }


                // The volume manager is built only when the style holds display_volume_manager set
                // to true. The hardware volume keys are then routed to the music stream, and the
                // manager is bound to the volume_button found inside the video view.
                classStyleDescription?.let {
                    if (classStyleDescription!!.getDescription(getString(R.string.display_volume_manager)) != null) {
                        val displayVolumeManager = classStyleDescription!!.getDescription(getString(R.string.display_volume_manager)) as Boolean
                        if (displayVolumeManager) {
                            activity!!.setVolumeControlStream(AudioManager.STREAM_MUSIC)
                            soundManagerView = SoundManagerView(context!!,
                                    assetManager,
                                    videoView!!.findViewById(R.id.volume_button) as ImageView)
                            soundManagerView?.init()
                        }
                    }
                }
            }
        }
    }


    /**
     * Looks up the style by the given class path and falls back to javaClass.getName() when none
     * is found. Each key present in the description overrides the matching default field, and any
     * absent key leaves the default in place. Every value must be a String except autoplay, which
     * must be a Boolean.
     */
    override fun initDesign(classPath: String) {

        classStyleDescription = appStructure.getClassStyleDescription(classPath)

        if (classStyleDescription == null) {
            classStyleDescription = appStructure.getClassStyleDescription(javaClass.getName())
        }

        classStyleDescription?.let {

            val descriptor = classStyleDescription

            // For example, a description mapping this key to "#222222" replaces the default
            // "#555555" player background before initContentViews applies it.
            if (descriptor!!.getDescription(resourceString(R.string.video_color_background_player)) != null) {
                BACKGROUND_PLAYER = descriptor!!.getDescription(resourceString(R.string.video_color_background_player)) as String
            }

            if (descriptor!!.getDescription(resourceString(R.string.video_color_progress_bar_finished)) != null) {
                COLOR_PROGRESS_BAR_FINISHED = descriptor!!.getDescription(resourceString(R.string.video_color_progress_bar_finished)) as String
            }

            if (descriptor!!.getDescription(resourceString(R.string.video_color_progress_bar_unfinished)) != null) {
                COLOR_PROGRESS_BAR_UNFINISHED = descriptor!!.getDescription(resourceString(R.string.video_color_progress_bar_unfinished)) as String
            }

            if (descriptor!!.getDescription(resourceString(R.string.video_color_progress_thumb)) != null) {
                COLOR_PROGRESS_THUMB = descriptor!!.getDescription(resourceString(R.string.video_color_progress_thumb)) as String
            }

            if (descriptor!!.getDescription(resourceString(R.string.video_color_progress_time)) != null) {
                COLOR_PROGRESS_TIME = descriptor!!.getDescription(resourceString(R.string.video_color_progress_time)) as String
            }

            if (descriptor!!.getDescription(resourceString(R.string.video_color_button_player)) != null) {
                COLOR_BUTTON_PLAY = descriptor!!.getDescription(resourceString(R.string.video_color_button_player)) as String
            }

            if (descriptor!!.getDescription(resourceString(R.string.video_subtitles_icon_filename)) != null) {
                SUBTITLES_ICON_FILENAME = descriptor!!.getDescription(resourceString(R.string.video_subtitles_icon_filename)) as String
            }

            if (descriptor!!.getDescription(resourceString(R.string.video_autoplay)) != null) {
                AUTOPLAY = descriptor!!.getDescription(resourceString(R.string.video_autoplay)) as Boolean
            }
        }

    }

}
