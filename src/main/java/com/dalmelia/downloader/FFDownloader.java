package com.dalmelia.downloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dalmelia.utils.ArrayListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance manages at most one download at a time; call CancelDownload, or use a new instance,
 * before starting another.
 */
public class FFDownloader {
	
//////////////////////////////////////////
//                                      //
// Simple Android downloader class.     //
// Features include:                    //
//			- Download restart support  //
//			- On Complete notification  //
//			- Progress monitoring       //
//			- Download to path          //
//			- Uses Android Downloader   //
//				Service                 //
//			- For API Level 9+          //
//                                      //
//////////////////////////////////////////

	private static String LOG_TAG = "FFDownloader";
	
	// How often to check for update in milliseconds
	public static int TIMER_INTERVAL = 1000;
	
	// Constant for enabling verbose logging, disabled by default
	public static boolean VERBOSE_LOGGING = false;
	
	private DownloadManager m_DownloadManager;
	// Contains the ID for the download
	private long m_DownloadID;
	// Activity of this instance;
	private Activity m_MainActivity;
	// On Complete Receiver
	private FFDownloadCompleteBroadcastReceiver m_OnCompleteReceiver;
	private FFDownloadNotificationBroadcastReceiver m_OnNotificationReceiver;
	// Download manager query;
	private DownloadManager.Query m_Query;
	private Cursor m_Cursor;
	// Timer for updating info
	private Timer m_Timer;
	// Values to be queried; written on the timer's thread and read on the caller's
	private volatile float m_TimerCachedProgress = 0.f;
	private volatile String m_TimerCachedStatus = "STATUS_UNKNOWN";
	private volatile int m_TimerCachedErrorCode;
	
	/**
	 * -1 marks "no download"; the DownloadManager is fetched lazily in Download.
	 */
	public FFDownloader(Activity lMainActivity) {
		m_MainActivity = lMainActivity;
		m_DownloadID = -1;
		
		m_DownloadManager = null;
	}
	
	/**
	 * @param lContext Context used to query the package manager
	 * @return Returns true if the API level is 9 or greater and the system download list activity can be resolved.
	 */
	public static boolean IsDownloadManagerAvailable(Context lContext) {
    	// Stays false below API 9, when the list activity does not resolve, or on any exception.
    	boolean bIntentAvailabilityCheck = false;
    	try {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    		final Intent lIntent = new Intent(Intent.ACTION_MAIN);
	    		lIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    		lIntent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
	    		List<ResolveInfo> list = lContext.getPackageManager().queryIntentActivities(lIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    		if (list.size() > 0) {
	    			bIntentAvailabilityCheck = true;
	    		}
	        }
    	} catch (Exception e) {
    	}
    	return bIntentAvailabilityCheck;
	}
	
