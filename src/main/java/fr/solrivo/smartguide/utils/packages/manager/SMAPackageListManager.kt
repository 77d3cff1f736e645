/*
 * Fetches a JSON package list from the app's two_steps_url, marks the remote packages that are
 * already installed by matching guids, and caches the whole list as JSON in SharedPref under
 * "packageListPreference". Outcomes reach packageListener through setState. The later readers
 * (cleanPackages, both getPackageDescriptionList overloads and getInAppIds) re-parse that cached
 * JSON instead of calling the server, so they find nothing until onResponse has written it. The
 * language, confirmation and download dialogs are built here with this manager, appSession styling
 * and downloadListener.
 */
package fr.solrivo.smartguide.utils.packages.manager

import android.app.Activity
import com.google.gson.Gson
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.data.config.PackageDescription
import fr.solrivo.smartguide.data.config.PackageDescriptionList
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.utils.DialogDownload
import fr.solrivo.smartguide.utils.SharedPref
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The [SMAPackageListManager] class manages the packages downloadable on a server.<br></br>
 *
 *
 * It is in charge of:<br></br>
 *
 *  * download of the package list
 *  * download of a package
 *  * delete of a package
 *
 */
class SMAPackageListManager
/**
 * Constructs a PackageListManager with a given listener, session, assetManager, language listener, and download listener
 *
 * @param activityContext         The [Activity] that uses the [SMAPackageListManager]
 * @param appSession              The [AppSession] of the application
 * @param assetManager            The [SMAAssetManager] of the application
 * @param packageListener         The [SMAPackageListener]
 * @param languageSelectionListener The [LanguageSelectionListener]
 * @param downloadListener        The [DialogDownload.DialogDownloadListener]
 */
