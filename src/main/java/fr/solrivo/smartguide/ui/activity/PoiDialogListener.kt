/*
 * Shows the prompt for an entered geofence. `MainActivity` posts a `PoiEnterRunnable` to the main
 * looper. The runnable creates a two-button dialog and hands it a `PoiDialogListener`, which fills
 * the dialog from the activity's session colours and fonts and the POI. Cancel closes the dialog,
 * and the discover button opens the POI's view controller.
 */
package fr.solrivo.smartguide.ui.activity

import android.app.Dialog
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.utils.StructureManager

/**
 * All assets, styles and navigation go through `runnable.activity`, so the dialog depends on that
 * activity while it is open.
 */
internal class PoiDialogListener(private val runnable: PoiEnterRunnable) : SMADialogListener {

    override fun onCreate(dialog: Dialog) {
        val background = dialog.findViewById(R.id.dialog_background) as LinearLayout
        background.background =
            runnable.activity.assetManager.getColorDrawable(runnable.activity.appSession.BACKGROUND_DIALOG_BACKGROUND)
        val msg = dialog.findViewById(R.id.dialog_message) as TextView
        // The message is the geofencing alert text, a newline, then the POI title.
        msg!!.text = runnable.activity.getString(R.string.GEOFENCING_ALERT) + "\n" + runnable.title
        // Set Font
        msg.typeface = runnable.activity.assetManager.getTypeFace(
            runnable.activity.appSession.FONT_DIALOG_TEXT
        )
        msg.setTextColor(Color.parseColor(runnable.activity.appSession.COLOR_DIALOG_TEXT))

        // Buttons
        val buttonLeft = dialog.findViewById(R.id.dialog_button_left) as Button
        buttonLeft.setOnClickListener { dialog.cancel() }
        buttonLeft.text = runnable.activity.getString(R.string.WORDING_CANCEL)
        buttonLeft.setTextColor(runnable.activity.assetManager.getStateListColor()
            .selected(runnable.activity.appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED)
            .inverse(runnable.activity.appSession.COLOR_DIALOG_BUTTON_TEXT))
        val buttonRight = dialog.findViewById(R.id.dialog_button_right) as Button
        buttonRight.setOnClickListener {
            // Opens the POI view controller built from its title, player type and index.
            // `replaceFragment`'s defaults apply, so the screen uses the slide animation and is
            // added to history, and the dialog is closed afterwards.
            runnable.activity.replaceFragment(
                StructureManager.getPOIViewController(
                    runnable.activity,
                    runnable.poi.title,
                    runnable.poi.player_type,
                    0,
                    runnable.poi.idx
                )
            )
            dialog.cancel()
        }
        buttonRight.text = runnable.activity.getString(R.string.GEOFENCING_DISCOVER)
        buttonRight.setTextColor(runnable.activity.assetManager.getStateListColor()
            .selected(runnable.activity.appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED)
            .inverse(runnable.activity.appSession.COLOR_DIALOG_BUTTON_TEXT))
    }
}

/**
 * Shows the dialog for a POI whose geofence was entered.
 */
internal class PoiEnterRunnable(val activity: MainActivity, val title: String?, val poi: POI) : Runnable {
    override fun run() {
        val dialog = SMADialog(activity)
        // Each run creates a new dialog, and no earlier POI dialog is cancelled first.
        dialog.setCustomlayout(R.layout.dialog_2_buttons, PoiDialogListener(this))
        dialog.show()
    }
}
