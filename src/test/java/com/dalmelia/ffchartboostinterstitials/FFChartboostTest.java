/*
 * Runs the plug-in's init, cache and show cycle against the Chartboost class, whose session and
 * cached set are static and kept across calls.
 */
package com.dalmelia.ffchartboostinterstitials;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFChartboostTest {

	@Test
	public void interstitialIsCachedOnlyAfterInitStartsTheSessionAndShowUsesItUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		// The test expects init with false to leave no session started, so this cache is dropped.
		FFChartboost.init("app", "sig", false);
		FFChartboost.cacheInterstitial("Default");
		assertFalse(FFChartboost.hasCachedInterstitial("Default"));

		FFChartboost.init("app", "sig", true);
		FFChartboost.cacheInterstitial("Default");
		assertTrue(FFChartboost.hasCachedInterstitial("Default"));

		// Showing removes the location from the cached set.
		FFChartboost.showInterstitial("Default");
		assertFalse(FFChartboost.hasCachedInterstitial("Default"));
	}
}
