/*
 * Shows the clear button while the watched field holds text and hides it once the field is empty,
 * after every edit.
 */
package sample.translate;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

class ClearButtonWatcher implements TextWatcher {
	final TranslateBase base;
	final EditText editText;

	ClearButtonWatcher(TranslateBase base, EditText editText) {
		this.base = base;
		this.editText = editText;
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The button is looked up on each change instead of cached, so it only has to exist in
		// base's layout when text changes.
		final ImageButton clearButton = (ImageButton) base.findViewById(R.id.clearbutton);
		if (editText.getText().length() > 0) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the button's space in the layout, so the field does not shift when
			// it appears or disappears.
			clearButton.setVisibility(View.INVISIBLE);
		}
	}
}
