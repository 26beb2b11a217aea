/*
 * Copies the chosen spinner position into the static TranslateBase.targetLanguage, which every
 * TranslateBase screen shares.
 */
package sample.translate;

import android.view.View;
import android.widget.AdapterView;

class ToLanguageListener implements AdapterView.OnItemSelectedListener {
    final TranslateBase base;

    ToLanguageListener(TranslateBase base) {
    	this.base = base;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long row) {
    	// Like the source listener, this relies on the spinner order matching languageCodes.
    	TranslateBase.targetLanguage = TranslateBase.languageCodes[pos];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
