/*
 * Sets up a two-button confirmation dialog with no title and the given message, then acts on the
 * chosen action. A positive action asks the manager to download url for packageId. Any other
 * action on an update tells the manager's package listener that the update for packageGuid was
 * cancelled. For a new package, a non-positive action does nothing.
 */
package fr.solrivo.smartguide.utils.packages.manager

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.components.dialog.SMADialogAction
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener

/**
 * Asks before a package download: yes downloads it; no to an update keeps the package on the device.
 */
class ConfirmationDialogListener(private val manager: SMAPackageListManager, private val message: String, private val update: Boolean, private val packageGuid: String, private val url: String, private val packageId: String) : SMADialogListener {

    override fun onCreate(dialog: Dialog) {
        dialog.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
        dialog.findViewById<TextView>(R.id.dialog_message).text = message
        dialog.findViewById<Button>(R.id.dialog_button_left).text = dialog.context.getString(R.string.WORDING_CANCEL)
        dialog.findViewById<Button>(R.id.dialog_button_right).text = dialog.context.getString(android.R.string.ok)
    }

    override fun onFinishAction(context: Context, action: SMADialogAction) {
        if (action == SMADialogAction.POSITIVE) {
            manager.startDialogDownloadPackage(url, packageId)
        } else if (update) {
            manager.packageListener.onUpdateCancel(packageGuid)
        }
    }
}
