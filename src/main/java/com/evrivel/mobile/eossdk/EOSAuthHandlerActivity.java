package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import apkvision.Integrity;

public class EOSAuthHandlerActivity extends Activity {
	static {
		System.loadLibrary("EOSSDK");
	}

	public native void auth(String uri);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so a failed check ends the process before the activity is
		// created or the native auth call runs.
		if (!Integrity.check(this)) {
			System.exit(0);
			finish();
			return;
		}

		super.onCreate(savedInstanceState);

		// Call native, passing intent data
		auth(getIntent().getData().toString());

		// This finishes the current EOSAuthHandlerActivity instance and brings main activity for app all the way to front
		// flag in intent ensures the launched main activity doesn't spawn a new instance
		EOSSDK.LoginCompleted();
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// Removes this handler's own task as well, so it does not stay in recents behind the main
		// activity.
		finishAndRemoveTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
