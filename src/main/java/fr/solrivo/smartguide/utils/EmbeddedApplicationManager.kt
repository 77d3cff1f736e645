package fr.solrivo.smartguide.utils

import android.app.Activity
import android.app.Dialog
import android.widget.Toast

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.utils.assets.SMAAssetManager

import java.io.IOException

/**
 * A manager for localized application.
 *
 */
class EmbeddedApplicationManager
/**
 * Create a manager for localised application.
 *
 * @param activityContext The context for this manager
 * @param appSession The session for this manager
 * @param assetManager The asset manager
 * @param embeddedApplicationInterface The callback that retrieve the new AppSession index if created
 */
(
        /**
         * The activity that using this manager.
         */
        internal val activityContext: Activity,
        /**
         * The application session.
         */
        private val appSession: AppSession,
        /**
         * The asset file manager.
         */
        internal val assetManager: SMAAssetManager,
        /**
         * The retrieve callback for the new AppSession index.
         */
        private val embeddedApplicationInterface: EmbeddedApplicationInterface) {

    /**
     * A reference of the modal dialog displaying this application languages.
     */
    var languageDialog: Dialog? = null

    /**
     * Show a modal dialog to the user for selecting the desired application.
     */
    fun showLanguageDialog() {
        // Neither back nor a touch outside closes this dialog. In this class it is dismissed only
        // after a localised session has been created.
        SMADialog(activityContext)
                .cancelable(false)
                .cancelableOnTouchOutside(false)
                .setCustomlayout(R.layout.dialog_language_choice, LanguageDialogListener(this))
                .show()
    }

    /**
     * Starting a new AppSession with the user language choice.
     *
     * @param selectedLanguage the user desired language
     */
    internal fun launchLocalisedApp(selectedLanguage: String) {
        try {
            // Check for localised tour and POIs
            val content = activityContext.assets.list("")
            var structureFile: String? = null
            var contentFile: String? = null
            if (content != null && content.isNotEmpty()) {
                for (fileName in content) {
                    // This keeps the first name that starts with the prefix. For "fr", any entry
                    // beginning "app_structure_fr" matches, including one for a longer code that
                    // starts the same way.
                    if (fileName.startsWith("app_structure_$selectedLanguage")) {
                        structureFile = fileName
                        break
                    }
                }
                for (fileName in content) {
                    if (fileName.startsWith("app_content_$selectedLanguage")) {
                        contentFile = fileName
                        break
                    }
                }
                // Both the structure file and the content file are needed. If either is missing, a
                // toast is shown and the dialog stays open. If the asset root is empty, nothing is
                // shown at all.
                if (structureFile != null && contentFile != null) {
                    // Set activity locale
                    (activityContext as BaseActivity).updateLanguage(selectedLanguage)
                    // Indexes here are one-based. With 2 sessions already in the list, the new
                    // session gets index 3.
                    val newAppSessionIdx = MainApp.appSessionList.size + 1
                    // Create a new session with translation for the language chose
                    MainApp.appSessionList.add(
                            MainApp.getNewSession(newAppSessionIdx, "", 1, activityContext, structureFile, contentFile))
                    // The callback runs only after the session has been added, so the index it
                    // receives refers to an existing entry.
                    embeddedApplicationInterface.onLocalisedAppCreated(newAppSessionIdx)
                    languageDialog?.dismiss()
                } else {
                    Toast.makeText(activityContext, activityContext.getString(R.string.ERROR_COULD_NOT_LOAD_CONTENT),
                            Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: IOException) {
            // A failure to list assets is only logged. The user gets no message.
            e.printStackTrace()
        }

    }

    /**
     * Get custom data views of AppSession's languages.
     *
     * @return An array of custom DataView
     */
    internal val dataViews: ArrayList<SMADataView>
        get() {
            // This builds a new list on every access, with one row per language in the session
            // description, in order. No languages gives an empty list.
            val result = ArrayList<SMADataView>()
            val description = this.appSession.appDescription

            // Iterate trough all available additional languages and create a DataView for each
            for (language in description.languageList) {
                val dataView = SMADataView(R.layout.list_row_menu)
                dataView.setTitle(language)
                result.add(dataView)
            }

            return result
        }

    /**
     * The callback for this manager.
     *
     */
    interface EmbeddedApplicationInterface {
        /**
         * The callback implementation that retrieve the new AppSession index.
         *
         * @param newAppSessionIdx : The new AppSession index
         */
        fun onLocalisedAppCreated(newAppSessionIdx: Int)
    }
}
