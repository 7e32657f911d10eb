package com.pelvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import com.admob.android.ads.AdView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One test a job of ../shared/JOBS.md, each driving the game from its start as Play does. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	final Play p = new Play();

	@After
	public void end() {
		p.end();
	}

	String play(String commands) throws Exception {
		p.launch();
		return p.run(commands);
	}

	State state() {
		return StateManager.singleton.mCurrentState;
	}

	/** Counts the pixels of the last posted frame inside a box that are mostly of the given colour. */
	int pixels(int color, int left, int top, int right, int bottom) {
		Bitmap b = p.screenshot();
		int n = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++) {
				int c = b.getPixel(x, y);
				if (Math.abs(Color.red(c) - Color.red(color)) < 60 && Math.abs(Color.green(c) - Color.green(color)) < 60
						&& Math.abs(Color.blue(c) - Color.blue(color)) < 60) n++;
			}
		return n;
	}

	@Test
	public void job01_introShowsImageButtonAndBannerAndPlaysMusic() throws Exception {
		String line = p.launch();
		Intro intro = p.intro.get();
		assertTrue(((ImageView) intro.findViewById(R.id.ImageViewIntro)).getDrawable() != null);
		assertTrue(intro.findViewById(R.id.startbutton).isShown());
		assertTrue(intro.findViewById(R.id.ad) instanceof AdView);
		assertTrue(intro.findViewById(R.id.ad).isShown());
		assertTrue(line, line.contains("music raw/feuerware"));
	}

	@Test
	public void job02_downloadFetchesMissingFilesOnce() throws Exception {
		String line = p.launch();
		assertTrue(line, line.matches(".*button \"Downloading \\d+%\" disabled.*"));
		assertTrue(line, line.contains("toast Download complete"));
		assertTrue(line, line.contains("button \"Start Atomic Blaster\""));
		for (String name : new String[] {"music_001.wav", "music_002.wav", "music_003.wav", "music_004.wav"}) {
			File f = new File(p.storage, "com.pelvobex/" + name);
			assertEquals(name, new File("stubs/files/" + name).length(), f.length());
		}
		// A second launch finds the files and downloads nothing.
		Intro again = Robolectric.buildActivity(Intro.class).setup().get();
		assertTrue(again.button_start.isEnabled());
		assertFalse(p.run("wait 0").contains("Download"));
	}

	@Test
	public void job03_startOpensTheGameWithTheTitle() throws Exception {
		play("start; wait 400");
		assertTrue((p.game.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(p.view(), p.game.get().findViewById(R.id.Gamespiel));
		assertSame(StateIntro.singleton, state());
		assertEquals("every state is registered", 9, StateManager.singleton.mStates.size());
		int before = StateIntro.singleton.xPos;
		p.run("key DPAD_CENTER; wait 200");
		assertSame("input is ignored for 500 ms", StateIntro.singleton, state());
		assertTrue("the text scrolls", StateIntro.singleton.xPos < before);
		while (ApplicationThread.T % 500 >= 250) p.step(10);
		assertTrue("PRESS ANY KEY", pixels(Color.RED, 60, 455, 260, 480) > 50);
		p.run("key DPAD_CENTER; wait 100");
		assertSame(StateMenu.singleton, state());
		p.run("key BACK; wait 700; key BACK");
		assertTrue(p.game.get().isFinishing());
	}

	/** From the title to the menu, faded in. */
	void menu() throws Exception {
		play("start; wait 600; key DPAD_CENTER; wait 1000");
		assertSame(StateMenu.singleton, state());
	}

	@Test
	public void job04_menuByTapAndDpadWithFades() throws Exception {
		menu();
		assertEquals(1f, Button.interp, 0);
		p.run("key DPAD_UP");
		assertEquals("wraps", StateMenu.BUTTON_QUIT, StateMenu.singleton.mSelectedButton);
		p.run("key DPAD_DOWN");
		assertEquals(StateMenu.BUTTON_START, StateMenu.singleton.mSelectedButton);
		p.run("tap 240 350; wait 100");
		assertSame("fading out", StateMenu.singleton, state());
		assertTrue(Button.interp < 1);
		p.run("wait 1000");
		assertSame(StateOptions.singleton, state());
		p.run("key BACK; wait 1000");
		assertSame(StateMenu.singleton, state());
		p.run("key BACK; wait 100");
		assertSame(StateIntro.singleton, state());
	}

	@Test
	public void job05_optionsCycleAndAreStored() throws Exception {
		menu();
		String lines = p.run("tap 240 350; wait 1000; tap 240 350; tap 240 440; tap 80 350; tap 80 350; tap 80 350; wait 100");
		assertSame(StateOptions.singleton, state());
		assertTrue(lines, lines.contains("dialog Sounds are affecting"));
		assertEquals(1, p.game.get().getSharedPreferences().getInt("difficulty", 0));
		assertEquals(1, StateOptions.getControl());
		assertFalse(p.game.get().getSharedPreferences().getBoolean("sounds", true));
		assertFalse(SoundManager.singleton.isSoundsOn());
		p.run("restart; wait 100");
		assertEquals(1, StateOptions.singleton.getDifficulty());
		assertFalse(StateOptions.getSound());
		assertFalse(SoundManager.singleton.isSoundsOn());
		assertEquals("the control choice is dropped", 0, StateOptions.getControl());
	}

	@Test
	public void job06_tutorialReturnsToTheMenu() throws Exception {
		menu();
		p.run("tap 80 440; wait 1000");
		assertSame(StateTutorial.singleton, state());
		assertTrue(StateTutorial.singleton.mBackground != null);
		p.run("key DPAD_CENTER; wait 300");
		assertSame(StateMenu.singleton, state());
	}

	@Test
	public void job07_mapSelectionOnlyOffersUnlockedMaps() throws Exception {
		menu();
		p.run("tap 80 350; wait 1500");
		assertSame(StateMap.singleton, state());
		StateMap map = StateMap.singleton;
		p.run("tap 224 160");
		assertEquals("map 2 is locked", 1, map.mCurrentIndex);
		p.run("key DPAD_RIGHT");
		assertEquals("wraps to back", 0, map.mCurrentIndex);
		p.run("key DPAD_LEFT");
		assertEquals(1, map.mCurrentIndex);
		p.run("tap 220 30");
		assertEquals(1, StateOptions.singleton.getDifficulty());
		StateOptions.singleton.winLevel();
		p.run("tap 220 30; tap 220 30");
		assertEquals(0, StateOptions.singleton.getDifficulty());
		p.run("tap 224 160");
		assertEquals("unlocked for normal only", 1, map.mCurrentIndex);
		p.run("key BACK; wait 1500");
		assertSame(StateMenu.singleton, state());
		p.run("tap 80 350; wait 1500; tap 60 60; wait 1500");
		assertSame(StateMapPreview.singleton, state());
		assertEquals(0, StateGame.singleton.mMapIndex);
	}

	@Test
	public void job15_optionsMenuQuitAndAbout() throws Exception {
		String lines = play("start; wait 100; menu ABOUT");
		assertTrue(lines, lines.contains("intent android.intent.action.VIEW http://www.studio.example | finishing"));
		p.end();
		Play again = new Play();
		again.launch();
		lines = again.run("start; wait 100; menu QUIT");
		again.end();
		assertTrue(lines, lines.endsWith("menu QUIT | StateIntro | finishing\n"));
	}

	@Test
	public void job16_wrongResolution() throws Exception {
		Play.width = 480;
		Play.height = 320;
		play("start; wait 500");
		assertSame(StateWrongResolution.singleton, state());
		assertTrue(p.run("key BACK").contains("finishing"));
	}
}
