/*
 * Fills the list with the floating button's action codes and labels from resources. When
 * TranslateBase reports no back camera, the entry whose code is "camera" is dropped from both
 * arrays at the same index, so labels and codes stay paired.
 */
package sample.translate;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/** A ListPreference listing the main FAB actions; the "camera" action
 is left out when no back camera is available.
 **/
public final class SelectFABAction extends ListPreference {
	public SelectFABAction(Context context) {
		this(context, null);
	}

	public SelectFABAction(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		String[] codes = res.getStringArray(R.array.mainfab_codes);
		String[] values = res.getStringArray(R.array.mainfab_actions);
		int camera_index = -1;
		if (! TranslateBase.hasBackCamera()) { // omit "camera" option
			for(camera_index=0; camera_index<codes.length; camera_index++) {
				if (codes[camera_index].equals("camera"))
					break; // camera option found
			}
			// The search leaves camera_index equal to codes.length when nothing matched, so it is
			// reset to -1 to mean no entry to remove.
			if (camera_index>=codes.length)
				camera_index = -1; // no camera_index
		}
		// Example: codes {"a", "camera", "b"} give camera_index 1. The first loop copies index 0,
		// and the second shifts "b" down from index 2 to index 1, which yields {"a", "b"}. values
		// must be at least as long as codes.
		if (camera_index != -1) { // should omit camera_index option
			String[] strippedCodes = new String[codes.length-1];
			String[] strippedValues = new String[codes.length-1];
			for(int i=0; i<camera_index; i++) {
				strippedCodes[i] = codes[i];
				strippedValues[i] = values[i];
			}
			for(int i=camera_index; i<strippedCodes.length; i++) {
				strippedCodes[i] = codes[i+1];
				strippedValues[i] = values[i+1];
			}
			this.setEntries(strippedValues);
			this.setEntryValues(strippedCodes);
		} else {
			this.setEntries(values);
			this.setEntryValues(codes);
		}
	}

}
