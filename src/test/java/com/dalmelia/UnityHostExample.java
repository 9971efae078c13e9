/*
 * Drives the plug-in through one session in the order a host would. A download is started, and its
 * shadow request is moved from 250 of 1000 bytes running to 1000 bytes successful. The click and
 * completion broadcasts are sent, then the notification is cleared and the download cancelled.
 * After that an interstitial is cached and shown, and the blank activity is started. The shared
 * state is static: TIMER_INTERVAL and UnityPlayer.currentActivity are set before any plug-in call,
 * and the id read after Download ties the shadow request, both broadcasts and the cancel together.
 */
package com.dalmelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dalmelia.downloader.FFDownloader;
import com.dalmelia.ffchartboostinterstitials.FFChartboost;
import com.dalmelia.utils.BlankActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the Unity host's part under Robolectric: it calls the library's public calls in turn, as
 * the game's C# would, and prints what each returns. The device's part (installed activities, the
 * download's progress, the DownloadManager's broadcasts) is played here too. It asserts nothing.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		// Shortens the downloader's poll timer so it keeps up with printState's 10 ms waits.
		FFDownloader.TIMER_INTERVAL = 10;
		Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The plug-in's Chartboost calls take no activity, so this must be set before
		// FFChartboost.init.
		UnityPlayer.currentActivity = lActivity;
		ShadowPackageManager lPackages = shadowOf(lActivity.getPackageManager());
		// Gives the app a launcher activity, which the notification click is expected to bring to
		// the front.
		install(lPackages, new ComponentName(lActivity.getPackageName(), "com.dalmelia.host.UnityPlayerActivity"));
		// Makes the downloads UI resolvable; without it IsDownloadManagerAvailable returns false,
		// as FFDownloaderTest checks.
		install(lPackages, new ComponentName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList"));

		print("FFDownloader.IsDownloadManagerAvailable", FFDownloader.IsDownloadManagerAvailable(lActivity));
		FFDownloader lDownloader = new FFDownloader(lActivity);
		// Empty description and icon with a previous id of -1 ask for a fresh download with the
		// default description and the app icon; true asks for a notification on completion.
		print("Download", lDownloader.Download("http://localhost/level2.bundle", lActivity.getFilesDir() + "/level2.bundle", "Level 2", "", true, "", -1));
		long lID = lDownloader.GetDownloadID();
		// The shadow request behind this id is where the device's progress and status are played.
		ShadowDownloadManager.ShadowRequest lRequest = shadowOf(shadowOf((DownloadManager) lActivity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(lID));

		lRequest.setTotalSize(1000);
		lRequest.setBytesSoFar(250);
		lRequest.setStatus(DownloadManager.STATUS_RUNNING);
		printState(lDownloader, "STATUS_RUNNING");
		broadcast(lActivity, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] { lID }));
		// The click's result is read from the application's shadow, while BlankActivity.Call below
		// is read from the activity's.
		print("notification click started", shadowOf(lActivity.getApplication()).getNextStartedActivity());

		lRequest.setBytesSoFar(1000);
		lRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		printState(lDownloader, "STATUS_SUCCESSFUL");
		broadcast(lActivity, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lID));
		ShadowNotificationManager lNotifications = shadowOf((NotificationManager) lActivity.getSystemService(Context.NOTIFICATION_SERVICE));
		// The completion notification is posted under tag FFDownloader and id 0.
		Notification lNotification = lNotifications.getNotification("FFDownloader", 0);
		print("on-complete notification", shadowOf(lNotification).getContentTitle() + ": " + shadowOf(lNotification).getContentText());
		FFDownloader.ClearNotifications(lActivity);
		print("notifications after ClearNotifications", lNotifications.size());
		lDownloader.CancelDownload();
		print("GetDownloadID after CancelDownload", lDownloader.GetDownloadID());

		FFChartboost.init("host-app-id", "host-app-signature", true);
		FFChartboost.cacheInterstitial("Default");
		print("FFChartboost.hasCachedInterstitial", FFChartboost.hasCachedInterstitial("Default"));
		FFChartboost.showInterstitial("Default");
		print("FFChartboost.hasCachedInterstitial after showInterstitial", FFChartboost.hasCachedInterstitial("Default"));

		BlankActivity.Call(lActivity);
		print("BlankActivity.Call started", shadowOf(lActivity).getNextStartedActivity());
	}

	/**
	 * Registers the component with a MAIN/LAUNCHER filter so intent resolution can find it.
	 */
	private static void install(ShadowPackageManager lPackages, ComponentName lActivity) throws Exception {
		lPackages.addActivityIfNotPresent(lActivity);
		IntentFilter lFilter = new IntentFilter(Intent.ACTION_MAIN);
		lFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		lPackages.addIntentFilterForActivity(lActivity, lFilter);
	}

	private static void broadcast(Activity lActivity, Intent lIntent) {
		lActivity.sendBroadcast(lIntent);
		// Runs the receivers queued on the main looper now, so the next line sees their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits for the downloader's timer to poll the given status, then prints what it holds.
	private static void printState(FFDownloader lDownloader, String lStatus) throws InterruptedException {
		// Up to 500 waits of 10 ms, about five seconds; if the status never arrives the values are
		// printed anyway.
		for (int i = 0; i < 500 && !lStatus.equals(lDownloader.DownloadStatus()); i++) Thread.sleep(10);
		print("GetDownloadID", lDownloader.GetDownloadID());
		print("GetProgress", lDownloader.GetProgress());
		print("DownloadStatus", lDownloader.DownloadStatus());
		print("ErrorCode", lDownloader.ErrorCode());
	}

	private static void print(String lCall, Object lResult) {
		System.out.println(lCall + " -> " + lResult);
	}
}
