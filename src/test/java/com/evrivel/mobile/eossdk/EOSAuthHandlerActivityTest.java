/*
 * Checks that a browsable view intent for the app's redirect resolves to EOSAuthHandlerActivity,
 * and that creating that activity while the integrity check refuses exits with status 0. It also
 * checks that no "EOSSDK" log line equals the redirect and that the login flag stays false. The
 * exit is caught by a temporary security manager, and the old one is put back afterwards.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class EOSAuthHandlerActivityTest {
	/**
	 * Extends SecurityException so that checkExit can throw it, which stops System.exit and
	 * carries the exit status back to the test.
	 */
	static class ExitCalled extends SecurityException {
		final int status;

		ExitCalled(int status) {
			this.status = status;
		}
	}

	@Test
	public void refusedIntegrityCheckExitsBeforeNativeAuth() {
		String redirect = "lettersandlegends://auth?code=1";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(EOSAuthHandlerActivity.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// The flag is static, so it is reset here in case an earlier test set it.
		EOSSDK.mLoginCompleted = false;

		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new ExitCalled(status);
			}

			// Left empty so the temporary manager allows every other check, including setting the
			// previous manager back.
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		Integer status = null;
		try {
			Robolectric.buildActivity(EOSAuthHandlerActivity.class, intent).create();
		} catch (ExitCalled e) {
			status = e.status;
		} finally {
			// Restored in finally so later tests never run under a manager that turns exits into
			// exceptions.
			System.setSecurityManager(previous);
		}

		// status stays null when the activity finishes without calling exit, so this also fails in
		// that case.
		assertEquals(Integer.valueOf(0), status);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EOSSDK")) {
			assertFalse(item.msg.equals(redirect));
		}
		assertFalse(EOSSDK.mLoginCompleted);
	}
}
