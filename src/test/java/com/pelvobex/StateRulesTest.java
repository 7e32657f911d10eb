/*
 * Starts the game through Play, then drives StateOptions and StateMap directly and checks their
 * results against the preferences and each other.
 */
package com.pelvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the menu states: difficulty and unlocked maps in the preferences, map slot selection. */
@RunWith(RobolectricTestRunner.class)
public class StateRulesTest {
	/**
	 * Kept in a field so that the After method can end the launched game even when an assertion
	 * fails.
	 */
	Play p;

	@After
	public void end() {
		// p stays null if game() threw before returning.
		if (p != null) p.end();
	}

	/** Difficulty cycles 0,1,2,0 and is stored; each win unlocks one more map of that difficulty, at most 4. */
	@Test
	public void difficultyCyclesAndWinsUnlockPerDifficulty() throws Exception {
		p = ObjectRulesTest.game();
		StateOptions o = StateOptions.singleton;
		SharedPreferences pref = StateOptions.pref;
		// With the preferences cleared, loadSettings and init start from difficulty 0, which the
		// first pair "11" of the expected string shows.
		pref.edit().clear().commit();
		o.loadSettings();
		o.init();
		StringBuilder cycle = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			o.clickOnButton(StateOptions.BUTTON_OPTIONS_DIFFICULTY, true);
			// Each click appends the difficulty in memory, then the stored one, so four clicks
			// give the pairs 11, 22, 00, 11.
			cycle.append(o.getDifficulty()).append(pref.getInt("difficulty", -1));
		}
		assertEquals("11220011", cycle.toString());

		assertEquals("one map at first", 1, o.getMaxIndex());
		o.winLevel();
		assertEquals(2, o.getMaxIndex());
		assertEquals(2, pref.getInt("max_index1", -1));
		// Without the cap, the count would be 2 + 5 = 7.
		for (int i = 0; i < 5; i++) o.winLevel();
		assertEquals("capped", 4, o.getMaxIndex());
		o.setDifficulty(2);
		// The unlocked count is stored per difficulty, under "max_index" followed by the
		// difficulty.
		assertEquals("hard has its own", 1, o.getMaxIndex());
		o.winLevel();
		assertEquals(2, pref.getInt("max_index2", -1));
		o.setDifficulty(1);
		assertEquals(4, o.getMaxIndex());
		o.resetLevel();
		assertEquals(1, pref.getInt("max_index1", -1));
	}

	/** Map slots answer a tap only when unlocked; start and back; the chosen slot becomes the map index. */
	@Test
	public void mapSlotsAreGatedByUnlockedCount() throws Exception {
		p = ObjectRulesTest.game();
		StateOptions o = StateOptions.singleton;
		StateMap m = StateMap.singleton;
		// From here only map 1 is unlocked.
		o.resetLevel();
		m.mCurrentIndex = 1;
		assertFalse("slot 2 locked", m.setSelectionIndexFromMouse(200, 150));
		assertEquals(1, m.mCurrentIndex);
		// The start area keeps the index and answers true only while a map, not back (0), is
		// chosen.
		assertTrue("start with a map chosen", m.setSelectionIndexFromMouse(200, 450));
		assertEquals(1, m.mCurrentIndex);
		assertTrue("back", m.setSelectionIndexFromMouse(50, 450));
		assertEquals(0, m.mCurrentIndex);
		assertFalse("start with back chosen", m.setSelectionIndexFromMouse(200, 450));
		o.winLevel();
		assertTrue(m.setSelectionIndexFromMouse(200, 150));
		assertEquals(2, m.mCurrentIndex);
		assertFalse("slot 3 locked", m.setSelectionIndexFromMouse(60, 250));
		o.winLevel();
		o.winLevel();
		// Each row holds a tap's x and y, then the slot it should select.
		int[][] taps = {{60, 250, 3}, {250, 350, 4}, {60, 60, 1}};
		for (int[] t : taps) {
			assertTrue(m.setSelectionIndexFromMouse(t[0], t[1]));
			assertEquals(t[2], m.mCurrentIndex);
		}
		m.mCurrentIndex = 3;
		// Slot 3 becomes map index 2 (the slot minus one) and leads to the preview; slot 0 leads
		// back to the menu.
		m.startSelection();
		assertEquals(2, StateGame.singleton.mMapIndex);
		assertSame(StateMapPreview.singleton, m.mNextState);
		m.mCurrentIndex = 0;
		m.startSelection();
		assertSame(StateMenu.singleton, m.mNextState);
	}
}
