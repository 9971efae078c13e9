/*
 * Joins a four-field record with an empty second field and splits it back, expecting the same list
 * for each delimiter.
 */
package com.dalmelia.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ArrayListUtilsTest {

	@Test
	public void recordWithAnEmptyFieldSplitsBackToTheSameFields() {
		ArrayList<String> lRecord = new ArrayList<String>(Arrays.asList("com.host", "", "Host", "Download complete"));
		// "|" is a regex metacharacter: it must still split only at itself.
		for (String lDelimiter : new String[] { ",", "|" }) {
			assertEquals(lRecord, ArrayListUtils.StringToArrayList(ArrayListUtils.ArrayListToString(lRecord, lDelimiter), lDelimiter));
		}
	}
}
