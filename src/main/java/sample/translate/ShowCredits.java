/*
 * Builds a scrollable credits page in code from an HTML string resource. The up button finishes
 * the activity.
 */
package sample.translate;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import util.UiUtils;

public final class ShowCredits extends AppCompatActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// programmatically create view for credits
		ScrollView sv = new ScrollView(this);
		TextView tv = new TextView(this);
		tv.setPadding(8, 8, 8, 8);
		tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		// The auto-link mask turns bare web URLs into links, and LinkMovementMethod makes those
		// and HTML anchors respond to taps.
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(Html.fromHtml(getString(R.string.credits_text)));
		sv.addView(tv);
		setContentView(sv);
		
		// Up navigation is shown unless UiUtils.hideUpButton says otherwise, and taps are handled
		// by onOptionsItemSelected.
		ActionBar actBar = getSupportActionBar();
		if(actBar != null) {
			actBar.setDisplayHomeAsUpEnabled(! UiUtils.hideUpButton() );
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
}