	/**
	 * @param lUrl URL for download
	 * @param lDestinationPath Path of the file to download to
	 * @param lDownloadTitle Title for DownloadManager's in-progress message, shown in notification bar
	 * @param lDownloadDescription Description for DownloadManager's in-progress message, shown in notification bar
	 * @param lNotificationOnComplete If true, will fire an on-complete notification
	 * @param lPrevID Pass previous download ID to try and resume download, otherwise -1
	 * @param lIconResource Icon to use for the on-complete notification (requires lNotificationOnComplete to be active)
	 * If lIconResource is not found, uses application icon. If application icon is not found, uses default ic_launcher icon.
	 * @return Returns true if download was successful(ly requested)
	 */
	@SuppressLint("NewApi") // DownloadManager requires API level 9
	public synchronized boolean Download(String lUrl, String lDestinationPath, String lDownloadTitle, String lDownloadDescription, boolean lNotificationOnComplete, String lIconResource, long lPrevID) {
		Uri lUri = null;
		
		// Refuses a second request while an id is held; m_DownloadID is reset to -1 only by
		// CancelDownload.
		if (m_DownloadID != -1) {
			if (VERBOSE_LOGGING) Log.d(LOG_TAG, "Unable to process request, this object is already managing a download in progress. Wait until this download is complete, or create a new FFDownloader to process your new request.");
			return false;
		}
		
		// Check if DownloadManager is null, if it is, check if it is available, if it is not available return false
		if (m_DownloadManager == null) m_DownloadManager = (DownloadManager)m_MainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		if (m_DownloadManager == null) {
			return false;
		}
		
		// Returns lPrevID only when the system still has exactly one download with that id;
		// otherwise -1 and a new request is enqueued below.
		m_DownloadID = _ResumeDownloadIfAvailable(lPrevID);
		
		Log.d(LOG_TAG, "Download requested with in-progress title and description:\nTitle: " + lDownloadTitle + "\nDecription: " + lDownloadDescription);
		// With empty title and description, the in-progress notification is hidden only if
		// DOWNLOAD_WITHOUT_NOTIFICATION is granted; otherwise it is shown with filled-in defaults.
		boolean bNotificationInProgress = (!lDownloadTitle.isEmpty() || !lDownloadDescription.isEmpty());
		if (!bNotificationInProgress && !_HasSilentPermission()) bNotificationInProgress = true;
		// In-progress notification title and description
		if (bNotificationInProgress) {
			if (lDownloadTitle.isEmpty()) {
				lDownloadTitle = (String) m_MainActivity.getPackageManager().getApplicationLabel(m_MainActivity.getApplicationInfo());
			}
		}
		if (bNotificationInProgress) {
			if (lDownloadDescription.isEmpty()) {
				lDownloadDescription = m_MainActivity.getString(R.string.download_description);
			}
		}
		
		// A resumed id skips enqueueing, so the URL, path and notification settings of this call
		// do not apply to it.
		if (m_DownloadID == -1) {
			// Start the actual download request!
			lUri = Uri.parse(lUrl);
			DownloadManager.Request lRequest = new DownloadManager.Request(lUri);
			lRequest.setTitle(lDownloadTitle);
			lRequest.setDescription(lDownloadDescription);
			// Keeps the file out of the system Downloads list.
			lRequest.setVisibleInDownloadsUi(false);
			// Show in notification bar etc. if available
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				lRequest.setNotificationVisibility(bNotificationInProgress ? DownloadManager.Request.VISIBILITY_VISIBLE : DownloadManager.Request.VISIBILITY_HIDDEN);
			} else {
				lRequest.setShowRunningNotification(bNotificationInProgress);
			}
			// Setup download location
			File lTargetFile = new File(lDestinationPath);
			lRequest.setDestinationUri(Uri.fromFile(lTargetFile));
			// enqueue returns the id used for the query, the preferences key and the receivers.
			m_DownloadID = m_DownloadManager.enqueue(lRequest);
		}
		
