/*
 * Preferences screen hosting SettingsFragment, which inflates R.xml.preferences into the default
 * shared preferences. Each change notifies BackupManager so the data can be backed up again. A
 * change to mainfab_action sets RESULT_OK, so the starting activity can tell that the floating
 * button's action changed. The action bar's up item and the home menu item both finish the
 * activity.
 */
package sample.translate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import util.UiUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class PreferencesFragXML extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actBar = getSupportActionBar();
		if(actBar != null) {
			actBar.setDisplayHomeAsUpEnabled(! UiUtils.hideUpButton() );
		}

		// Adds the fragment only on first creation, because after recreation the fragment manager
		// restores it and adding again would stack a second copy.
		if (savedInstanceState == null)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(android.R.id.content, new PreferencesFragXML.SettingsFragment());
			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		if (id != android.R.id.home) { // no menu
			return super.onOptionsItemSelected(item);
		}
		finish();
		return true;
	}

	public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// getActivity is null while the fragment is detached, so changes made then are not
			// reported to backup or as a result.
			if (getActivity() != null) {
				new BackupManager(getActivity()).dataChanged();
				switch(key) {
				case "mainfab_action":
					getActivity().setResult(Activity.RESULT_OK);
					break;
				}
			}
		}	    

		@Override
		public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
			setPreferencesFromResource(R.xml.preferences, rootKey);
			// Registering in onCreatePreferences means the listener starts receiving changes as
			// soon as the preference hierarchy is built.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
	}
}
