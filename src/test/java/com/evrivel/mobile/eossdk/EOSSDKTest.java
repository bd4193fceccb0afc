/*
 * Drives EOSSDK's static bridge methods under Robolectric after starting MainActivity. The tests
 * use a fake browser whose custom tabs service binds in process and an in-memory key store
 * provider. Each test first clears EOSSDK's static state, which outlives a single test in the same
 * JVM. It then checks return codes: 0 for success, and 1 to 4 for the failure cases traced below.
 * Navigation events are replayed through the session callback that the stub browser kept, and
 * cancellations are counted from the SDK's log lines.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import com.LanbeVo.LettersAndLegends.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.Map;

import browser.BrowserService;
import keystore.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKTest {
	static final String URL = "https://example.com/login";

	/** Installs a browser package that handles http and https and serves custom tabs. */
	static BrowserService installBrowser(String packageName) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName activity = new ComponentName(packageName, packageName + ".Browser");
		addViewHandler(activity);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The service component is named after the stub class, and a filter for the custom tabs
		// connection action marks this package as one that serves custom tabs.
		ComponentName service = new ComponentName(packageName, BrowserService.class.getName());
		pm.addServiceIfNotPresent(service);
		pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
		BrowserService browser = Robolectric.setupService(BrowserService.class);
		// Makes any bindService to that component receive this stub's binder, so the SDK connects
		// to the returned instance.
		shadowOf(app).setComponentNameAndServiceForBindService(service, browser.onBind(new Intent()));
		return browser;
	}

	/**
	 * Registers an activity that answers browsable http and https view intents; used alone, it
	 * gives a URL handler with no custom tabs service.
	 */
	static void addViewHandler(ComponentName activity) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(activity);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		view.addDataScheme("http");
		view.addDataScheme("https");
		pm.addIntentFilterForActivity(activity, view);
	}

	/**
	 * setup runs the whole activity lifecycle; idling the main looper lets queued work, such as
	 * the service connection callback, run before the test asserts.
	 */
	static void start() {
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void reset() throws Exception {
		EOSSDK.mCustomTabsClient = null;
		EOSSDK.mCustomTabsSession = null;
		EOSSDK.mCustomTabsIntent = null;
		EOSSDK.mPrewarmed = false;
		EOSSDK.mLoginCompleted = false;
		// sPackageNameToUse is private, so reflection clears it; otherwise a browser chosen in one
		// test would carry into the next.
		Field cache = EOSSDK.class.getDeclaredField("sPackageNameToUse");
		cache.setAccessible(true);
		cache.set(null, null);
	}

	@Test
	public void osVersionIsTheAndroidRelease() {
		// The expected release ties this test to the SDK level Robolectric runs under.
		assertEquals("15", EOSSDK.GetOSVersion());
	}

	@Test
	public void keychainKeepsValuesEncrypted() {
		// The provider must be registered before start, so that the keychain finds a key store
		// when it first needs one.
		Security.addProvider(new AndroidKeyStore());
		start();
		assertTrue(EOSSDK.Keychain_WriteValue("token", "secret-one"));
		assertTrue(EOSSDK.Keychain_WriteValue("user", "secret-two"));
		assertEquals("secret-one", EOSSDK.Keychain_ReadValue("token"));
		assertEquals("secret-two", EOSSDK.Keychain_ReadValue("user"));
		// A name never written reads back as an empty string, not null.
		assertEquals("", EOSSDK.Keychain_ReadValue("never-written"));

		Map<String, ?> raw = RuntimeEnvironment.getApplication()
				.getSharedPreferences(EOSSDK.KEYCHAIN_PREFS_FILENAME, Context.MODE_PRIVATE).getAll();
		// The file must hold entries, yet no key or value in it may show a name or a secret in
		// plain text.
		assertFalse(raw.isEmpty());
		for (Map.Entry<String, ?> entry : raw.entrySet()) {
			String text = entry.getKey() + "=" + entry.getValue();
			assertFalse(text, text.contains("token") || text.contains("user") || text.contains("secret"));
		}
	}

	@Test
	public void prewarmedUrlLaunchesInTheCustomTab() throws Exception {
		installBrowser(EOSSDK.STABLE_PACKAGE);
		start();
		assertNotNull(EOSSDK.mCustomTabsSession);
		assertEquals(0, EOSSDK.PrewarmURL(URL));
		assertEquals(0, EOSSDK.LaunchURL(URL));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.parse(URL), started.getData());
		// The launch carries the binder of the session created at startup.
		assertNotNull(started.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));

		// After a disconnect, a launch still succeeds with code 0, but the intent no longer
		// carries a session.
		EOSSDK.mConnection.onServiceDisconnected(null);
		assertEquals(0, EOSSDK.LaunchURL(URL));
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertFalse(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
	}

	@Test
	public void launchWithoutBrowserGivesErrorCodes() throws Exception {
		start();
		// With no browser there is no session, so prewarming gives 4.
		assertEquals(4, EOSSDK.PrewarmURL(URL));
		// An http URL gives 1 while an https URL gives 2 with the same missing browser, so the
		// scheme is checked before any handler lookup.
		assertEquals(1, EOSSDK.LaunchURL("http://example.com/login"));
		assertEquals(2, EOSSDK.LaunchURL(URL));
		// Only the system's forward-to-parent activity handles the URL here, and the SDK reports
		// that as 3 rather than 2.
		addViewHandler(new ComponentName("android", "com.android.internal.app.ForwardIntentToParent"));
		assertEquals(3, EOSSDK.LaunchURL(URL));
	}

	@Test
	public void lookupPrefersStableChrome() throws Exception {
		// The other browser is installed first, so the choice comes from a preference for the
		// stable package, not from install order.
		installBrowser("org.example.browser");
		installBrowser(EOSSDK.STABLE_PACKAGE);
		start();
		assertEquals(EOSSDK.STABLE_PACKAGE, EOSSDK.getPackageNameToUse());
	}

	@Test
	public void hiddenTabBeforeLoginCancels() throws Exception {
		BrowserService browser = installBrowser(EOSSDK.STABLE_PACKAGE);
		start();
		// A hidden tab before login logs one cancellation. After LoginCompleted, a hidden tab is
		// ignored until NAVIGATION_STARTED arrives, and the next hidden tab cancels again (count
		// 2).
		send(browser, CustomTabsCallback.TAB_HIDDEN);
		assertEquals(1, cancellations());
		EOSSDK.LoginCompleted();
		send(browser, CustomTabsCallback.TAB_HIDDEN);
		assertEquals(1, cancellations());
		send(browser, CustomTabsCallback.NAVIGATION_STARTED);
		send(browser, CustomTabsCallback.TAB_HIDDEN);
		assertEquals(2, cancellations());

		// The disconnect clears the session, so prewarming falls back to 4.
		EOSSDK.mConnection.onServiceDisconnected(null);
		assertNull(EOSSDK.mCustomTabsSession);
		assertEquals(4, EOSSDK.PrewarmURL(URL));
	}

	static void send(BrowserService browser, int navigationEvent) {
		// Uses the session token the stub kept to reach the SDK's callback; idling runs whatever
		// that callback posts to the main thread.
		browser.session.getCallback().onNavigationEvent(navigationEvent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long cancellations() {
		// A cancellation is one "EOSSDK" log line whose text is exactly "auth?error=cancelled".
		return ShadowLog.getLogsForTag("EOSSDK").stream()
				.filter(item -> item.msg.equals("auth?error=cancelled")).count();
	}
}
