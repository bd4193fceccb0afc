/*
 * Bridges native code to Android for browser-based login. It stores strings in encrypted shared
 * preferences, opens https URLs, and reports results back to native through the native auth
 * method. init must run first, because it sets the static ApplicationContext that the other
 * methods use and binds the Custom Tabs service of a chosen browser package. When that service
 * connects, a warmed-up session exists; PrewarmURL then builds a Custom Tabs intent, and LaunchURL
 * uses that intent only if prewarming succeeded, otherwise falling back to a plain VIEW intent.
 * The session callback and LoginCompleted share mLoginCompleted to tell a finished login from a
 * cancelled tab.
 */
package com.evrivel.mobile.eossdk;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.util.ArrayList;
import java.util.List;

public class EOSSDK {
	/**
	 * Null until init runs; before then the keychain methods end in their catch blocks and
	 * LaunchURL's fallback path returns ERR_GENERIC_EXCEPTION.
	 */
	static Context ApplicationContext;
	private static final String LOG_TAG = "EOSSDK";

	/**
	 * Read and write open this same file with identical key and value schemes, so values written
	 * by one are readable by the other.
	 */
	static final String KEYCHAIN_PREFS_FILENAME = "EOS_KeychainPreferences";

	/**
	 * Set by LoginCompleted, cleared when a navigation starts, and read when the tab is hidden to
	 * decide whether to report a cancellation.
	 */
	static boolean mLoginCompleted = false;
	/**
	 * Set by the mayLaunchUrl result and cleared on disconnect. When true, LaunchURL opens
	 * mCustomTabsIntent instead of a plain browser intent.
	 */
	static boolean mPrewarmed = false;
	/**
	 * These three are filled in by the connection and session setup and are all nulled on
	 * disconnect.
	 */
	static CustomTabsClient mCustomTabsClient;
	static CustomTabsSession mCustomTabsSession;
	static CustomTabsIntent mCustomTabsIntent;

	/**
	 * getPackageNameToUse prefers STABLE_PACKAGE over this one when both support Custom Tabs.
	 */
	static final String LOCAL_PACKAGE = "com.google.android.apps.chrome";
	static final String STABLE_PACKAGE = "com.android.chrome";

	/**
	 * A null result is stored as null, so the package scan repeats on every call until some
	 * package is found.
	 */
	private static String sPackageNameToUse;
	/**
	 * A browser counts as Custom Tabs capable only if a service with this action resolves in its
	 * package.
	 */
	private static final String ACTION_CUSTOM_TABS_CONNECTION =
		"android.support.customtabs.action.CustomTabsService";

	// Result codes returned to native
	private static final int ERR_NO_ERROR = 0,
		ERR_NONVALID_URL = 1,
		ERR_RESOLVEACTIVITY_NULL = 2,
		ERR_ACTIVITYNOTFOUND_EXCEPTION = 3,
		ERR_GENERIC_EXCEPTION = 4;

	/**
	 * Attached to the session at connect time; only TAB_HIDDEN does more than log.
	 */
	static CustomTabsCallback mCallback = new CustomTabsCallback() {
		@Override
		public void extraCallback(String callbackName, Bundle args) {
			super.extraCallback(callbackName, args);

			Log.d(LOG_TAG, "Custom Tab: extra callback called - " + callbackName);
		}

		@Override
		public void onNavigationEvent(int navigationEvent, Bundle extras) {
			super.onNavigationEvent(navigationEvent, extras);

			switch (navigationEvent) {
				case TAB_SHOWN:
					Log.d(LOG_TAG, "Custom Tab: Tab shown");
					break;
				case TAB_HIDDEN:
					// For example, if the user closes the tab before the login redirect reaches
					// EOSAuthHandlerActivity, native receives "auth?error=cancelled".
					if (!mLoginCompleted) {
						// If login wasn't completed and we hit the tab hidden event, the user closed the tab/cancelled
						// Trigger the auth event
						auth("auth?error=cancelled");
					}
					Log.d(LOG_TAG, "Custom Tab: Tab hidden");
					break;
				case NAVIGATION_STARTED:
					// Each new navigation clears the flag, so a login completed in an earlier tab
					// does not suppress a cancel report for the next one.
					mLoginCompleted = false;
					Log.d(LOG_TAG, "Custom Tab: Navigation started");
					break;
				case NAVIGATION_FINISHED:
					Log.d(LOG_TAG, "Custom Tab: Navigation finished");
					break;
				case NAVIGATION_FAILED:
					Log.d(LOG_TAG, "Custom Tab: Navigation failed");
					break;
				case NAVIGATION_ABORTED:
					Log.d(LOG_TAG, "Custom Tab: Navigation aborted");
					break;
				default:
					Log.d(LOG_TAG, "Custom Tab: Unknown event");
					break;
			}
		}
	};

