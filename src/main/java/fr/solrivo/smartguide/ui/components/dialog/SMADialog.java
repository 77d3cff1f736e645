/*
 * Builds and shows a Dialog from a layout resource. The setters store options and return this for
 * chaining. show then creates the dialog, wires the layout's standard buttons, lets the listener
 * adjust the views, and displays it.
 */
package fr.solrivo.smartguide.ui.components.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import fr.solrivo.smartguide.R;

/**
 * A dialog showing a layout of the app, built step by step.
 */
public class SMADialog
{
	private final Context context;
	private boolean cancelable = true;
	private boolean cancelableOnTouchOutside = true;
	private int layout;
	private SMADialogListener listener;
	private Dialog dialog;

	public SMADialog(Context context)
	{
		this.context = context;
	}

	public SMADialog cancelable(boolean cancelable)
	{
		this.cancelable = cancelable;
		return this;
	}

	public SMADialog cancelableOnTouchOutside(boolean cancelableOnTouchOutside)
	{
		this.cancelableOnTouchOutside = cancelableOnTouchOutside;
		return this;
	}

	public SMADialog setCustomlayout(int layout, SMADialogListener listener)
	{
		this.layout = layout;
		this.listener = listener;
		return this;
	}

	public SMADialog show()
	{
		// Each show creates a fresh Dialog, replacing the one that cancel acts on.
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
		// The buttons are wired before listener.onCreate, so onCreate can replace their click
		// handlers.
		finishOn(R.id.dialog_button_right, SMADialogAction.POSITIVE);
		finishOn(R.id.dialog_button_left, SMADialogAction.NEGATIVE);
		if (listener != null)
			listener.onCreate(dialog);
		dialog.show();
		return this;
	}

	private void finishOn(int buttonId, SMADialogAction action)
	{
		View button = dialog.findViewById(buttonId);
		// A layout without this button is left as it is.
		if (button != null)
			button.setOnClickListener(v -> {
				// The dialog is dismissed before the listener hears the action.
				dialog.dismiss();
				if (listener != null)
					listener.onFinishAction(context, action);
			});
	}

	public void cancel()
	{
		// Does nothing before the first show.
		if (dialog != null)
			dialog.cancel();
	}
}
