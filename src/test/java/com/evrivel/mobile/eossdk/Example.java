/*
 * Prints each bridge call beside its result after setting up the same device as EOSSDKTest,
 * reusing its helpers so both runs share one browser and key store setup.
 */
package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

import keystore.AndroidKeyStore;

/**
 * The start: a device with a key store and a browser starts the app, then this plays the native
 * library and calls the bridge as it would. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		// Registered before start, as the keychain calls need the key store provider.
		Security.addProvider(new AndroidKeyStore());
		EOSSDKTest.installBrowser(EOSSDK.STABLE_PACKAGE);
		EOSSDKTest.start();

		print("GetOSVersion()", EOSSDK.GetOSVersion());
		print("Keychain_WriteValue(\"token\", \"abc123\")", EOSSDK.Keychain_WriteValue("token", "abc123"));
		print("Keychain_ReadValue(\"token\")", EOSSDK.Keychain_ReadValue("token"));
		// Only the scheme changes, so the last line shows the http rejection code 1 next to the
		// successful https launch.
		String http = EOSSDKTest.URL.replace("https:", "http:");
		print("PrewarmURL(" + EOSSDKTest.URL + ")", EOSSDK.PrewarmURL(EOSSDKTest.URL));
		print("LaunchURL(" + EOSSDKTest.URL + ")", EOSSDK.LaunchURL(EOSSDKTest.URL));
		// The intent the launch started, with the URL as its data.
		print("  started", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		print("LaunchURL(" + http + ")", EOSSDK.LaunchURL(http));
	}

	static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}
}
