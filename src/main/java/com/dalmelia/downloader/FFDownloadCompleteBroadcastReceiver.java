/*
 * Handles the system's download-complete broadcast by looking up the shared-preferences entry
 * "FFDownload_<id>" that FFDownloader writes when an on-complete notification is requested. The
 * comma-joined entry is split into package name, icon resource name, notification title and
 * message. The entry is then removed, and a notification is posted that opens the stored package's
 * launch activity when tapped.
 */
package com.dalmelia.downloader;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmelia.utils.ArrayListUtils;

import java.util.ArrayList;

public class FFDownloadCompleteBroadcastReceiver extends BroadcastReceiver {
	
	private static String LOG_TAG = "FFDownloader";
	
	@Override
	public void onReceive(Context lContext, Intent lIntent) {
		long lReference = 0L;
		
		lReference = lIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		
		SharedPreferences lPrefs = lContext.getSharedPreferences("FFDownloader", Context.MODE_PRIVATE);
		if (lPrefs != null && lPrefs.contains("FFDownload_" + lReference)) {
			Log.d(LOG_TAG, "Download complete for id (" + lReference + ")");
		
			ArrayList<String> lData = ArrayListUtils.StringToArrayList(lPrefs.getString("FFDownload_" + lReference, ""), ",");
			// Removing the entry before posting means a repeated broadcast for the same id fails
			// the contains check and posts no second notification.
			lPrefs.edit().remove("FFDownload_" + lReference).apply();
			
			PackageManager lPackageManager = lContext.getPackageManager();
			try {
				ApplicationInfo lAppInfo = lPackageManager.getApplicationInfo(lData.get(0), PackageManager.GET_META_DATA);
				Intent lLaunchIntent = lPackageManager.getLaunchIntentForPackage(lAppInfo.packageName);
				if (lLaunchIntent != null) {
					lLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent lPending = PendingIntent.getActivity(lContext, 0, lLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// getIdentifier returns 0 when the package has no drawable with that name,
					// which starts the fallback to the app icon and then to ic_launcher.
					int lIconID = lContext.getResources().getIdentifier(lData.get(1), "drawable", lAppInfo.packageName);
					if (lIconID == 0) {
						Log.d(LOG_TAG, "Failed to locate icon, attempting to fallback on to locate app_icon");
						lIconID = lContext.getApplicationInfo().icon;
						if (lIconID == 0) {
							Log.d(LOG_TAG, "Failed to locate app_icon, falling back to default ic_launcher");
							lIconID = R.drawable.ic_launcher;
						}
					}
					
					NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(lContext)
						.setSmallIcon(lIconID)
						.setContentTitle(lData.get(2))
						.setContentText(lData.get(3))
						.setContentIntent(lPending)
						.setAutoCancel(true);
					NotificationManager lNotificationManager = (NotificationManager)lContext.getSystemService(Context.NOTIFICATION_SERVICE);
					// The fixed tag and id 0 make each new notification replace the last one, and
					// ClearNotifications cancels it with the same pair.
					lNotificationManager.notify(LOG_TAG, 0, lBuilder.build());
				}
			} catch (PackageManager.NameNotFoundException e) {
				// The entry has already been removed at this point, so a missing package just
				// means no notification is shown.
				e.printStackTrace();
			}
		}
	}

}