	static CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection() {
		@Override
		public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
			// warmup custom tab client to speed up page loading
			mCustomTabsClient = customTabsClient;
			// On warmup failure no session is created, so mCustomTabsSession stays null and
			// PrewarmURL returns ERR_GENERIC_EXCEPTION.
			if (!mCustomTabsClient.warmup(0)) {
				Log.e(LOG_TAG, "Custom Tab Client warmup failed");
				return;
			}
			else {
				Log.d(LOG_TAG, "Custom Tab Client warmup successful");
			}

			mCustomTabsSession = mCustomTabsClient.newSession(mCallback);

			if (mCustomTabsSession == null) {
				Log.e(LOG_TAG, "Custom Tab Session failed");
			}
			else {
				Log.d(LOG_TAG, "Custom Tab Session successful");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// clean up custom tab resources
			Log.d(LOG_TAG, "Custom Tab service disconnected");
			// Clearing mPrewarmed together with the intent keeps LaunchURL from using a Custom
			// Tabs intent whose service is gone.
			mCustomTabsClient = null;
			mCustomTabsSession = null;
			mCustomTabsIntent = null;
			mPrewarmed = false;
		}
	};

	/*
	 * Basic info for native
	 */
	public static String GetOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The preferences object is rebuilt on every call. A missing key and any failure both return
	 * "", so callers cannot tell them apart.
	 */
	public static String Keychain_ReadValue(String key) {
		try {
			SharedPreferences encryptedSharedPreferences = EncryptedSharedPreferences.create(
					KEYCHAIN_PREFS_FILENAME,
					MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
					ApplicationContext,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);

			return encryptedSharedPreferences.getString(key, "");
		} catch (Exception e) {
			Log.d(LOG_TAG, "[JAVA} Keychain_ReadValue: Failed with exception " + e.getMessage());
			return "";
		}
	}

	/**
	 * commit writes synchronously and returns whether it succeeded; any exception yields false.
	 */
	public static boolean Keychain_WriteValue(String key, String value) {
		try {
			SharedPreferences encryptedSharedPreferences = EncryptedSharedPreferences.create(
					KEYCHAIN_PREFS_FILENAME,
					MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
					ApplicationContext,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);

			SharedPreferences.Editor e = encryptedSharedPreferences.edit();
			e.putString(key, value);
			return e.commit();
		} catch (Exception e) {
			Log.d(LOG_TAG, "[JAVA} Keychain_WriteValue: Failed with exception " + e.getMessage());
			return false;
		}
	}

	/**
	 * Launch URL in the default browser
	 * Returns one of the error code enumerator values defined in this wrapper
	 */
	public static int LaunchURL(String url) {
		if (!url.startsWith("https://")) {
			return ERR_NONVALID_URL;
		}

		try {
			// mPrewarmed is only true after PrewarmURL has also assigned mCustomTabsIntent, so the
			// intent is set here.
			if (mPrewarmed)
			{
				mCustomTabsIntent.launchUrl(ApplicationContext, Uri.parse(url));
				return ERR_NO_ERROR;
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				// Resolving first lets a missing handler return code 2 instead of throwing from
				// startActivity.
				ComponentName componentName = intent.resolveActivity(ApplicationContext.getPackageManager());

				// A resolved class ending in ForwardIntentToParent means the only match forwards
				// to another profile, which is reported as code 3.
				if (componentName == null) {
					Log.e(LOG_TAG, "No activity found for intent");
					return ERR_RESOLVEACTIVITY_NULL;
				}
				else if (componentName.getClassName().endsWith("ForwardIntentToParent")) {
					// Dividing the uid by 100000 gives the Android user id; for example, uid
					// 1010123 logs profile 10.
					Log.e(LOG_TAG, "No matching activity found in current profile " + (android.os.Process.myUid() / 100000));
					return ERR_ACTIVITYNOTFOUND_EXCEPTION;
				}

				// Starting from a non-activity context relies on FLAG_ACTIVITY_NEW_TASK, added
				// above.
				ApplicationContext.startActivity(intent);
				return ERR_NO_ERROR;
			}
		} catch (ActivityNotFoundException ex) {
			return ERR_ACTIVITYNOTFOUND_EXCEPTION;
		} catch (Exception ex) {
			return ERR_GENERIC_EXCEPTION;
		}
	}

