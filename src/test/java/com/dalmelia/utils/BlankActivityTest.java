/*
 * Checks both halves of BlankActivity: Call starts it from the given activity, and the activity
 * finishes itself while being created.
 */
package com.dalmelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

	@Test
	public void callStartsBlankActivityWhichFinishesOnCreate() {
		Activity lCaller = Robolectric.buildActivity(Activity.class).setup().get();
		BlankActivity.Call(lCaller);
		assertEquals(BlankActivity.class.getName(), shadowOf(lCaller).getNextStartedActivity().getComponent().getClassName());

		// Only create is run here, so the finish must happen inside onCreate.
		assertTrue(Robolectric.buildActivity(BlankActivity.class).create().get().isFinishing());
	}
}
