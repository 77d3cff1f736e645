/*
 * Runs a selfie camera with overlay filters. initContentViews loads filters from the assets until
 * the first missing number and selects the first. It then waits for the preview surface to open
 * the camera, asking for the camera permission when needed. A capture goes through onPictureTaken,
 * which bakes the selected filter into the picture and swaps the camera controls for the edit
 * controls, and retake swaps back and restarts the preview. Saving writes the kept bitmap to disk
 * and shows a toast, and the camera is released whenever the surface or the view goes away.
 */
package fr.solrivo.smartguide.ui.fragment.selfie

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.Image

/**
 * The selfie screen: the camera with the filters of the content ("selfie_filter_<n>.png"), the
 * picture taken with the chosen filter over it, kept in the gallery on demand.
 */
@Suppress("DEPRECATION")
class SelfieFragment : BaseFragment(), SelfiePresenter.PresenterInterface, SurfaceHolder.Callback {

    private val presenter = SelfiePresenter()
    private var currentView: View? = null
    private var camera: Camera? = null
    private val filters = ArrayList<Drawable>()
    private val filterIds = ArrayList<Int>()
    /**
     * Id of the chosen filter, not its list position; 0 matches no filter, as ids start at 1.
     */
    var selectedFilter = 0
        private set
    /**
     * The last composed picture, kept for saving.
     */
    var selfie: Bitmap? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_selfie, container, false)
        initContentViews()
        initDesign(this.javaClass.simpleName)
        presenter.bind(this)
        presenter.init()
        return currentView
    }

    override fun initContentViews() {
        val view = currentView!!
        // Ids start at 1 and stop at the first missing file: with files 1, 2 and 4, only 1 and 2
        // load.
        var id = 1
        while (true) {
            val filter = assetManager.getDrawable("selfie_filter_$id.png") ?: break
            filters.add(filter)
            filterIds.add(id)
            id++
        }
        val list = view.findViewById<RecyclerView>(R.id.selfie_filters)
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = SelfieAdapter(filters, filterIds, this)
        // The first filter starts selected, which shows it over the preview.
        if (filterIds.isNotEmpty()) setFilter(filterIds[0])
        view.findViewById<SurfaceView>(R.id.selfie_preview).holder.addCallback(this)
        view.findViewById<View>(R.id.selfie_capture).setOnClickListener { takePicture() }
        view.findViewById<View>(R.id.selfie_gallery).setOnClickListener { presenter.loadImageFromGallery() }
        // The camera stops its preview after a picture, so retake restarts it as well as swapping
        // the controls back.
        view.findViewById<View>(R.id.selfie_retake).setOnClickListener {
            hideEditControls()
            showCameraControls()
            camera?.startPreview()
        }
        view.findViewById<View>(R.id.selfie_save).setOnClickListener { saveSelfie() }
        // Initial state: camera controls and filter overlay shown, edit controls and picture
        // hidden, filter list shown only when filters exist.
        showCameraControls()
        hideEditControls()
        showFilters()
        // Without the permission, openCamera refuses the attempt from surfaceCreated, and the
        // camera opens from onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
        }
    }

    override fun initDesign(classPath: String?) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull makes an empty result, as from a cancelled request, count as refused.
        if (requestCode == CAMERA_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            openCamera(currentView?.findViewById<SurfaceView>(R.id.selfie_preview)?.holder)
        }
    }

    fun setFilter(filterId: Int) {
        selectedFilter = filterId
        // An unknown id clears the overlay.
        val index = filterIds.indexOf(filterId)
        currentView?.findViewById<ImageView>(R.id.selfie_filter)?.setImageDrawable(if (index >= 0) filters[index] else null)
    }

    private fun openCamera(holder: SurfaceHolder?) {
        // Opens at most one camera, and only with a surface and the permission, since both
        // surfaceCreated and the permission result call this.
        if (camera != null || holder == null) return
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val info = Camera.CameraInfo()
        var cameraId = 0
        // Keeps the last front-facing camera found, or camera 0 when none faces front.
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) cameraId = i
        }
        if (Camera.getNumberOfCameras() == 0) return
        try {
            camera = Camera.open(cameraId).apply {
                setDisplayOrientation(90)
                setPreviewDisplay(holder)
                startPreview()
            }
        } catch (e: Exception) {
            camera = null
        }
    }

    /**
     * Composes the picture with the chosen filter over it.
     */
    fun onPictureTaken(picture: Bitmap) {
        val index = filterIds.indexOf(selectedFilter)
        // Only a BitmapDrawable filter is composed; otherwise the raw picture is kept as is.
        val filter = (filters.getOrNull(index) as? BitmapDrawable)?.bitmap
        val result = if (filter != null) presenter.assemblePictureAndFilter(picture, filter) else picture
        selfie = result
        loadImage(result)
        hideCameraControls()
        showEditControls()
        hideLoader()
    }

    private fun takePicture() {
        val camera = camera ?: return
        showLoader()
        // The third callback of takePicture receives the JPEG bytes, which are decoded here to a
        // Bitmap.
        camera.takePicture(null, null) { data, _ ->
            onPictureTaken(BitmapFactory.decodeByteArray(data, 0, data.size))
        }
    }

    private fun saveSelfie() {
        val bitmap = selfie ?: return
        showLoader()
        // The save callback moves to the UI thread before touching the loader and the toast, and
        // does nothing once the fragment has no activity.
        Image.saveBitmapToDisk(bitmap, object : Image.Callback {
            override fun onBitmapSaved() {
                activity?.runOnUiThread {
                    hideLoader()
                    Toast.makeText(activity, R.string.SELFIE_SAVED, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun showFilters() {
        currentView?.findViewById<View>(R.id.selfie_filters)?.visibility = if (filters.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The filter is already part of the bitmap, so the live overlay is hidden.
     */
    override fun loadImage(bitmap: Bitmap) {
        currentView?.findViewById<ImageView>(R.id.selfie_image)?.apply {
            setImageBitmap(bitmap)
            visibility = View.VISIBLE
        }
        currentView?.findViewById<View>(R.id.selfie_filter)?.visibility = View.GONE
    }

    override fun showLoader() {
        currentView?.findViewById<View>(R.id.selfie_loader)?.visibility = View.VISIBLE
    }

    override fun hideLoader() {
        currentView?.findViewById<View>(R.id.selfie_loader)?.visibility = View.GONE
    }

    override fun hideCameraControls() {
        currentView?.findViewById<View>(R.id.selfie_camera_controls)?.visibility = View.GONE
    }

    override fun showEditControls() {
        currentView?.findViewById<View>(R.id.selfie_edit_controls)?.visibility = View.VISIBLE
    }

    /**
     * Undoes loadImage: hides the picture and brings the overlay back.
     */
    override fun hideEditControls() {
        currentView?.findViewById<View>(R.id.selfie_edit_controls)?.visibility = View.GONE
        currentView?.findViewById<View>(R.id.selfie_image)?.visibility = View.GONE
        currentView?.findViewById<View>(R.id.selfie_filter)?.visibility = View.VISIBLE
    }

    override fun showCameraControls() {
        currentView?.findViewById<View>(R.id.selfie_camera_controls)?.visibility = View.VISIBLE
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        openCamera(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * Releasing here and clearing the field lets the next surfaceCreated open the camera again.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    /**
     * Also releases the camera if the view is destroyed before the surface callback runs, and
     * unbinds the presenter.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter.unbind()
        camera?.release()
        camera = null
    }

    private companion object {
        const val CAMERA_REQUEST = 3
    }
}
