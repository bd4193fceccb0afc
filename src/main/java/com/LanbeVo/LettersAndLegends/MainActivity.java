/*
 * Starts the app by loading the native EOSSDK library, then passing the application context to
 * EOSSDK.init.
 */
package com.LanbeVo.LettersAndLegends;

import android.app.Activity;
import android.os.Bundle;

import com.evrivel.mobile.eossdk.EOSSDK;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary("EOSSDK");
		EOSSDK.init(getApplicationContext());
	}
}
