/*
 * Static bridge that Unity code calls to drive Chartboost interstitial ads on the activity Unity
 * currently shows. init starts the SDK, and it is the only place here that does. cacheInterstitial
 * and the check and show calls take a location string. init and cacheInterstitial post their SDK
 * work to the UI thread. hasCachedInterstitial and showInterstitial call the SDK directly on the
 * caller's thread.
 */
package com.dalmelia.ffchartboostinterstitials;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.unity3d.player.UnityPlayer;

public class FFChartboost {

	public static void init(final String appId, final String signature, boolean init){		
		Log.d("FFCB", "Init: "+appId+" - "+signature);
		
		// With init false the call only logs, and the SDK is never started.
		if(!init) return;
		// Captured as final so the posted Runnable uses this same activity.
		final Activity activity = UnityPlayer.currentActivity;
	 	activity.runOnUiThread(new Runnable() {
	 		public void run() {
	 			Chartboost.startWithAppId(activity, appId, signature);
        		Chartboost.setImpressionsUseActivities(true);
        		Chartboost.onStart(activity);
			}
		});
	}
	
	public static void cacheInterstitial(final String location){
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
	 		public void run() {
				Log.d("FFCB", "CacheInterstitial");
				Chartboost.cacheInterstitial(location);
			}
		});
	}
	
	public static boolean hasCachedInterstitial(String location){
		Log.d("FFCB", "hasCachedInterstitial");
		return Chartboost.hasInterstitial(location);
	}
	
	public static void showInterstitial(String location){
		Log.d("FFCB", "showInterstitial");
		Chartboost.showInterstitial(location);
	}
}
