/*
 * Checks the downloader against Robolectric's shadow DownloadManager, NotificationManager and
 * PackageManager. Each test starts a download through the download helper and reads or drives the
 * matching shadow request by id. Completion and click broadcasts go through broadcast, which idles
 * the main looper so receivers run before the asserts. The poll timer runs on its own thread, so a
 * status set on the shadow request is only seen after awaitStatus waits for it. setUp resets the
 * static TIMER_INTERVAL before each test because that value is shared by every test.
 */
package com.dalmelia.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FFDownloaderTest {

	private static final String URL = "http://localhost/file.bin";
	private static final String PATH = "/sdcard/file.bin";
	/**
	 * Class name of the launcher that registerLauncher installs in the app's own package and that
	 * a notification click must start.
	 */
	private static final String LAUNCHER = "com.dalmelia.host.LauncherActivity";

	private Activity m_Activity;
	private DownloadManager m_Manager;

	@Before
	public void setUp() {
		// Shortened so the timer polls often; the timer test waits 20 intervals, which is 200 ms
		// at this value.
		FFDownloader.TIMER_INTERVAL = 10;
		m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
		m_Manager = (DownloadManager) m_Activity.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Builds a new downloader per call and fails the test unless Download accepts the request; the
	 * URL and path are the fixed constants.
	 */
	private FFDownloader download(String lTitle, String lDescription, boolean lOnComplete, String lIcon, long lPrevID) {
		FFDownloader lDownloader = new FFDownloader(m_Activity);
		assertTrue(lDownloader.Download(URL, PATH, lTitle, lDescription, lOnComplete, lIcon, lPrevID));
		return lDownloader;
	}

	/**
	 * Looks up the shadow request under the downloader's current id.
	 */
	private ShadowDownloadManager.ShadowRequest request(FFDownloader lDownloader) {
		return shadowOf(shadowOf(m_Manager).getRequest(lDownloader.GetDownloadID()));
	}

	private void registerLauncher(ComponentName lLauncher) throws Exception {
		ShadowPackageManager lPackages = shadowOf(m_Activity.getPackageManager());
		lPackages.addActivityIfNotPresent(lLauncher);
		IntentFilter lFilter = new IntentFilter(Intent.ACTION_MAIN);
		lFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		lPackages.addIntentFilterForActivity(lLauncher, lFilter);
	}

	private void registerLauncher() throws Exception {
		registerLauncher(new ComponentName(m_Activity.getPackageName(), LAUNCHER));
	}

	private void broadcast(Intent lIntent) {
		m_Activity.sendBroadcast(lIntent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void complete(long lID) {
		broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lID));
	}

	private void click(long lID) {
		broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] { lID }));
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, then asserts so a status that never
	 * arrives fails showing both values.
	 */
	private static void awaitStatus(FFDownloader lDownloader, String lStatus) throws InterruptedException {
		for (int i = 0; i < 500 && !lStatus.equals(lDownloader.DownloadStatus()); i++) Thread.sleep(10);
		assertEquals(lStatus, lDownloader.DownloadStatus());
	}

	@Test
	public void downloadRequestsTheFileAndRefusesASecondUntilCancelled() {
		FFDownloader lDownloader = download("Title", "Description", false, "", -1);
		ShadowDownloadManager.ShadowRequest lRequest = request(lDownloader);
		assertEquals(Uri.parse(URL), lRequest.getUri());
		assertEquals(Uri.fromFile(new File(PATH)), lRequest.getDestination());
		assertEquals("Title", lRequest.getTitle().toString());
		assertEquals("Description", lRequest.getDescription().toString());
		// The download stays out of the system Downloads list, while its notification is shown.
		assertFalse(lRequest.getVisibleInDownloadsUi());
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, lRequest.getNotificationVisibility());

		// A downloader holding an active id refuses a second Download. After CancelDownload the id
		// is -1, the request is gone from the manager, and a new Download is accepted.
		assertFalse(lDownloader.Download(URL, PATH, "Title", "Description", false, "", -1));
		lDownloader.CancelDownload();
		assertEquals(-1, lDownloader.GetDownloadID());
		assertEquals(0, shadowOf(m_Manager).getRequestCount());
		assertTrue(lDownloader.Download(URL, PATH, "Title", "Description", false, "", -1));
	}

	@Test
	public void emptyTitleAndDescriptionShowDefaultsUnlessSilentDownloadsAreGranted() {
		ShadowDownloadManager.ShadowRequest lShown = request(download("", "", false, "", -1));
		assertEquals(m_Activity.getString(R.string.app_name), lShown.getTitle().toString());
		assertEquals(m_Activity.getString(R.string.download_description), lShown.getDescription().toString());
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, lShown.getNotificationVisibility());

		// With this permission granted the request hides its notification, even with empty title
		// and description.
		shadowOf(m_Activity.getApplication()).grantPermissions("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION");
		assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request(download("", "", false, "", -1)).getNotificationVisibility());
	}

	@Test
	public void resumeReusesAHeldIdAndEnqueuesAnewForAnUnknownOne() {
		long lID = download("Title", "", false, "", -1).GetDownloadID();
		// Passing the id already held resumes it: the same id comes back and no second request is
		// enqueued.
		assertEquals(lID, download("Title", "", false, "", lID).GetDownloadID());
		assertEquals(1, shadowOf(m_Manager).getRequestCount());

		// An id the manager does not know, here lID + 100, is not reused; a new request is
		// enqueued, making two.
		assertNotEquals(lID + 100, download("Title", "", false, "", lID + 100).GetDownloadID());
		assertEquals(2, shadowOf(m_Manager).getRequestCount());
	}

	@Test
	public void progressAndStatusFollowTheDownload() throws Exception {
		FFDownloader lDownloader = download("Title", "", false, "", -1);
		ShadowDownloadManager.ShadowRequest lRequest = request(lDownloader);
		lRequest.setTotalSize(1000);
		lRequest.setBytesSoFar(250);
		lRequest.setStatus(DownloadManager.STATUS_RUNNING);
		awaitStatus(lDownloader, "STATUS_RUNNING");
		// 250 of 1000 bytes gives exactly 0.25, so the delta is 0.
		assertEquals(0.25f, lDownloader.GetProgress(), 0f);

		lRequest.setBytesSoFar(1000);
		lRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		awaitStatus(lDownloader, "STATUS_SUCCESSFUL");
		assertEquals(1f, lDownloader.GetProgress(), 0f);
	}

	@Test
	public void timerKeepsPollingADownloadRemovedElsewhereAndStopsOnCancel() throws Exception {
		// Threads alive before and after Download are compared to find the single timer thread it
		// starts.
		Set<Thread> lBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		FFDownloader lDownloader = download("Title", "", false, "", -1);
		Set<Thread> lTimers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		lTimers.removeAll(lBefore);
		assertEquals(1, lTimers.size());
		Thread lTimer = lTimers.iterator().next();

		// Removing the request outside the downloader must not stop the timer; only CancelDownload
		// does, within the 1000 ms join.
		m_Manager.remove(lDownloader.GetDownloadID());
		Thread.sleep(20 * FFDownloader.TIMER_INTERVAL);
		assertTrue(lTimer.isAlive());

		lDownloader.CancelDownload();
		lTimer.join(1000);
		assertFalse(lTimer.isAlive());
	}

	@Test
	public void downloadManagerIsAvailableOnlyWhenTheDownloadListResolves() throws Exception {
		assertFalse(FFDownloader.IsDownloadManagerAvailable(m_Activity));
		registerLauncher(new ComponentName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList"));
		assertTrue(FFDownloader.IsDownloadManagerAvailable(m_Activity));
	}

	@Test
	public void completionPostsOneNotificationForAStoredIdWithTheAppIconForAMissingOne() throws Exception {
		registerLauncher();
		ShadowNotificationManager lNotifications = shadowOf((NotificationManager) m_Activity.getSystemService(Context.NOTIFICATION_SERVICE));
		// A missing icon name and an empty one must both fall back to the application's icon.
		for (String lIcon : new String[] { "no_such_icon", "" }) {
			long lID = download("Title", "", true, lIcon, -1).GetDownloadID();
			// A completion for an id the downloader did not store posts nothing.
			complete(lID + 100);
			assertEquals(0, lNotifications.size());

			complete(lID);
			assertEquals(1, lNotifications.size());
			Notification lNotification = lNotifications.getNotification("FFDownloader", 0);
			assertEquals(m_Activity.getString(R.string.app_name), shadowOf(lNotification).getContentTitle().toString());
			assertEquals(m_Activity.getString(R.string.download_complete), shadowOf(lNotification).getContentText().toString());
			assertEquals(m_Activity.getApplicationInfo().icon, lNotification.getSmallIcon().getResId());

			FFDownloader.ClearNotifications(m_Activity);
			assertEquals(0, lNotifications.size());
			// Completing the same id again after clearing posts nothing, so each download is
			// notified once.
			complete(lID);
			assertEquals(0, lNotifications.size());
		}
	}

	@Test
	public void notificationClickBringsTheAppToTheFrontForAStoredId() throws Exception {
		registerLauncher();
		long lID = download("Title", "", true, "", -1).GetDownloadID();
		// A click on an unknown id starts no activity.
		click(lID + 100);
		assertNull(shadowOf(m_Activity.getApplication()).getNextStartedActivity());

		click(lID);
		Intent lStarted = shadowOf(m_Activity.getApplication()).getNextStartedActivity();
		assertEquals(LAUNCHER, lStarted.getComponent().getClassName());
		// The started intent must target the registered launcher and carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((lStarted.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
