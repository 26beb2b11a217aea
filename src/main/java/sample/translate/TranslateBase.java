package sample.translate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import reporting.ErrorReporter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Subclasses choose the default language pair through the two abstract getters; everything else
 * (views, TTS, URL building, link handling) lives here.
 */
abstract public class TranslateBase extends AppCompatActivity implements TextToSpeech.OnInitListener {
	/**
	 * Default shared preferences, assigned in onCreate before any other method reads them; holds
	 * client_version, config_date, promo_date, endpoint and mainfab_action.
	 */
	protected SharedPreferences prefs;
	/**
	 * Parallel arrays loaded from resources in onCreate: languageNames[j] is the display name for
	 * languageCodes[j], and j is also the spinner position used by the swap button and onResume.
	 */
	private static String []languageNames;
	static String []languageCodes;
	/**
	 * Milliseconds spent in the last webView.loadUrl call made by TranslateTask; while it is -1,
	 * buildTranslateUrl leaves out the qt parameter.
	 */
	private long loadTime = -1;
    /**
     * Current language codes, static so the spinner listeners and the swap button change the same
     * values that URL building, TTS, speech and OCR read.
     */
    static String sourceLanguage, targetLanguage;
	/**
	 * The progress bar and the floating button start null and are inflated from their ViewStubs on
	 * first need, so every use checks for null first.
	 */
	private ProgressBar pb = null;
	private FloatingActionButton fab = null;
	private TextToSpeech tts;
	/**
	 * initiating until onInit; ready after a successful init or a language accepted by prepareTts;
	 * failed after a language is rejected, though the engine is still usable and is retried;
	 * closed after init failure or onDestroy.
	 */
	public enum TtsState {initiating, ready, failed, closed};
	private TtsState ttsState;
	/**
	 * Null until initWebView inflates the home stub; the stub can be inflated only once, so
	 * callers test for null before calling initWebView.
	 */
	private WebView webView; 
    protected abstract String getSourceLanguage();
    protected abstract String getTargetLanguage();
    /**
     * Returns true on "goldfish" hardware, when no signatures are reported, or when the package is
     * not found; otherwise true only if some signature's hashCode equals one of the two constants.
     * onCreate calls it only below API 24.
     */
    private static boolean isGenuinePackage(Context context, String packageName) {
        if ("goldfish".equals(Build.HARDWARE)) return true;
        
        try {
        	PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        	if (pi.signatures == null) return true;
        	for (Signature s : pi.signatures) {
            	if (s.hashCode() == 1035663527) return true;
        		if (s.hashCode() == 1217315661) return true;
        	}
        	return false;
        } catch (PackageManager.NameNotFoundException e) {
        	return true;
        }
	}

	// the default locale is used when its first three characters match the language code
	private int setTtsLanguage(String languageCode) {
		if (startsWithPrefix(languageCode, Locale.getDefault().toString(), 3))
			return tts.setLanguage(Locale.getDefault());
		else
			return tts.setLanguage(toLocale(languageCode));
		
	}
	
