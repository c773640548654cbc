/*
 * Checks the text helpers of Utils under Robolectric: search normalization and its
 * special-character test, sorting by first letter or digit, and the one-character event caption.
 */
package com.misalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void normalizing() {
		// Search form: upper case, spaces and umlauts kept, stable when applied twice.
		assertEquals("MÜLLER HANS", Utils.normalizeString("Müller hans"));
		assertEquals("MÜLLER HANS", Utils.normalizeString(Utils.normalizeString("Müller hans")));
		assertEquals("", Utils.normalizeString(null));
		// Only names SQLite's UPPER cannot fold get a synonym.
		assertTrue(Utils.containsSpecialChar("Müller"));
		assertFalse(Utils.containsSpecialChar("Mueller"));
	}

	@Test
	public void sortingFollowsTheFirstAlphanumeric() {
		assertEquals("a", Utils.getFirstAlphanumeric("\"alpha\""));
		// A string with no letter or digit gives the empty string, as null does.
		assertEquals("", Utils.getFirstAlphanumeric("..."));
		assertEquals("", Utils.getFirstAlphanumeric(null));

		final List<String> names = new ArrayList<String>(Arrays.asList("beta", "(Alpha)", null, "Gamma", "1st", "alpine"));
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return Utils.compareTextTo(lhs, rhs);
			}
		});
		// Expected order: null first, then the digit-led name, then names compared
		// case-insensitively past leading punctuation, so "(Alpha)" and "alpine" come before
		// "beta".
		assertEquals(Arrays.asList(null, "1st", "(Alpha)", "alpine", "beta", "Gamma"), names);
	}

	@Test
	public void eventCaption() {
		assertEquals("H", Utils.getEventCaption("hall 3"));
		// Letters come back upper case, umlauts included.
		assertEquals("Ä", Utils.getEventCaption("ärzteforum"));
		// Digits count as alphanumeric, so the parenthesis is skipped and "5" is the caption.
		assertEquals("5", Utils.getEventCaption("(5) Saal"));
		// With no letter or digit the caption falls back to "-", as it does for null.
		assertEquals("-", Utils.getEventCaption(" - "));
		assertEquals("-", Utils.getEventCaption(null));
	}
}
