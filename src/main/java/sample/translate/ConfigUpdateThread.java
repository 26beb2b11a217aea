/*
 * Runs off the UI thread to fetch optional configuration. It first stamps config_date, then
 * requests JSON with the device language and id. It accepts the reply only if its "check" matches
 * the first three digest bytes of the salted "response" string. A valid first config entry can
 * show an HTML message in base's page view and pick a new endpoint from urllist. Any exception
 * ends the fetch silently, and client_version is written afterwards either way.
 */
package sample.translate;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import util.HttpClient;
import util.HttpResponse;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class ConfigUpdateThread extends Thread {

	final TranslateBase base;
	ConfigUpdateThread(TranslateBase base) {
		this.base = base;
	}
	@Override
	public void run() {
		try {
			SharedPreferences.Editor editor = base.prefs.edit();
			// The date is stored before the request, so a failed or slow fetch still records this
			// attempt.
			editor.putString("config_date", base.getCurrentDate()); // store current date
			editor.apply();
			// execute getting non-critical configuration asynchronously
			String language = Locale.getDefault().getLanguage();
			String uid = base.getAndroidId();

			HttpClient client = new HttpClient();
			HttpResponse reply = client.get(base.prefs.getString("config_url", "https://config.example/translate.php")+
					"?getconfig=json"+
					"&s=sample.translate-4.2"+
					"&l="+language+
					"&uid="+uid, 0);
			if (reply != null) {
				if (reply.status == HttpURLConnection.HTTP_OK) {
					JSONObject data = new JSONObject(reply.body);
					String msg = data.getString("response");
					MessageDigest m = MessageDigest.getInstance("MD5");
					m.update(("YOUR_SALT_PREFIX"+msg+"YOUR_SALT_SUFFIX").getBytes()); // sign JSON data
					// Encodes only digest bytes 0 to 2, which gives exactly four URL-safe
					// characters with no padding or line break.
					String check = Base64.encodeToString(m.digest(), 0, 3, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); // base64(3 bytes)
					if (data.getString("check").equals(check)) {
						JSONArray configs = new JSONArray(msg); // string --> json array
						JSONObject config = configs.getJSONObject(0);
						if (config.has("msg")) {
							String html = config.getString("msg");
							// the WebView may only be used on the UI thread
							base.runOnUiThread(() -> base.loadPageData(html, "text/html", reply.url));
						}
						if (config.has("urllist")) {
							JSONArray urllist = config.getJSONArray("urllist");
							if (urllist.length()>0) {
								// The choice depends only on the device id, so the same device
								// keeps picking the same entry while the list stays the same.
								int index = Math.abs(uid.hashCode()) % urllist.length(); // 0 <= index < urllist.length()
								editor.putString("endpoint", urllist.getString(index));
								editor.apply();
								Log.w("TranslateView", "new endpoint stored:" + urllist.getString(index));
							}
						}
					} else {
						Log.w("TranslateView", "check failed");
					}
				}
			}
		} catch (Exception e){
		}
		SharedPreferences.Editor editor = base.prefs.edit();
		editor.putString("client_version", "4.2");
		editor.apply(); // always executed 
	}
}