		m_OnCompleteReceiver = new FFDownloadCompleteBroadcastReceiver();
		m_MainActivity.registerReceiver(m_OnCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		m_OnNotificationReceiver = new FFDownloadNotificationBroadcastReceiver();
		m_MainActivity.registerReceiver(m_OnNotificationReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		
        m_Query = new DownloadManager.Query();
        m_Query.setFilterById(m_DownloadID);
        
        if (lNotificationOnComplete) {
	        // Store the data the receivers need to build the on-complete notification
	        SharedPreferences lPrefs = m_MainActivity.getSharedPreferences("FFDownloader", Context.MODE_PRIVATE);
	        SharedPreferences.Editor lPrefsEdit = lPrefs.edit();
	        
	        // Package name, App icon, App title, Download Complete Message
	        ArrayList<String> lDataSet = new ArrayList<String>();
	        lDataSet.add(m_MainActivity.getPackageName());
	        lDataSet.add(lIconResource);
	        lDataSet.add((String) m_MainActivity.getPackageManager().getApplicationLabel(m_MainActivity.getApplicationInfo()));
	        lDataSet.add(m_MainActivity.getString(R.string.download_complete));
	        // Fields are joined with "," and split on "," by the receivers, so field order must
	        // match lData.get(0..3) there.
	        lPrefsEdit.putString("FFDownload_" + m_DownloadID, ArrayListUtils.ArrayListToString(lDataSet, ","));
			lPrefsEdit.apply();
        }
        
        // Setup timer for updating progress
        _SetupTimer();
		
        if (VERBOSE_LOGGING) {
	        Log.d(LOG_TAG, "Downloading file (" + m_DownloadID + "): " + Uri.parse(lDestinationPath).toString());
	    }
        
        return true;
	}
	
	private long _ResumeDownloadIfAvailable(long lPrevID) {
		long lResult = -1;
		
		// Attempt to check for previous download id and query to see if it is valid
		if (lPrevID != -1) {
			// A lookup of one id returns zero or one row; exactly one means the download still
			// exists.
			m_Cursor = m_DownloadManager.query(new DownloadManager.Query().setFilterById(lPrevID));
			m_Cursor.moveToFirst();
			if (m_Cursor.getCount() == 1) {
				lResult = lPrevID;
				Log.d(LOG_TAG, "MATCH FOUND, id for download = " + lResult);
			} else {
				Log.d(LOG_TAG, "No existing downloads to check.");
			}
			m_Cursor.close();
			m_Cursor = null;
		}
		
		return lResult;
	}
	
	private void _SetupTimer() {
		TimerTask lTask = new TimerTask() {
            @Override
            public void run() {
            	long bytesDownloaded, bytesTotal;
            	int status;
            	
            	// Holds the downloader's lock, so CancelDownload cannot clear the query mid-poll.
            	synchronized (FFDownloader.this) {
            		// Also skips a poll that was already due when CancelDownload reset the id.
            		if (m_DownloadID == -1 || m_DownloadManager == null) return;
            	
            		m_Cursor = m_DownloadManager.query(m_Query);
            		// No row when the download was removed outside this object; the cached values stay.
            		if (!m_Cursor.moveToFirst()) {
            			m_Cursor.close();
            			return;
            		}
            	
            		// A total of -1 means the size is not yet known.
            		bytesTotal = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            		bytesDownloaded = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            		status = m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            		m_TimerCachedErrorCode = m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            	
            		m_Cursor.close(); 
            	
            		// Example: 250 of 1000 bytes gives 0.25; an unknown total reports 0.
            		if (bytesTotal != -1) m_TimerCachedProgress = ((float)bytesDownloaded / (float)bytesTotal);
            		else m_TimerCachedProgress = 0.f;
            	
            		String statusText = "";
            		switch(status) {
		            	case DownloadManager.STATUS_PAUSED:
		            		statusText = "STATUS_PAUSED";
		            		break;
		            	case DownloadManager.STATUS_PENDING:
		            		statusText = "STATUS_PENDING";
		            		break;
		            	case DownloadManager.STATUS_RUNNING:
		            		statusText = "STATUS_RUNNING";
		            		break;
		            	case DownloadManager.STATUS_SUCCESSFUL:
		            		statusText = "STATUS_SUCCESSFUL";
		            		break;
		            	case DownloadManager.STATUS_FAILED:
		            		statusText = "STATUS_FAILED";
		            		break;
		            	default: 
		            		statusText = "STATUS_UNKNOWN";
		            		break;
            		
            		}
            		m_TimerCachedStatus = statusText;
            	
            		// Reference comparison holds only because statusText is always one of the literals
            		// assigned above. The timer stops on a final state, so the cached values are
            		// frozen from then on.
            		if (m_TimerCachedStatus == "STATUS_SUCCESSFUL" || m_TimerCachedStatus == "STATUS_FAILED") {
            			m_Timer.cancel();
            			m_Timer = null;
            		}
            	}
            }
        };
        
        m_Timer = new Timer();
        // First check runs immediately, then every TIMER_INTERVAL ms on the Timer's own thread, so
        // the cached fields are written off the calling thread.
        m_Timer.schedule(lTask, 0, TIMER_INTERVAL);
	}
	
	private boolean _HasSilentPermission() {
		// Also true when the calling process, not just this app, holds the permission.
		int res = m_MainActivity.checkCallingOrSelfPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION");
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	// Removes the download, stops the timer and releases the receivers, cursor and query
	public synchronized void CancelDownload() {
		// Does nothing when no download is held.
		if (m_DownloadID != -1) {
			DownloadManager lManager = (DownloadManager)m_MainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
			// Removing the download from the DownloadManager also stops it if it is running.
			lManager.remove(m_DownloadID);
			if (VERBOSE_LOGGING) Log.d(LOG_TAG, "Download Cancelled: " + m_DownloadID);
			
			if (m_OnCompleteReceiver != null) {
				m_MainActivity.unregisterReceiver(m_OnCompleteReceiver);
				m_OnCompleteReceiver = null;
			}
			if (m_OnNotificationReceiver != null) {
				m_MainActivity.unregisterReceiver(m_OnNotificationReceiver);
				m_OnNotificationReceiver = null;
			}
			
			if (m_Timer != null) {
				m_Timer.cancel();
				m_Timer = null;
			}
			if (m_Cursor != null) {
				m_Cursor.close();
				m_Cursor = null;
			}
			m_Query = null;
			m_DownloadID = -1;
		}
	}
	
	/**
	 * Returns a fraction from 0 to 1, not a percentage; it stays at the last value read by the
	 * timer.
	 */
	public float GetProgress() {
		return m_TimerCachedProgress; 
	}
	
	public String DownloadStatus() {
		return m_TimerCachedStatus;
	}
	
	/**
	 * Holds COLUMN_REASON from the last poll; it is meaningful only for failed or paused
	 * downloads.
	 */
	public int ErrorCode() {
		return m_TimerCachedErrorCode;
	}
	
	public long GetDownloadID() {
		return m_DownloadID;
	}
	
	public static void ClearNotifications(Activity lMainActivity) {
		if (VERBOSE_LOGGING) Log.d(LOG_TAG, "Clearing all notifications for " + LOG_TAG);
		NotificationManager lNotificationManager = (NotificationManager)lMainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		lNotificationManager.cancel(LOG_TAG, 0);
	}

}