	/**
	 * Scans each camera with the old Camera API and stops at the first back-facing one; with no
	 * cameras the loop never runs and the result is false.
	 */
	public static boolean hasBackCamera() {
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    boolean backCamera = false;
	    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
	        Camera.getCameraInfo(i, cameraInfo);
	        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	        	backCamera = true;
	        	break;
	        }
	    }
	    return backCamera;
	}

	/**
	 * On first run only client_version "4.2" is stored and no update starts. On later runs
	 * ConfigUpdateThread starts when config_date is missing or differs, as a plain string, from
	 * getCurrentDate(). onCreate calls this only on a fresh start, not on restore.
	 */
	private void checkClientConfig() {
		String current_version = prefs.getString("client_version", null);
		String config_date = prefs.getString("config_date", null);
		if (current_version == null) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("client_version", "4.2");
			edit.apply();
		} else if (config_date == null || !config_date.equals(getCurrentDate())) {
			new ConfigUpdateThread(this).start();
		}
	}

	/**
	 * Falls back to the literal "emulator" when no ID is available; the result is sent as uid and
	 * hashed into ql by buildTranslateUrl.
	 */
	final String getAndroidId() {
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
        if (android_id == null) android_id = "emulator";
        return android_id;
	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1; numbers are not zero-padded, so the third
	 * month's fifth day ends in "-3-5".
	 */
	final String getCurrentDate() {
		Calendar c = Calendar.getInstance(); 
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		return Integer.toString(year) + "-" + Integer.toString(month) + "-" + Integer.toString(day);
	}
	
	private String buildStatusInfo() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		StringBuilder status = new StringBuilder();
		status.append("sample.translate-4.2<br>");
		status.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("<br>");
		status.append("Android release: ").append(Build.VERSION.RELEASE).append("<br>");
	    status.append("width: ").append(metrics.widthPixels).append(", height: ").append(metrics.heightPixels).append("<br>");
        status.append("Dpi: ").append(metrics.densityDpi).append("<br>");
        status.append("Locale: ").append(Locale.getDefault()).append("<br>");
        status.append("Current heap size: ").append(Runtime.getRuntime().totalMemory());
        return status.toString();
    }

    /**
     * Decides back-button behaviour and, in onResume, whether the action bar shows the home icon
     * or the up arrow.
     */
    private boolean isSearchEmpty() {
		return ((EditText)findViewById(R.id.searchtext)).getText().length() == 0;
    }
    
    /**
     * The touch listener returns false so the WebView still scrolls and zooms after onWebViewTouch
     * hides the keyboard. JavaScript is enabled for the result pages, and TranslateWebClient
     * routes every link to handleUrl.
     */
    private void initWebView() {
        webView = (WebView)((ViewStub)findViewById(R.id.home_stub)).inflate();
        webView.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			onWebViewTouch(v, event);
    			return false;
    		}
    	});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new TranslateWebClient());
    }
    
    /**
     * Returns to the start state: full action bar, empty search field and a blank page if one was
     * loaded.
     */
    public void resetSearch() {
		setActionBarDisplay(true);
    	((EditText)findViewById(R.id.searchtext)).getText().clear();
    	if (webView != null)
    		webView.loadUrl("about:blank");
    }

	/**
	 * Request codes: 100 is the speech recognizer, whose first result is translated with a network
	 * check. 101 is the OCR plugin, whose "text" extra is translated without a network check, or
	 * whose cancel "reason" is shown. 102 is preferences, where OK recreates the activity to apply
	 * the changes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case 100:
	        if (resultCode == RESULT_OK && null != data) {
	            ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	            String searchText = text.get(0);
	    	    final EditText searchtext = (EditText)findViewById(R.id.searchtext);
	    	    searchtext.setText(searchText);
	    	    searchtext.selectAll();
	            translate(searchText, true);
	        }
	        break;
	    case 101: {
		    if (resultCode == RESULT_OK && data != null) {
		        final String text = data.getStringExtra("text");
		        final EditText searchtext = (EditText)findViewById(R.id.searchtext);
		        searchtext.setText(text);
		        searchtext.selectAll();
		        translate(text, false);
		    } else if (resultCode == RESULT_CANCELED && data != null) {
		    	final String reason = data.getStringExtra("reason");
		    	if (reason != null) {
		    		Snackbar.make(findViewById(android.R.id.content), reason, Snackbar.LENGTH_LONG).show();
		    	}
		    }
	    	break;
	    }
	    case 102:
	    	if (resultCode == RESULT_OK) recreateActivity();
	    	break;
	    default:
            super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	/**
	 * The progress bar is hidden first. A non-empty search is cleared instead of closing, so
	 * leaving from a result screen takes two presses.
	 */
	@Override
	public void onBackPressed() {
		if (pb != null)
			pb.setVisibility(ProgressBar.INVISIBLE);
		if (!isSearchEmpty()) {
			resetSearch();
		} else {
			this.finish();
		}
	}

	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Every failed check only sets exit; the flag is acted on after super.onCreate and
		// setContentView so the activity is in a normal state when finish() is called.
		boolean exit = false;
		String currentPackageName = getPackageName();
		PackageManager pm = getPackageManager();
		// integrity checks on package name, signature, permissions, receivers and services
		if (!"sample.translate".equals(currentPackageName)) exit = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		languageNames = getResources().getStringArray(R.array.languageArray);
		languageCodes = getResources().getStringArray(R.array.languageCodeArray);
		// Turns off HTTP keep-alive for HttpURLConnection across the whole process.
		System.setProperty("http.keepAlive", "false");
        if (Build.VERSION.SDK_INT < 24 && !isGenuinePackage(this, currentPackageName)) exit = true;
	    try {
			// One PackageManager query with three flags returns requested permissions, receivers
			// and services together.
			PackageInfo currentPack = pm.getPackageInfo(currentPackageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
			String[] requestedPermissions = currentPack.requestedPermissions;
			if (requestedPermissions != null) {
		        for (String permission : requestedPermissions) {
					int hashCode = permission.hashCode();
					switch (hashCode) {
					// A requested permission whose hashCode equals this constant sets exit.
					case -1055514278:
						exit = true;
					}
				}
	    	}
			ActivityInfo[] receivers = currentPack.receivers;
			if (receivers != null) {
	    		for (ActivityInfo receiver : receivers) {
	    			String name = receiver.name;
	    			// Any receiver or service whose class name does not begin with the app's
	    			// package prefix sets exit.
	    			if (!name.startsWith("sample.translate")) exit = true;
	    		}
			}
			ServiceInfo[] services = currentPack.services;
			if (services != null) {
	    		for (ServiceInfo service : services) {
	    			if (!service.name.startsWith("sample.translate")) exit = true;
	    		}
			}
	    } catch (PackageManager.NameNotFoundException e) {
	    }
		// There is no return here, so the rest of onCreate still runs and sets up views and
		// listeners after finish() and the Redirect start.
		if (exit) {
			finish();
			Intent intent = new Intent(this, Redirect.class);
			startActivity(intent);
		}
        
		ErrorReporter.register(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
	        actionBar.setIcon(R.drawable.ab_icon);
	        actionBar.setTitle(R.string.app_name);
        }
        
		final Spinner languageSpinner = (Spinner) findViewById(R.id.FromLanguage);
		final Spinner targetLanguageSpinner = (Spinner) findViewById(R.id.ToLanguage);
		languageSpinner.setOnItemSelectedListener(new FromLanguageListener(this));
		targetLanguageSpinner.setOnItemSelectedListener(new ToLanguageListener(this));
		// Spinner selections are synced to these codes later in onResume, which runs after
		// onCreate.
		sourceLanguage = getSourceLanguage();
    	targetLanguage = getTargetLanguage();
    	((ImageButton)findViewById(R.id.arrowbutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Swaps the codes, then looks up display names for the snackbar. If a code is not
				// in languageCodes, from/to keep the raw code and that spinner is left unchanged.
				String tmpLanguage = sourceLanguage;
				sourceLanguage = targetLanguage;
				targetLanguage = tmpLanguage;
				String from = sourceLanguage;
				String to = targetLanguage;
		        Spinner languageSpinner = (Spinner) findViewById(R.id.FromLanguage); 
		        Spinner targetLanguageSpinner = (Spinner) findViewById(R.id.ToLanguage);
		        for (int j = 0; j < languageNames.length; j++) {
					if (sourceLanguage.equals(languageCodes[j])) {
						languageSpinner.setSelection(j);
						from = languageNames[j];
					} 
					if (targetLanguage.equals(languageCodes[j])) {
						targetLanguageSpinner.setSelection(j);
						to = languageNames[j];
					}
		        }
				Snackbar.make(findViewById(R.id.searchbox), from+" » "+to, Snackbar.LENGTH_SHORT).show();
			}
		});
        // Passing this as listener makes onInit move ttsState out of initiating once the engine is
        // up.
        tts = new TextToSpeech(this, this);
        ttsState = TtsState.initiating;
		// On restore, the WebView must exist before restoreState, and the saved "word" goes back
		// into the search field. On a fresh start the field is empty and the client config is
		// checked.
		if (savedInstanceState != null) {
			if (webView == null)
				initWebView();
			webView.restoreState(savedInstanceState);
			setupSearchViews(savedInstanceState.getString("word"));
		} else {
			setupSearchViews(null);
	        checkClientConfig();
		}

        final View rootview = findViewById(R.id.rootview);

        rootview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keyboard test in dp: heightDiff*160 > dpi*150 means a difference of more than
                // 150 dp. At 480 dpi the threshold is 450 px, so a 600 px difference gives 96000 >
                // 72000 and the keyboard counts as open.
                int heightDiff = rootview.getRootView().getHeight() - rootview.getHeight();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                if((heightDiff*DisplayMetrics.DENSITY_DEFAULT) > dm.densityDpi*150){ //the soft keyboard is open
                	if (fab != null) fab.setVisibility(View.GONE);
                } else { //the soft keyboard is closed
        	        // The preference default is the string "null", which hides the button. The
        	        // listener is re-set on every layout pass, so a changed preference takes
        	        // effect at the next layout.
        	        String fabAction = prefs.getString("mainfab_action", "null");
        	        if (fabAction.equals("null")) {
                		if (fab != null)
                			fab.setVisibility(View.GONE);
        	        } else {
                		if (fab == null) fab = (FloatingActionButton) ((ViewStub)findViewById(R.id.mainfab_stub)).inflate();
                		fab.setVisibility(View.VISIBLE);
        	        	switch (fabAction) {
        	        	case "vocalsearch":
        					fab.setContentDescription(getString(R.string.vocal_label));
        					fab.setOnClickListener(new View.OnClickListener() {
        						@Override
        						public void onClick(View view) {
        				        	Log.d("TranslateView","vocalsearch");
        					        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        				        	// Specify free form input
        				        	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        				        	// The recognizer is asked for the current source language with
        				        	// no extra languages; results come back to onActivityResult
        				        	// with code 100.
        				        	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, sourceLanguage);
        				        	intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{});
        				        	intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.msg_speak_now));
        					        try {
        					            startActivityForResult(intent, 100);
        					        } catch (ActivityNotFoundException e) {
        					        	Snackbar.make(findViewById(android.R.id.content), R.string.msg_no_speech_rec, Snackbar.LENGTH_SHORT).show();
        					        	Log.w("TranslateView","speech recognition activity not found");
        					        }
        						}
        					});
        					fab.setVisibility(View.VISIBLE);
        					break;
        	        	case "camera":
        					fab.setImageDrawable(ContextCompat.getDrawable(TranslateBase.this, R.drawable.ic_camera_alt_white_24dp));
        					fab.setContentDescription(getString(R.string.camera_label));
        					fab.setOnClickListener(new View.OnClickListener() {
        						@Override
        						public void onClick(View view) {
        						    if (hasBackCamera()) {
        						    	startOcrCapture();
        						    } else {
        						    	Snackbar.make(findViewById(android.R.id.content), R.string.msg_no_back_camera_available, Snackbar.LENGTH_LONG).show();
        						    }
        						}
        					});
        					fab.setVisibility(View.VISIBLE);
        					break;
        	        	default:
        	        		// Any other stored action hides the button.
        	        		fab.hide();
        	        		break;
        	        	}
        	        }
                }
            }
        });
    }
	
	/**
	 * Started with request code 102 so onActivityResult can recreate the activity when settings
	 * return OK.
	 */
	protected void openPreferences() {
        Intent settingsActivity = new Intent(getBaseContext(), PreferencesFragXML.class);
        startActivityForResult(settingsActivity, 102);
	}
	
	/**
	 * setPackage pins the capture intent to the plugin, so the catch runs whenever that plugin is
	 * not installed. The dialog then offers its store page through a market: URI, and a second
	 * catch covers devices with no store app.
	 */
	protected void startOcrCapture() {
        Intent intent = new Intent("demo.intent.action.CAPTURE");
    	  intent.setPackage("demo.plugin.ocr");
    	  intent.putExtra("ignore", "special|numeric");
    	  intent.putExtra("language", sourceLanguage);
        try {
            startActivityForResult(intent, 101);
        } catch (ActivityNotFoundException e) {
        	Log.w("TranslateView","ocr plugin not found");
        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    	    	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=demo.plugin.ocr"));
    	    	    try {
    					startActivity(intent);
    	    	    } catch (ActivityNotFoundException e) {
    	    		    Log.d("TranslateView","ActivityNotFoundException: "+e.getMessage());
    	    		}
    			}
    		};
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.app_name);
    		builder.setMessage(R.string.download_ocr_plugin);
    		builder.setPositiveButton("Google Play", dialogClickListener);
    		builder.show();
        }	
	}

 	/**
 	 * Credits get web auto-linking only when some activity resolves an http URL and it is not the
 	 * one package excluded by name.
 	 */
 	public static class AboutDialog extends AppCompatDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
    	    LayoutInflater inflater = getActivity().getLayoutInflater();
    	    View view = inflater.inflate(R.layout.about, null, false);
    	    TextView credits = (TextView)view.findViewById(R.id.about_credits);
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://google.com"));
    		ResolveInfo ri = getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    	    if (ri != null && !"com.htc.HtcLinkifyDispatcher".equals(ri.activityInfo.packageName))
    	    	credits.setAutoLinkMask(Linkify.WEB_URLS);
    		credits.setText(R.string.app_credits);
    	    credits.setTextColor(credits.getTextColors().getDefaultColor());
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(R.drawable.icon);
			builder.setTitle(getString(R.string.app_name) + " 4.2");
			builder.setView(view);
			return builder.create();
		}
	}

	/**
	 * Static, holding the activity only through a WeakReference, so a pending task does not keep a
	 * destroyed activity alive. doInBackground passes the URL through unchanged, and onPostExecute
	 * loads it on the UI thread.
	 */
	private static class TranslateTask extends AsyncTask<String, Void, String> {
		private final WeakReference<TranslateBase> activityRef;

		public TranslateTask(final TranslateBase activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(final String... params) {
			return params[0]; //URL
		}

		@Override
		protected void onPostExecute(final String result) {
			final TranslateBase activity = activityRef.get();

			if (activity == null) {
				return;
			}

			// A result after cancel is dropped. A null result shows the connection error and
			// re-enables the search that translate() disabled.
			if (isCancelled()) return;
			if (result != null) {
				if (activity.pb == null)
					activity.pb = (ProgressBar) ((ViewStub)activity.findViewById(R.id.progressbar_stub)).inflate();
				activity.pb.setVisibility(ProgressBar.VISIBLE);
				// Times only the loadUrl call itself, which returns before the page finishes; the
				// value is sent as qt in the next request.
				long before = System.currentTimeMillis();

				activity.webView.loadUrl(result);

				long after = System.currentTimeMillis();
				activity.loadTime = after-before;
			} else {
				activity.showErrorMessage(activity.getString(R.string.msg_connection_problem));
				activity.setSearchEnabled(true);
			}
		}
	}
    
    /**
     * TTS is stopped and shut down and marked closed; clearCache(true) also removes the WebView's
     * disk cache.
     */
    @Override
    public void onDestroy() {
    	if (tts != null) {
          tts.stop();
          tts.shutdown();
          ttsState = TtsState.closed;
    	}
    	if (webView != null) webView.clearCache(true);
        super.onDestroy();
    }
    
    /**
     * Only SUCCESS makes TTS usable; any other status marks it closed, so prepareTts never tries
     * it.
     */
    public void onInit(int status) {
    	if (status == TextToSpeech.SUCCESS) {
    		ttsState = TtsState.ready;
    	} else {
			ttsState = TtsState.closed;
	    	Log.w("TranslateView", "onInit: could not initialize TextToSpeech.");
    	}
    }
    
	/**
	 * On the one brand matched here, the menu key opens the options menu explicitly; every other
	 * key and brand falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_MENU:
    		if ("LGE".equalsIgnoreCase(Build.BRAND)) {
    			openOptionsMenu();
    			return true;
    		}
    	}
		
      return super.onKeyDown(keyCode, event); 
    }  

	/**
	 * Languages are re-read from the subclass in case preferences changed them, and the spinners
	 * are moved to the matching positions. A non-empty search shows the up arrow.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setActionBarDisplay(isSearchEmpty());
			sourceLanguage = getSourceLanguage();
	    	targetLanguage = getTargetLanguage();
	    	final Spinner languageSpinner = (Spinner) findViewById(R.id.FromLanguage); 
	        final Spinner targetLanguageSpinner = (Spinner) findViewById(R.id.ToLanguage);
	        for (int j = 0; j < languageNames.length; j++) {
				if (sourceLanguage.equals(languageCodes[j])) {
					languageSpinner.setSelection(j);
				} 
				if (targetLanguage.equals(languageCodes[j])) {
					targetLanguageSpinner.setSelection(j);
				}
	        }
    }
	
	/**
	 * Saves the WebView history and the search text under "word", which onCreate reads back when
	 * restoring.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (webView != null)
			webView.saveState(outState);
        outState.putString("word", ((EditText)findViewById(R.id.searchtext)).getText().toString());
    }
    
    /**
     * The 1 ms post makes recreate() run after the current callback, such as onActivityResult, has
     * returned rather than inside it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void recreateActivity() {
        new Handler().postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		recreate();
        	}
        }, 1);
	}

    /**
     * The message is inserted into the HTML as given, after a fixed error heading and an image
     * loaded from the app's assets.
     */
    private void showErrorMessage(String message) {
    	String html = "<img src=\"file:///android_asset/error_mark.png\" align='left' bgcolor='ff0000'>"+getString(R.string.msg_error)+"<hr><i>"+message+"</i>";
    	loadHtml(html);
    }
    
    /**
     * Wraps the fragment in a UTF-8 HTML page and loads it through loadPageData, which creates the
     * WebView if needed.
     */
    private void showHtmlMessage(String html) {
		loadPageData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>"+html+"</body></html>", "text/html", "utf-8");
    }

    private void loadHtml(String html) {
     	if (webView == null)
    		initWebView();
    	webView.loadDataWithBaseURL("","<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>"+html+"</body></html>", "text/html", "utf-8", null);
    }

    // hides the soft keyboard when the page is touched
    private void onWebViewTouch(View v, MotionEvent event) {
    	// Acts only on ACTION_DOWN, using the search field's window token to close the keyboard.
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		EditText search = (EditText)findViewById(R.id.searchtext);
    		if (null != search) {
    			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    			if (null != imm)
    				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    		}
    	}
    }

	/**
	 * Compares up to length positions but skips any position past the end of either string. "de"
	 * against "de_DE" is true, an empty string matches anything, and only a differing character in
	 * the overlap gives false.
	 */
	private boolean startsWithPrefix(String lc, String locale, int length) {
		for (int j = 0; j < length; j++) {
			if (j < lc.length() && j < locale.length() && lc.charAt(j) != locale.charAt(j)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returning false lets the WebView load the URL itself; true means it was handled here. A
	 * market: link also stores today's date as promo_date, which later requests send as dz.
	 */
	public boolean handleUrl(String url) {
		if (url.startsWith("http:") || url.startsWith("https:")) {
			return false;
		} else if (url.startsWith("market:")) {
			try {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("promo_date", getCurrentDate());
				edit.apply();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			return true;
		} else if (url.startsWith("tts://")) {
			Snackbar.make(findViewById(android.R.id.content), R.string.msg_please_wait, Snackbar.LENGTH_SHORT).show();
			// Current speech is stopped first only when the engine is usable; an
			// IllegalStateException from stop() is ignored.
			if (ttsState == TtsState.ready|| ttsState == TtsState.failed)
				try {
					tts.stop();
				} catch (IllegalStateException ex) {
				}

			try {
				if (prepareTts(targetLanguage)) {
					if (tts.speak(URLDecoder.decode(url.substring(6), "UTF-8"), TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR)
						Log.i("TranslateView", "shouldOverrideUrlLoading: TextToSpeech.ERROR");
				}
			} catch (UnsupportedEncodingException ex) {
			}
			return true;
		} else {
			int i = url.lastIndexOf('/')+1;
			// A URL ending in '/' gives i equal to the length, so there is no word and the load is
			// swallowed.
			if (i == url.length()) return true; //first request
			try {
				// The text after the last '/' is decoded and searched, so "hello%20world" becomes
				// "hello world".
				final String searchText = URLDecoder.decode(url.substring(i), "UTF-8");
				final EditText searchtext = (EditText)findViewById(R.id.searchtext);
				searchtext.setText(searchText);
				searchtext.selectAll();
				translate(searchText, true);
			} catch (UnsupportedEncodingException e) {
			} catch (IllegalArgumentException e) {
				// URLDecoder throws IllegalArgumentException on malformed % escapes; the segment
				// is reported instead of translated.
				ErrorReporter.reportError(getApplicationContext(), "sample.translate-4.2", "IllegalArgumentException in shouldOverrideUrlLoading, due to url.substring: "+url.substring(i), true, this.getClass().getName());
			}
			return true;
		}
	}
    
    /**
     * Disabled while a translation is in flight; onPageFinished or a null task result enables it
     * again.
     */
    private void setSearchEnabled(boolean enabled) {
    	((ImageButton)findViewById(R.id.searchbutton)).setEnabled(enabled);
    	((EditText)findViewById(R.id.searchtext)).setEnabled(enabled);
    }
    
	/**
	 * Splits at the first underscore only: "pt_BR" gives Locale("pt", "BR") and "de" gives
	 * Locale("de").
	 */
	private Locale toLocale(String code) {
		int offset=code.indexOf('_');
		if(offset!=-1) {
			return new Locale(code.substring(0, offset), code.substring(offset + 1));
		} else {
			return new Locale(code);
		}
	}

	private boolean prepareTts(String languageCode) {
		// Only ready or failed engines are tried, so a failed language does not block a later one;
		// while initiating or closed the result is false and nothing is spoken.
		if (ttsState == TtsState.ready || ttsState == TtsState.failed) {
			int rc = setTtsLanguage(languageCode);
			if (rc == TextToSpeech.LANG_MISSING_DATA || rc == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.i("TranslateView", "language not supported by TTS: " + languageCode);
				ttsState = TtsState.failed;
				return false;
			} else {
				ttsState = TtsState.ready;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Enter, D-pad centre and search keys act on ACTION_DOWN only, so one press translates once.
	 * The clear button empties the field and reopens the keyboard, and ClearButtonWatcher follows
	 * text changes.
	 */
	private void setupSearchViews(String searchText) {
	    final EditText searchtext = (EditText)findViewById(R.id.searchtext);
		searchtext.setText(searchText);
		searchtext.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
		            ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
		        	hideKeyboard(searchtext);
		            translate(searchtext.getText().toString(), true);
		            return true;
		        }
		        return false;
		    }
		});
		((ImageButton)findViewById(R.id.searchbutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	hideKeyboard(searchtext);
	            translate(searchtext.getText().toString(), true);
			}
		});
		((ImageButton)findViewById(R.id.clearbutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchtext.getText().clear();
				searchtext.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (null != imm) {
					imm.showSoftInput(searchtext, 0);
				} else Log.e("TranslateView","Null InputMethodManager");
			}
		});
		searchtext.addTextChangedListener(new ClearButtonWatcher(this, searchtext));
	}
		
	private void hideKeyboard(EditText editText) {
		if (null != editText) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (null != imm) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}
	
    /**
     * Full mode shows the home icon with title; otherwise the up arrow replaces the icon while a
     * search is shown.
     */
    @SuppressLint("NewApi")
	private void setActionBarDisplay(boolean full) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
	        if (full) {
	        	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
	        } else {
	        	actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	        }
        }
    }
	/**
	 * Any package found with GET_ACTIVITIES counts as installed; NameNotFoundException is the only
	 * negative answer.
	 */
	protected boolean isPackageInstalled(String packagename, PackageManager pm) {
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * Missing ConnectivityManager or a SecurityException both count as connected, so the request
	 * goes ahead and failures surface through onReceivedError.
	 */
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager ==  null)
			return true;
		try {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo(); // is network connected?
			return networkInfo != null && networkInfo.isConnectedOrConnecting();
		} catch (SecurityException s) {
			return true;
		}
	}
		
	private void translate(String word, boolean checkNetwork) {
		if (word.trim().isEmpty()) return;
		if ("@status@".equals(word)) {
			showHtmlMessage(buildStatusInfo());
		} else {
			setActionBarDisplay(false);
			if (sourceLanguage.equals(targetLanguage)) {
				try {
					showHtmlMessage("<html><body><br><br>"+(tts != null && ttsState == TtsState.ready?
							"<a href=\"tts://"+ URLEncoder.encode(word,"UTF-8")+"\">"+ TextUtils.htmlEncode(word) +"</a>" : TextUtils.htmlEncode(word))+"</body></html>");
				} catch (UnsupportedEncodingException e) {}
        	} else if (checkNetwork && !isNetworkAvailable(this)) {
				showErrorMessage(getString(R.string.msg_connection_problem));
	        } else {
        		setSearchEnabled(false);
				showHtmlMessage(getString(R.string.msg_translating));
				try {
					View rootview = findViewById(R.id.rootview);
					String url = buildTranslateUrl(word.trim(), rootview);
					new TranslateTask(this).execute(url);
				} catch (UnsupportedEncodingException e) {
				} catch (NoSuchAlgorithmException e) {
					// An encoding failure is ignored, and a missing MD5 algorithm is reported; in
					// both cases the waiting page stays and search remains disabled.
					ErrorReporter.reportException(getApplicationContext(), "sample.translate-4.2", e);
				}
			}
		}
	}

	/**
	 * The hash input joins languages, package, device language, device ID and the word's code
	 * point count, not the word. "café" counts 4, and an emoji outside the BMP counts 1 though it
	 * is 2 chars. The first 2 MD5 bytes encode to 3 URL-safe Base64 characters for ql.
	 */
	private String buildTranslateUrl(String word, View rootview) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String packageName = "sample.translate-4.2";
        String deviceLanguage = Locale.getDefault().getLanguage();
		String android_id = getAndroidId();
        String input = sourceLanguage + targetLanguage + packageName + deviceLanguage + android_id + word.codePointCount(0, word.length());
        MessageDigest algorithm = MessageDigest.getInstance("MD5");
        algorithm.update(input.getBytes());
        String DEFAULT_TRANSLATE_ENDPOINT = "https://service.example/translate.php";
        String ql = Base64.encodeToString(algorithm.digest(), 0, 2, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); //base64 of the first 2 bytes of the digest
        // A stored "endpoint" preference replaces the default address; the view's current height
        // and width are sent as h and w.
        String url = prefs.getString("endpoint", DEFAULT_TRANSLATE_ENDPOINT)+"?&q="+URLEncoder.encode(word,"UTF-8")+
                    "&ql="+ql+"&from="+sourceLanguage+"&to="+targetLanguage+
                    "&s="+packageName+"&l="+deviceLanguage+"&uid="+android_id+"&h="+rootview.getHeight()+"&w="+rootview.getWidth();
        String promo_date = prefs.getString("promo_date", null);
        // dz, qt and the bare TTS flag are appended only when a promo date exists, a load was
        // timed, or TTS is ready.
        if (promo_date != null) url += "&dz="+promo_date;
        if (loadTime != -1) url += "&qt="+loadTime;
        if (tts != null && ttsState == TtsState.ready) url +="&TTS";
		return url;
	}
	
	/**
	 * Both shouldOverrideUrlLoading overloads send the URL to handleUrl: the String form for older
	 * API levels, the WebResourceRequest form from API 24.
	 */
	private class TranslateWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
        	// Every finished load, error pages included, hides the spinner and re-enables search.
        	if (pb != null)
        		pb.setVisibility(ProgressBar.INVISIBLE);
        	setSearchEnabled(true);
        }

        @SuppressWarnings("deprecation")
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUrl(url);
    	}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (pb != null)
				pb.setVisibility(ProgressBar.INVISIBLE);
			// Replaces the failed page with the connection error page.
			showErrorMessage(getString(R.string.msg_connection_problem));
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(request.getUrl().toString());
		}
    }

	/**
	 * An empty base URL and a null history URL are used; the WebView is created first if this is
	 * the first page shown.
	 */
	void loadPageData(String html, String type, String encoding) {
		if (webView == null)
			initWebView();
		webView.loadDataWithBaseURL("", html, type, encoding, null);
	}
}
