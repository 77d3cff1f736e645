/*
 * Shows a POI's title and long text in a dialog, with the POI read from the fragment's arguments;
 * the right button closes the dialog.
 */
package fr.solrivo.smartguide.ui.dialogfragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;

/**
 * The transcript of a POI: its long text in a dialog.
 */
public class LongTextDialogFragment extends DialogFragment
{
	@Nullable
	@Override
	@SuppressWarnings("deprecation")
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_long_text, container, false);
		// With no arguments, or no POI under the key, the layout's own texts stay.
		RestrictedTourPOI poi = getArguments() == null ? null : (RestrictedTourPOI) getArguments().getSerializable("extra_restricted_tour_poi");
		// The long text is parsed as HTML with the deprecated one-argument Html.fromHtml, hence
		// the suppression; a null text shows empty.
		if (poi != null)
		{
			((TextView) view.findViewById(R.id.dialog_title)).setText(poi.title);
			((TextView) view.findViewById(R.id.dialog_message)).setText(poi.long_text == null ? "" : Html.fromHtml(poi.long_text));
		}
		view.findViewById(R.id.dialog_button_right).setOnClickListener(v -> dismiss());
		return view;
	}
}
