/*
 * Handles clicks on the download manager's in-progress notification. For each clicked download id
 * that has a stored "FFDownload_<id>" entry, it starts the launch activity of the package named in
 * that entry. The entry is only read here and left in place, so repeated clicks can relaunch the
 * app until the complete receiver removes it.
 */
package com.dalmelia.downloader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dalmelia.utils.ArrayListUtils;

import java.util.ArrayList;

public class FFDownloadNotificationBroadcastReceiver extends BroadcastReceiver {

	private static String LOG_TAG = "FFDownloader";
	
	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context lContext, Intent lIntent) {
		long[] lReferences = null;
		
		Log.d(LOG_TAG, "onReceive() called for Notification clicked");
		
		SharedPreferences lPrefs = lContext.getSharedPreferences("FFDownloader", Context.MODE_PRIVATE);
		// From Honeycomb on, the click broadcast carries an array of ids; before that, it carries
		// a single id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			lReferences = lIntent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
			for (int x = 0; x < lReferences.length; x++) {
				_ProcessDownloadID(lContext, lReferences[x], lPrefs);
			}
		} else {
			_ProcessDownloadID(lContext, lIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1), lPrefs);
		}
		
	}
	
	private void _ProcessDownloadID(Context lContext, long lID, SharedPreferences lPrefs) {
		// Ids without an entry belong to downloads started without an on-complete notification, or
		// already notified, and are ignored.
		if (lID == -1L || lPrefs == null || !lPrefs.contains("FFDownload_" + lID)) return;
		
		Log.d(LOG_TAG, "Download complete for id (" + lID + ")");
		ArrayList<String> lData = ArrayListUtils.StringToArrayList(lPrefs.getString("FFDownload_" + lID, ""), ",");
		
		PackageManager lPackageManager = lContext.getPackageManager();
		try {
			ApplicationInfo lAppInfo = lPackageManager.getApplicationInfo(lData.get(0), PackageManager.GET_META_DATA);
			Intent lLaunchIntent = lPackageManager.getLaunchIntentForPackage(lAppInfo.packageName);
			if (lLaunchIntent != null) {
				// NEW_TASK is required because the activity is started from a receiver context
				// rather than from an activity.
				lLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				lContext.startActivity(lLaunchIntent);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(LOG_TAG, "Failed to locate package info!");
			e.printStackTrace();
		}
	}

}
