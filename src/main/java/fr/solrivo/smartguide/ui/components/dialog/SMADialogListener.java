package fr.solrivo.smartguide.ui.components.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * onCreate wires the views of the dialog's layout; onFinishAction hears the layout's standard
 * buttons (dialog_button_right positive, dialog_button_left negative) that onCreate left alone.
 */
public interface SMADialogListener
{
	default void onCreate(Dialog dialog) { }

	default void onFinishAction(Context context, SMADialogAction action) { }
}
