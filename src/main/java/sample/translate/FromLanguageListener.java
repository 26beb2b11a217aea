/*
 * Copies the chosen spinner position into the static TranslateBase.sourceLanguage, which every
 * TranslateBase screen shares.
 */
package sample.translate;

import android.view.View;
import android.widget.AdapterView;

class FromLanguageListener implements AdapterView.OnItemSelectedListener {
    final TranslateBase base;

    FromLanguageListener(TranslateBase base) {
    	this.base = base;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long row) {
    	// The position indexes languageCodes directly, so the spinner's entries must be in the
    	// same order as that array.
    	TranslateBase.sourceLanguage = TranslateBase.languageCodes[pos];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
