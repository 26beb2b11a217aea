/*
 * Tests the toolbar menu, the optional main floating button, the OCR plugin's capture round trip,
 * the preferences screen that sets that button, and the credits screen. Helpers fake a package and
 * a back camera through Robolectric shadows before launch. Results are fed back with receiveResult
 * using the request codes the activity used: 100 for speech, 101 for capture, 102 for preferences.
 */
package sample.translate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private static void idle() {
		// Runs all posted main-loop tasks, so menus, dialogs and Snackbars the activity posts
		// exist before they are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void installOcrPlugin() {
		PackageInfo plugin = new PackageInfo();
		// Only the package name is set, which is enough for the plugin to count as installed in
		// these tests.
		plugin.packageName = "demo.plugin.ocr";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
	}

	private static void addBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Without this the shadow reports no camera at all, so the camera button and its list
		// entry stay unavailable.
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	private static TranslateBase launchWithMainButton(String action) throws Exception {
		// The preference is written before launch because the button is set up as the activity
		// starts; a later change needs the recreation shown in
		// preferencesChangeTheMainButtonAndOpenTheCredits.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("mainfab_action", action).commit();
		TranslateBase activity = Host.launch().get();
		idle();
		return activity;
	}

	private static Menu toolbarMenu(TranslateBase activity) {
		idle();
		return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
	}

	private static FloatingActionButton mainButton(TranslateBase activity) {
		ViewGroup root = activity.findViewById(R.id.rootview);
		// Same frame that Host.webView reads; null means no main button was added, which is the
		// case when mainfab_action is unset.
		ViewGroup frame = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
		for (int i = 0; i < frame.getChildCount(); i++)
			if (frame.getChildAt(i) instanceof FloatingActionButton) return (FloatingActionButton) frame.getChildAt(i);
		return null;
	}

	@Test
	public void menuOpensAboutAndPreferences() throws Exception {
		TranslateBase activity = Host.launch().get();
		// Without the plugin the camera item is absent from the menu, not merely hidden.
		assertNull(toolbarMenu(activity).findItem(R.id.menu_camera));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
		idle();
		Dialog about = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about")).getDialog();
		assertTrue(about.isShowing());
		TextView credits = about.findViewById(R.id.about_credits);
		assertEquals(activity.getString(R.string.app_credits), credits.getText().toString());
		// The dialog title joins the app name with version 4.2, the same version ConfigCheckTest
		// expects the launch to store.
		assertEquals("Translate 4.2", ((TextView) about.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_preferences));
		IntentForResult preferences = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PreferencesFragXML.class.getName(), preferences.intent.getComponent().getClassName());
		// Preferences open for a result so that, on return, the translator can rebuild itself with
		// the new settings.
		assertEquals(102, preferences.requestCode);
	}

	@Test
	public void cameraItemShowsWithThePluginAndStartsTheCapture() throws Exception {
		installOcrPlugin();
		TranslateBase activity = Host.launch().get();
		assertTrue(toolbarMenu(activity).findItem(R.id.menu_camera).isVisible());
		((Spinner) activity.findViewById(R.id.FromLanguage)).setSelection(2);
		idle();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_camera));
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("demo.intent.action.CAPTURE", capture.intent.getAction());
		assertEquals("demo.plugin.ocr", capture.intent.getPackage());
		assertEquals("fr", capture.intent.getStringExtra("language"));
		assertEquals(101, capture.requestCode);

		// A successful capture puts the recognised text in the search box and starts a search for
		// it at once.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("text", "house"));
		assertEquals("house", ((EditText) activity.findViewById(R.id.searchtext)).getText().toString());
		assertNotNull(Host.loadedUrl(activity, "house"));

		// A cancelled capture shows its reason extra in a Snackbar instead.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, new Intent().putExtra("reason", "too dark"));
		assertEquals("too dark", Host.snackbarText(activity));
	}

	@Test
	public void mainButtonFollowsItsPreference() throws Exception {
		// With no mainfab_action stored the screen has no main button.
		assertNull(mainButton(Host.launch().get()));

		TranslateBase activity = launchWithMainButton("vocalsearch");
		mainButton(activity).performClick();
		IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
		// Speech uses the from-language, English by default.
		assertEquals("en", speech.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(100, speech.requestCode);
		shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("house", "mouse"))));
		assertEquals("house", ((EditText) activity.findViewById(R.id.searchtext)).getText().toString());
		assertNotNull(Host.loadedUrl(activity, "house"));

		// With activity checks on, starting an intent that nothing resolves throws, which the app
		// answers with a Snackbar instead of crashing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		mainButton(activity).performClick();
		assertEquals(activity.getString(R.string.msg_no_speech_rec), Host.snackbarText(activity));
	}

	@Test
	public void cameraButtonNeedsABackCamera() throws Exception {
		TranslateBase activity = launchWithMainButton("camera");
		mainButton(activity).performClick();
		// With no back camera the click starts nothing and only explains why.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.msg_no_back_camera_available), Host.snackbarText(activity));

		addBackCamera();
		mainButton(activity).performClick();
		// With activity checks off the capture intent counts as started even though no plugin is
		// installed.
		assertEquals(101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void withoutThePluginADialogOffersItsStorePage() throws Exception {
		// Checks on make the capture fail to resolve, so the app offers the plugin's store page in
		// a dialog; checks go off again before the click so the store intent is recorded instead
		// of throwing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		addBackCamera();
		TranslateBase activity = launchWithMainButton("camera");
		mainButton(activity).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=demo.plugin.ocr", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void preferencesChangeTheMainButtonAndOpenTheCredits() throws Exception {
		ActivityController<? extends TranslateBase> translator = Host.launch();
		shadowOf(translator.get()).clickMenuItem(R.id.menu_preferences);
		IntentForResult open = shadowOf(translator.get()).getNextStartedActivityForResult();
		// Built from the intent the translator started, so it runs with the same extras a real
		// start would give.
		PreferencesFragXML preferences = Robolectric.buildActivity(PreferencesFragXML.class, open.intent).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		ListPreference action = fragment.findPreference("mainfab_action");
		// No back camera is registered here, so camera is missing, unlike in
		// mainButtonListOffersTheCameraWithABackCamera.
		assertArrayEquals(new CharSequence[] {"null", "vocalsearch"}, action.getEntryValues());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preferences).getResultCode());
		action.setValue("vocalsearch");
		// The result stays cancelled until a preference changes, which turns it to OK.
		assertEquals(Activity.RESULT_OK, shadowOf(preferences).getResultCode());

		// Index 1 of the screen is the credits entry.
		fragment.getPreferenceScreen().getPreference(1).performClick();
		assertEquals(ShowCredits.class.getName(), shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(preferences).clickMenuItem(android.R.id.home));
		assertTrue(preferences.isFinishing());

		TranslateBase before = translator.get();
		assertNull(mainButton(before));
		// An OK result for the preferences request makes the translator recreate itself, so the
		// controller then holds a new instance with the button that vocalsearch asks for.
		shadowOf(before).receiveResult(open.intent, Activity.RESULT_OK, null);
		idle();
		assertNotSame(before, translator.get());
		assertEquals(View.VISIBLE, mainButton(translator.get()).getVisibility());
	}

	@Test
	public void mainButtonListOffersTheCameraWithABackCamera() {
		addBackCamera();
		// The camera is registered before the list is built, and the list then ends with camera.
		SelectFABAction action = new SelectFABAction(RuntimeEnvironment.getApplication());
		assertArrayEquals(new CharSequence[] {"null", "vocalsearch", "camera"}, action.getEntryValues());
	}

	@Test
	public void creditsShowTheirLinkAndCloseWithUp() {
		ShowCredits credits = Robolectric.buildActivity(ShowCredits.class).setup().get();
		// The credits text is the first child of a ScrollView that is itself the content frame's
		// first child.
		ScrollView scroll = (ScrollView) ((ViewGroup) credits.findViewById(android.R.id.content)).getChildAt(0);
		TextView text = (TextView) scroll.getChildAt(0);
		assertTrue(text.getText().toString().startsWith("Credits"));
		// The text is Spanned with URL spans, so its links are live; the first must carry the
		// expected address.
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals("https://source.android.com", links[0].getURL());
		assertTrue(shadowOf(credits).clickMenuItem(android.R.id.home));
		assertTrue(credits.isFinishing());
	}
}
