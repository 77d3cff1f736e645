/*
 * Binds the given language rows into the list with id dialog_list inside the dialog, showing each
 * row's title. Tapping a row closes the dialog first and then hands that title to the manager's
 * language selection listener, so the chosen language is identified by its display title. When the
 * manager has no listener set, the tap only closes the dialog.
 */
package fr.solrivo.smartguide.utils.packages.manager

import android.app.Dialog
import android.view.View
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListListener
import fr.solrivo.smartguide.ui.components.list.SMAListView

/**
 * The languages of the package list: the chosen one goes to the manager's language listener.
 */
class LanguageChoiceListener(private val manager: SMAPackageListManager, private val languageRows: ArrayList<SMADataView>) : SMADialogListener {

    override fun onCreate(dialog: Dialog) {
        val list = dialog.findViewById<SMAListView>(R.id.dialog_list)
        list.initData(1, languageRows, object : SMAListListener {
            override fun onBindViewHolder(itemView: View, dataView: SMADataView) {
                itemView.findViewById<TextView>(R.id.row_title).text = dataView.title
                itemView.setOnClickListener {
                    dialog.dismiss()
                    manager.languageSelectionListener?.onLanguageSelected(dataView.title)
                }
            }
        })
    }
}
