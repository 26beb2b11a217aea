/*
 * Shows the corrupt-file message as HTML and a button that opens a store search through
 * ACTION_VIEW.
 */
package sample.translate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Redirect extends AppCompatActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Spanned info = Html.fromHtml(getResources().getString(R.string.msg_corrupt_file));
		setContentView(R.layout.redirect);
		((TextView) findViewById(R.id.redir_info)).setText(info);
		final ImageButton marketButton = (ImageButton) findViewById(R.id.marketbutton);
		// If no installed app handles the store URI, ActivityNotFoundException is caught and the
		// tap does nothing.
		marketButton.setOnClickListener(v -> {
			try {
				// market URL
				Uri marketUri = Uri.parse("market://search?q=pub:Sample");
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
				startActivity(marketIntent);
			} catch (ActivityNotFoundException e) {
			}
		});
	}

}
