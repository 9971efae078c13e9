// Stand-in for the Chartboost ads SDK, which the host app bundles; no ads are fetched or shown.
// It keeps the SDK's visible state: a location is cached only once a session was started, and
// showing an interstitial uses it up.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

	private static String s_AppId;
	private static Activity s_SessionActivity;
	private static final Set<String> s_Cached = new HashSet<String>();

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		s_AppId = appId;
	}

	// Impressions are never shown here, so how they are shown changes nothing.
	public static void setImpressionsUseActivities(boolean useActivities) {
	}

	// Starts the session for an app id given to startWithAppId.
	public static void onStart(Activity activity) {
		if (s_AppId != null) s_SessionActivity = activity;
	}

	public static void cacheInterstitial(String location) {
		if (s_SessionActivity != null) s_Cached.add(location);
	}

	public static boolean hasInterstitial(String location) {
		return s_Cached.contains(location);
	}

	public static void showInterstitial(String location) {
		s_Cached.remove(location);
	}
}