(private var activityContext: Activity, private var appSession: AppSession, private var assetManager: SMAAssetManager, internal var packageListener: SMAPackageListener, internal var languageSelectionListener: LanguageSelectionListener?, private val downloadListener: DialogDownload.DialogDownloadListener) : SMAPackageManager(activityContext, true), Callback {

    // Holds the most recent download dialog; each call to startDialogDownloadPackage replaces it.
    private var dialogDownload: DialogDownload? = null
    // Last parsed list, overwritten by onResponse, cleanPackages and both
    // getPackageDescriptionList overloads, so its content depends on which of them ran last.
    private var remotePackageDescriptionList: PackageDescriptionList? = null

    enum class PackageListState {
        ERROR_CONNEXION, SUCCESS_PACKAGES, ERROR_PACKAGES
    }

    interface LanguageSelectionListener {
        fun onLanguageSelected(lang: String)
    }

    // Maps each state to the listener: success, or the connection or download error code.
    private fun setState(state: PackageListState) {
        when (state) {
            SMAPackageListManager.PackageListState.SUCCESS_PACKAGES -> packageListener.onSuccess()
            SMAPackageListManager.PackageListState.ERROR_CONNEXION -> packageListener.onError(Constants.Errors.CONNEXION_ERROR_ID)
            SMAPackageListManager.PackageListState.ERROR_PACKAGES -> packageListener.onError(Constants.Errors.DOWNLOAD_ERROR_ID)
        }
    }

    /**
     * Init the packages list (Packages and language).
     */
    fun initPackageList() {
        // When two_steps_url is null nothing happens and no listener callback fires; the else
        // below belongs to the inner isOnline check.
        if (appSession.appDescription.two_steps_url != null)
            if (Utils.isOnline(context))
                // Passes this as the Callback, so the result comes back through onResponse or
                // onFailure.
                startGETRequest(appSession.appDescription.two_steps_url, this)
            else {
                // Offline fallback from already installed packages: with at least one local
                // package the list counts as a success, and with none (for example a first offline
                // launch) it reports ERROR_CONNEXION.
                val packagesList = packageList()
                if (packagesList != null && packagesList.size > 0)
                    setState(PackageListState.SUCCESS_PACKAGES)
                else
                    setState(PackageListState.ERROR_CONNEXION)
            }
    }

    // A transport failure is reported as ERROR_PACKAGES, not ERROR_CONNEXION, which is
    // used only when the device is offline.
    override fun onFailure(call: Call, e: IOException) {
        setState(PackageListState.ERROR_PACKAGES)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // Any non-successful HTTP status is reported as ERROR_PACKAGES and the cache is left
        // untouched.
        if (response.isSuccessful) {
            // The cast fails with an exception if the parser returns something other than a
            // PackageDescriptionList.
            remotePackageDescriptionList = Utils.parseJsonString(response.body()!!.string(), PackageDescriptionList::class.java) as PackageDescriptionList
            // currentList is only a null check; the loop below fetches the language packages
            // again.
            val currentList = remotePackageDescriptionList!!.getLanguagePackages(appSession.appDescription.language)
            if (currentList != null) {
                val localList = simpleLocalPackageDescriptionList
                for (remotePackageDescription in remotePackageDescriptionList!!.getLanguagePackages(appSession.appDescription.language)) {
                    // Only packages of the session language get isPackageInLocal; the first local
                    // package with the same guid ends the inner search.
                    for (localPackageDescription in localList) {
                        if (localPackageDescription.guid == remotePackageDescription.guid) {
                            remotePackageDescription.isPackageInLocal = true
                            break
                        }
                    }
                }
            }
            // Every language is stored, with the flags just set, and all later reads depend on
            // this key.
            SharedPref.write("packageListPreference", Gson().toJson(remotePackageDescriptionList))
            setState(PackageListState.SUCCESS_PACKAGES)
        } else
            setState(PackageListState.ERROR_PACKAGES)
    }

    // Builds a keep-list holding one local package_unique_id per guid in the cached remote list
    // and passes it to deleteAllPackages. Local packages whose guid is not in that list add
    // nothing to it. If nothing is cached, nothing is deleted.
    fun cleanPackages() {
        val jsonStringRaw = SharedPref.read("packageListPreference", null)
        if (jsonStringRaw != null) {
            remotePackageDescriptionList = Gson().fromJson(jsonStringRaw, PackageDescriptionList::class.java)
            if (remotePackageDescriptionList != null) {
                val localPackageList = simpleLocalPackageDescriptionList
                val packagesToKeep = ArrayList<String>()

                for (remoteDescription in remotePackageDescriptionList!!.packages) {
                    val sameGuidPackageList = ArrayList<PackageDescription>()
                    for (localPackage in localPackageList)
                        if (localPackage.guid == remoteDescription.guid)
                            sameGuidPackageList.add(localPackage)
                    if (sameGuidPackageList.size > 0) {
                        // keeps a single local package per remote guid, the first in descending order
                        packagesToKeep.add(sameGuidPackageList.sortedByDescending { it.package_unique_id }[0].package_unique_id)
                    }
                }
                deleteAllPackages(packagesToKeep)
            }
        }
    }

    // One row per distinct language, in first-seen order; the first package of each language gives
    // the row its id. A null list shows no dialog and reports ERROR_PACKAGES, and an empty list
    // shows a dialog with no rows.
    fun startDialogLanguage(packageDescriptionList: PackageDescriptionList?) {
        val languageList = ArrayList<SMADataView>()
        if (packageDescriptionList != null) {
            for (packageDescription in packageDescriptionList.packages) {
                var exist = false
                for (langDescription in languageList)
                    if (langDescription.title == packageDescription.language) {
                        exist = true
                        break
                    }
                if (exist)
                    continue
                else {
                    val view = SMADataView(R.layout.list_row_menu)
                    view.setId(packageDescription.package_id)
                    view.setTitle(packageDescription.language)
                    languageList.add(view)
                }
            }
            // The dialog can't be dismissed by back or outside touch, so it closes only through
            // LanguageChoiceListener, which gets this manager and the rows.
            SMADialog(activityContext).cancelable(false).cancelableOnTouchOutside(false).setCustomlayout(R.layout.dialog_language_choice, LanguageChoiceListener(this, languageList)).show()
        }
        else
            setState(PackageListState.ERROR_PACKAGES)
    }

    // Checks connectivity before asking, so an offline device gets ERROR_CONNEXION and no dialog;
    // every argument is handed to ConfirmationDialogListener.
    fun startDialogConfirmation(confirmationMessage: String, url: String, packageId: String, packageGuid: String, update: Boolean) {
        if (Utils.isOnline(context)) {
            val dialog = SMADialog(activityContext)
            dialog.cancelableOnTouchOutside(false)
            dialog.setCustomlayout(R.layout.dialog_2_buttons, ConfirmationDialogListener(this, confirmationMessage, update, packageGuid, url, packageId))
            dialog.show()
        }
        else
            setState(PackageListState.ERROR_CONNEXION)
    }

    internal fun startDialogDownloadPackage(url: String, packageName: String) {
        // Colors, fonts and the listener are copied from appSession onto the dialog before show,
        // so they apply when it appears.
        dialogDownload = DialogDownload(context, url, assetManager, packageName)
        dialogDownload!!.COLOR_TEXT = appSession.COLOR_DIALOG_TEXT
        dialogDownload!!.FONT_TEXT = appSession.FONT_DIALOG_TEXT
        dialogDownload!!.MAIN_COLOR = appSession.COLOR_DIALOG_BUTTON_TEXT
        dialogDownload!!.MAIN_COLOR_SELECTED = appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED
        dialogDownload!!.PROGRESS_COLOR_FINISHED = appSession.COLOR_DIALOG_FINISHED_PROGRESS
        dialogDownload!!.PROGRESS_COLOR_UNFINISHED = appSession.COLOR_DIALOG_UNFINISHED_PROGRESS
        dialogDownload!!.setDialogDownloadListener(downloadListener)
        dialogDownload!!.show()
    }

    // Re-reads the cache on each call and flags session-language packages found locally; returns
    // the full list of all languages, or null when nothing is cached.
    fun getPackageDescriptionList(): PackageDescriptionList? {
        val jsonStringRaw = SharedPref.read("packageListPreference", null)
        if (jsonStringRaw != null) {
            remotePackageDescriptionList = Gson().fromJson(jsonStringRaw, PackageDescriptionList::class.java)
            val currentList = remotePackageDescriptionList!!.getLanguagePackages(appSession.appDescription.language)
            if (currentList != null) {
                val localList = simpleLocalPackageDescriptionList
                for (remotePackageDescription in remotePackageDescriptionList!!.getLanguagePackages(appSession.appDescription.language)) {
                    for (localPackageDescription in localList) {
                        if (localPackageDescription.guid == remotePackageDescription.guid) {
                            remotePackageDescription.isPackageInLocal = true
                            break
                        }
                    }
                }
            }
        }
        else
            remotePackageDescriptionList = null
        return remotePackageDescriptionList
    }

    // Like the overload above but for the given language, returning only that language's packages.
    // A missing language clears remotePackageDescriptionList and returns null.
    fun getPackageDescriptionList(lang: String): List<PackageDescription>? {
        val jsonStringRaw = SharedPref.read("packageListPreference", null)
        if (jsonStringRaw != null) {
            remotePackageDescriptionList = Gson().fromJson(jsonStringRaw, PackageDescriptionList::class.java)
            val currentList = remotePackageDescriptionList!!.getLanguagePackages(lang)
            if (currentList != null) {
                val localList = simpleLocalPackageDescriptionList
                for (remotePackageDescription in remotePackageDescriptionList!!.getLanguagePackages(lang)) {
                    for (localPackageDescription in localList) {
                        if (localPackageDescription.guid == remotePackageDescription.guid) {
                            remotePackageDescription.isPackageInLocal = true
                            break
                        }
                    }
                }
                // The list is fetched again from the same parsed object, so the flags set above
                // are present.
                return remotePackageDescriptionList!!.getLanguagePackages(lang)
            } else
                remotePackageDescriptionList = null
        }
        return null
    }

    // Returns false when the package's unique id is already installed. Otherwise it returns true
    // if any local description has isPackageInLocal set, without comparing guids with
    // currentPackage.
    fun isUpdateNeeded(currentPackage: PackageDescription): Boolean {
        for (packageId in packageList()) {
            if (packageId == currentPackage.package_unique_id)
                return false
        }
        val localList = simpleLocalPackageDescriptionList
        for (packageDescription in localList)
            if (packageDescription.isPackageInLocal)
                return true
        return false
    }

    // Each call to getPackageDescriptionList re-parses the cache, so this parses it twice. The
    // result is empty when nothing is cached or the language is absent.
    fun getInAppIds(lang: String): List<String> {
        val result = ArrayList<String>()
        if (getPackageDescriptionList(lang) != null)
            for (packageDescription in getPackageDescriptionList(lang)!!)
                result.add(packageDescription.in_app_id)
        return result
    }

}
