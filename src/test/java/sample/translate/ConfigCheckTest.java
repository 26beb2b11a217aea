/*
 * Checks the configuration step a launch runs. Each test serves replies from a local HttpServer,
 * seeds the default preferences, launches the translator and waits for the check's worker thread
 * and the main loop. A first run only records the version. A later day fetches the configuration,
 * stores a signed endpoint and shows the served message.
 */
package sample.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ConfigCheckTest {
	private SharedPreferences prefs;
	/**
	 * Assigned by every test, since tearDown stops it without a null check.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Seeds the state of an earlier run: a stored version, a past check date and a configuration
	 * URL on the local server's port, so server must already be set.
	 */
	private void aLaterDay() {
		prefs.edit().putString("client_version", "4.2").putString("config_date", "2020-1-1")
				.putString("config_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/translate.php").commit();
	}

	/** Starts the translator screen and waits for its configuration check to end. */
	private static TranslateBase launchAndCheck() throws Exception {
		TranslateBase activity = Host.launch().get();
		// Joining the worker threads first ensures their results are posted before the idle runs
		// them; idling first could miss them.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof ConfigUpdateThread) thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** A server that answers every request with the given body and counts the requests. */
	private HttpServer serve(String body, AtomicInteger requests) throws IOException {
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void laterDayStoresTheServedEndpointAndShowsTheMessage() throws Exception {
		List<String> endpoints = Arrays.asList("http://127.0.0.1:1/a.php", "http://127.0.0.1:1/b.php");
		server = ConfigServer.start(0, "<b>New languages</b>", endpoints.toArray(new String[0]));
		aLaterDay();
		TranslateBase activity = launchAndCheck();
		// Either served endpoint is accepted, as the test does not fix which one the app keeps.
		assertTrue(endpoints.contains(prefs.getString("endpoint", null)));
		assertEquals(activity.getCurrentDate(), prefs.getString("config_date", null));
		assertEquals("<b>New languages</b>", shadowOf(Host.webView(activity)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aWrongSignatureChangesNoEndpoint() throws Exception {
		// The check value does not verify, so the served URL list must be ignored, yet the check
		// date still moves to today.
		server = serve("{\"response\":\"[{\\\"urllist\\\":[\\\"http://127.0.0.1:1/x\\\"]}]\",\"check\":\"AAAA\"}", new AtomicInteger());
		aLaterDay();
		TranslateBase activity = launchAndCheck();
		assertNull(prefs.getString("endpoint", null));
		assertEquals(activity.getCurrentDate(), prefs.getString("config_date", null));
	}

	@Test
	public void firstRunStoresOnlyTheVersion() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		server = serve("{}", requests);
		prefs.edit().putString("config_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
		// With no stored version the launch counts as a first run: it stores the version, leaves
		// the date unset and sends no request.
		launchAndCheck();
		assertEquals("4.2", prefs.getString("client_version", null));
		assertNull(prefs.getString("config_date", null));
		assertEquals(0, requests.get());
	}
}
