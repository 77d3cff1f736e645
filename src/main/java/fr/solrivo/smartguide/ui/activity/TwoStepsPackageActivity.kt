/*
 * Lists the content packages of a two-step app and opens the one chosen. onCreate starts loading
 * the package list behind a progress overlay, and onSuccess or onError then fill the list,
 * preferring the app's language. A tap opens a package already on the device, or asks the list
 * manager to confirm a download or an update; the finish or cancel of that request comes back
 * here. openPackage sets the package up as session 1 and starts MainActivity on it.
 */
package fr.solrivo.smartguide.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.config.PackageDescription
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListListener
import fr.solrivo.smartguide.ui.components.list.SMAListView
import fr.solrivo.smartguide.utils.DialogDownload
import fr.solrivo.smartguide.utils.packages.manager.PackageStatus
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListManager
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListener
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager
import java.io.File

/**
 * The first screen of a two-step app: the content packages of the app's language, from
 * two_steps_url; the one chosen is downloaded when needed and opens as its own session.
 */
class TwoStepsPackageActivity : BaseActivity(), SMAPackageListener, DialogDownload.DialogDownloadListener {

    private var packageListManager: SMAPackageListManager? = null
    private var listView: SMAListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_steps)
        findViewById<TextView>(R.id.title).apply {
            text = appStructure.title
            setTextColor(Color.parseColor(appSession.COLOR_TITLE))
            setBackgroundColor(Color.parseColor(appSession.BACKGROUND_NAVBAR))
        }
        listView = findViewById(R.id.list)
        // The activity itself is handed to the manager, which reports back through the listener
        // methods below.
        packageListManager = SMAPackageListManager(this, appSession, assetManager, this, null, this)
        findViewById<View>(R.id.progress_overlay).visibility = View.VISIBLE
        packageListManager!!.initPackageList()
    }

    override fun onSuccess() {
        // runOnUiThread keeps the list building on the main thread, whichever thread reports
        // success.
        runOnUiThread { showPackages() }
    }

    override fun onError(error: Int) {
        runOnUiThread {
            findViewById<View>(R.id.progress_overlay).visibility = View.GONE
            // Only a connection error gets the no-internet message; any other code gets the
            // generic load error.
            Toast.makeText(this, if (error == Constants.Errors.CONNEXION_ERROR_ID) R.string.ERROR_NO_INTERNET else R.string.ERROR_COULD_NOT_LOAD_CONTENT, Toast.LENGTH_LONG).show()
            // offline, the packages already on the device still open
            showPackages()
        }
    }

    private fun showPackages() {
        findViewById<View>(R.id.progress_overlay).visibility = View.GONE
        // When the manager has no packages for the app's language, its local package list is shown
        // instead.
        val packages = packageListManager!!.getPackageDescriptionList(appSession.appDescription.language)
            ?: packageListManager!!.simpleLocalPackageDescriptionList
        val rows = ArrayList<SMADataView>()
        for (pkg in packages) {
            val row = SMADataView(R.layout.list_main_default)
            row.setTitle(pkg.package_title)
            row.setImage(pkg.summary_image_url)
            // Kept under PACKAGE so that the row's click handler can get the description back.
            row.set(PACKAGE, pkg)
            rows.add(row)
        }
        listView!!.initData(1, rows, object : SMAListListener {
            override fun onBindViewHolder(itemView: View, dataView: SMADataView) {
                itemView.findViewById<TextView>(R.id.menu_cell_title).apply {
                    text = dataView.title
                    visibility = View.VISIBLE
                }
                val image = dataView.image
                if (image != null) Glide.with(this@TwoStepsPackageActivity).load(image).into(itemView.findViewById<ImageView>(R.id.row_image))
                itemView.setOnClickListener { choose(dataView.get(PACKAGE) as PackageDescription) }
            }
        })
    }

    private fun choose(pkg: PackageDescription) {
        val manager = packageListManager!!
        // Whole megabytes by integer division: "5242880" gives 5, anything under 1 MB gives 0, and
        // a null or non-numeric size also gives 0.
        val sizeMB = (pkg.package_filesize?.toIntOrNull() ?: 0) / (1024 * 1024)
        // A package already in the manager's package list opens at once. One flagged as on the
        // device gets the update prompt, passing true. Any other gets the download prompt, passing
        // false.
        if (manager.packageList().contains(pkg.package_unique_id)) {
            openPackage(pkg.guid)
        } else if (pkg.isPackageInLocal) {
            manager.startDialogConfirmation(getString(R.string.IN_APP_UPDATE_CONTENT, pkg.package_title, sizeMB), pkg.package_url, pkg.package_unique_id, pkg.guid, true)
        } else {
            manager.startDialogConfirmation(getString(R.string.IN_APP_DOWNLOAD_CONTENT, pkg.package_title, sizeMB), pkg.package_url, pkg.package_unique_id, pkg.guid, false)
        }
    }

    override fun onFinishTask(zipFilePath: String?) {
        packageListManager!!.cleanPackages()
        // The package id is the last path segment of the zip path, so a path ending in "/abc123"
        // looks up the guid of "abc123".
        openPackage(packageListManager!!.getGuidFromId(zipFilePath?.substringAfterLast("/")))
    }

    override fun onUpdateCancel(packageGuid: String?) {
        // Declining an update opens the copy already on the device.
        openPackage(packageGuid)
    }

    override fun onProgress(progress: Int, destinationFolder: File?, status: PackageStatus?) {}

    /**
     * Opens the package on the device as session 1.
     */
    private fun openPackage(packageGuid: String?) {
        val packageManager = SMAPackageManager.getInstance(this)
        // A guid not found among the device's packages, null included, opens nothing.
        val pkg = packageManager.simpleLocalPackageDescriptionList.firstOrNull { it.guid == packageGuid } ?: return
        MainApp.getInstance().isTwoStep = true
        MainApp.getInstance().currentPackageHash = pkg.package_unique_id
        // The session found for number 1 is removed before the new one is added.
        MainApp.getSession(PACKAGE_SESSION)?.let { MainApp.appSessionList.remove(it) }
        // The content path is the package folder's name, then a slash, then the package's unique
        // id.
        MainApp.appSessionList.add(MainApp.getNewSession(PACKAGE_SESSION, packageManager.packageFolder.name + "/" + pkg.package_unique_id, 3, application))
        startActivitySmartGuide(MainActivity::class.java, Bundle(), PACKAGE_SESSION)
    }

    /**
     * PACKAGE is the row key that holds a description; PACKAGE_SESSION is the session number that
     * packages open in.
     */
    private companion object {
        const val PACKAGE = "package"
        const val PACKAGE_SESSION = 1
    }
}
