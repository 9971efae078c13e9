/*
 * Activity that closes itself once created; Call starts it from another activity.
 */
package com.dalmelia.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BlankActivity extends Activity {

	private static String LOG_TAG = "Blank";
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  
		Log.d(LOG_TAG, "Activity created");
		// Finishing inside onCreate means it closes straight away and control goes back to the
		// launching activity.
		finish();
	}

	public static void Call(Activity lActivity) {
		Intent lNewIntent = new Intent(lActivity, BlankActivity.class);
		lActivity.startActivity(lNewIntent);
	}

	public void LogMessage(String lMessage) {
		Log.d(LOG_TAG, lMessage);
	}

}
