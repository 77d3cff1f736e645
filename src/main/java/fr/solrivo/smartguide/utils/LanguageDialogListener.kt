/*
 * Fills a language dialog from the manager. onCreate records the dialog on the manager, then binds
 * each of the manager's data views to a row that shows its title. A tap on a row hands that title
 * to the manager's launchLocalisedApp.
 */
package fr.solrivo.smartguide.utils

import android.app.Dialog
import android.view.View
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListListener
import fr.solrivo.smartguide.ui.components.list.SMAListView

/**
 * The languages of an app that embeds several: the chosen one opens in its own session.
 */
class LanguageDialogListener(private val manager: EmbeddedApplicationManager) : SMADialogListener {

    override fun onCreate(dialog: Dialog) {
        manager.languageDialog = dialog
        val list = dialog.findViewById<SMAListView>(R.id.dialog_list)
        list.initData(1, manager.dataViews, object : SMAListListener {
            override fun onBindViewHolder(itemView: View, dataView: SMADataView) {
                itemView.findViewById<TextView>(R.id.row_title).text = dataView.title
                // The row's title is the only value passed on, so two rows with the same title
                // launch the same app.
                itemView.setOnClickListener { manager.launchLocalisedApp(dataView.title) }
            }
        })
    }
}