	/**
	 * EOSAuthHandlerActivity calls this before bringing the main activity forward, so the
	 * TAB_HIDDEN that follows is not reported as a cancellation.
	 */
	public static void LoginCompleted() {
		mLoginCompleted = true;
	}

	/**
	 * Needs a connected session. mayLaunchUrl's boolean becomes mPrewarmed; the intent is built
	 * even when that hint fails, but LaunchURL ignores it then.
	 */
	public static int PrewarmURL(String url) {
		if (mCustomTabsSession == null) {
			return ERR_GENERIC_EXCEPTION;
		}
		mPrewarmed = mCustomTabsSession.mayLaunchUrl(Uri.parse(url), null, null);

		mCustomTabsIntent =
			new CustomTabsIntent.Builder(mCustomTabsSession)
				.setToolbarColor(Color.parseColor("#272727"))
				.setShowTitle(true)
				.build();

		// custom tab intent flags
		mCustomTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		mCustomTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// intent extra data
		mCustomTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + ApplicationContext.getPackageName()));

		// Reports 0 only when the mayLaunchUrl hint was accepted, otherwise 4.
		return ((mPrewarmed) ? ERR_NO_ERROR : ERR_GENERIC_EXCEPTION);
	}

	/*
	 * Native implementation
	 */
	public native static void auth(String uri);

	/*
	 * Use to get package name for custom tabs
	 */
	static String getPackageNameToUse() {
		if (sPackageNameToUse != null) return sPackageNameToUse;

		// Lists every handler of a browsable http VIEW intent, then keeps only packages that
		// expose the Custom Tabs service.
		PackageManager pm = ApplicationContext.getPackageManager();
		// Get default VIEW intent handler.
		Intent activityIntent = new Intent()
				.setAction(Intent.ACTION_VIEW)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.setData(Uri.fromParts("http", "", null));

		// Get all apps that can handle VIEW intents.
		List<ResolveInfo> resolvedActivityList =
				pm.queryIntentActivities(activityIntent, 0);
		List<String> packagesSupportingCustomTabs = new ArrayList<>();
		for (ResolveInfo info : resolvedActivityList) {
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
			serviceIntent.setPackage(info.activityInfo.packageName);
			if (pm.resolveService(serviceIntent, 0) != null) {
				packagesSupportingCustomTabs.add(info.activityInfo.packageName);
			}
		}

		// Selection order: none gives null; otherwise STABLE_PACKAGE, then LOCAL_PACKAGE, else the
		// first listed; for example [a, com.android.chrome] picks com.android.chrome, and [a, b]
		// picks a.
		if (packagesSupportingCustomTabs.isEmpty()) {
			sPackageNameToUse = null;
		} else if (packagesSupportingCustomTabs.contains(STABLE_PACKAGE)) {
			sPackageNameToUse = STABLE_PACKAGE;
		} else if (packagesSupportingCustomTabs.contains(LOCAL_PACKAGE)) {
			sPackageNameToUse = LOCAL_PACKAGE;
		} else {
			sPackageNameToUse = packagesSupportingCustomTabs.get(0);
		}
		return sPackageNameToUse;
	}

	/**
	 * Must run before any other method, since every path reads ApplicationContext.
	 */
	public static void init(Context context) {
		ApplicationContext = context;
		initCustomTabClient();
	}

	// initialize custom tab client
	static void initCustomTabClient() {
		String packageName = getPackageNameToUse();

		if (packageName == null) {
			Log.d(LOG_TAG, "No package found for binding custom tab service");
			return;
		}

		// A true result only means binding started; the client and session arrive later through
		// mConnection.
		if (CustomTabsClient.bindCustomTabsService(ApplicationContext, packageName, mConnection)) {
			Log.d(LOG_TAG, "Custom tab bind successful");
		}
		else {
			Log.d(LOG_TAG, "Custom tab bind fail");
		}
	}

}
