/*
 * Base of keypad screens: it wires ten digit keys, a delete key and OK to a text field and hands
 * the typed number to two abstract callbacks. Digits are appended up to six. Delete drops the last
 * digit and reports the result even when the field was already empty. onCreateView inflates the
 * layout, wires the keys and applies the design. It then reports an empty input once, so a
 * subclass can show its starting state.
 */
package fr.solrivo.smartguide.ui.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;

/**
 * A numeric keypad: each key calls onButtonClick with the number typed so far, OK calls
 * onButtonOkClick with it.
 */
public abstract class KeypadFragment extends BaseFragment
{
	private static final int MAX_DIGITS = 6;
	/**
	 * The order makes each key's array index the digit it types; for example, DIGIT_KEYS[7]
	 * appends "7".
	 */
	private static final int[] DIGIT_KEYS = {R.id.pad_0, R.id.pad_1, R.id.pad_2, R.id.pad_3, R.id.pad_4,
			R.id.pad_5, R.id.pad_6, R.id.pad_7, R.id.pad_8, R.id.pad_9};

	protected ViewControllerDescription viewController;
	protected View view;
	protected TextView textInputView;
	protected TextView textFeedbackView;
	protected String BACKGROUND_BUTTON_OK = "#1565C0";
	protected String TEXT_NO_MATCH;
	protected String TEXT_NO_INPUT;

	protected abstract void onButtonClick(String text);

	protected abstract void onButtonOkClick(String text);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_keypad, container, false);
		initContentViews();
		initDesign(this.getClass().getSimpleName());
		// This call comes after initContentViews, so the views and messages are ready when the
		// subclass reacts.
		onButtonClick("");
		return view;
	}

	@Override
	protected void initContentViews()
	{
		if (getArguments() != null)
			viewController = (ViewControllerDescription) getArguments().getSerializable("extra_view_controller");
		textInputView = view.findViewById(R.id.pad_input);
		textFeedbackView = view.findViewById(R.id.pad_feedback);
		TEXT_NO_MATCH = resourceString(R.string.ANDROID_KEYPAD_NO_MATCH);
		TEXT_NO_INPUT = resourceString(R.string.ANDROID_KEYPAD_NO_INPUT);
		for (int i = 0; i < DIGIT_KEYS.length; i++)
		{
			final String digit = String.valueOf(i);
			view.findViewById(DIGIT_KEYS[i]).setOnClickListener(v -> {
				// Key presses beyond six digits are ignored and do not call onButtonClick.
				if (textInputView.length() < MAX_DIGITS)
				{
					textInputView.append(digit);
					onButtonClick(textInputView.getText().toString());
				}
			});
		}
		view.findViewById(R.id.pad_delete).setOnClickListener(v -> {
			CharSequence text = textInputView.getText();
			if (text.length() > 0)
				textInputView.setText(text.subSequence(0, text.length() - 1));
			onButtonClick(textInputView.getText().toString());
		});
		view.findViewById(R.id.pad_ok).setOnClickListener(v -> onButtonOkClick(textInputView.getText().toString()));
	}

	@Override
	protected void initDesign(String viewName)
	{
		// the OK button takes the colour of the navigation bar
		BACKGROUND_BUTTON_OK = appSession.BACKGROUND_NAVBAR;
	}
}
