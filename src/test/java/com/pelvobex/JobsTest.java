/*
 * Drives the whole game through Play, a harness that launches the intro activity and then runs
 * scripts of semicolon-separated commands (start, wait, key, tap, down/move/up, ball, tilt, menu,
 * restart, away) against game time. Each run returns text lines that record the commands and what
 * followed. Each test launches, runs a script, and then checks the singletons the game keeps, such
 * as StateManager, StateGame, StateOptions, ObjectManager and Map. The helpers menu(), enterMap()
 * and until() chain the usual steps from title to menu to a running map. One Play serves a test
 * and its helpers, so whatever one run call leaves behind is where the next run call starts.
 */
package com.pelvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import com.admob.android.ads.AdView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/** One test a job of ../shared/JOBS.md, each driving the game from its start as Play does. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test starts with a fresh
	 * Play; job15 ends this one early and starts a second Play of its own.
	 */
	final Play p = new Play();

	@After
	public void end() {
		// Runs even after a failed assertion, so each test's game is ended before the next test
		// launches one.
		p.end();
	}

	/**
	 * Returns only the output of the commands, not the line that launch() itself returns.
	 */
	String play(String commands) throws Exception {
		p.launch();
		return p.run(commands);
	}

	State state() {
		// Reads the live current state, so the result reflects whatever the last run or step left
		// behind.
		return StateManager.singleton.mCurrentState;
	}

	/** Counts the pixels of the last posted frame inside a box that are mostly of the given colour. */
	int pixels(int color, int left, int top, int right, int bottom) {
		// A pixel counts when each of its red, green and blue channels is within 59 of the target
		// colour, e.g. for Color.RED (255,0,0) the pixel (200,40,10) counts but (190,0,0) does
		// not, since 65 is too far; the box is half-open, taking x from left to right-1 and y from
		// top to bottom-1.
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
		// launch() returns the lines logged while the intro came up, and the music check below
		// reads those lines.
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
		// The pattern requires the start button to show a percentage and be disabled while files
		// are still downloading.
		assertTrue(line, line.matches(".*button \"Downloading \\d+%\" disabled.*"));
		assertTrue(line, line.contains("toast Download complete"));
		assertTrue(line, line.contains("button \"Start Atomic Blaster\""));
		for (String name : new String[] {"music_001.wav", "music_002.wav", "music_003.wav", "music_004.wav"}) {
			File f = new File(p.storage, "com.pelvobex/" + name);
			// Each stored file must be exactly as long as the stub it was served from, so a file
			// written only in part fails here.
			assertEquals(name, new File("stubs/files/" + name).length(), f.length());
		}
		// A second launch finds the files and downloads nothing.
		Intro again = Robolectric.buildActivity(Intro.class).setup().get();
		// This second activity is built directly rather than through launch(); its button is
		// enabled at once because the files are already in storage.
		assertTrue(again.button_start.isEnabled());
		// A zero wait only flushes the output, which must not mention any download.
		assertFalse(p.run("wait 0").contains("Download"));
	}

	@Test
	public void job03_startOpensTheGameWithTheTitle() throws Exception {
		play("start; wait 400");
		// Checks the window flag bit, not the flags value as a whole, since other flags may be set
		// alongside it.
		assertTrue((p.game.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(p.view(), p.game.get().findViewById(R.id.Gamespiel));
		assertSame(StateIntro.singleton, state());
		// Nine is the number of states the manager holds once the game has started; adding or
		// removing a state changes this count.
		assertEquals("every state is registered", 9, StateManager.singleton.mStates.size());
		// The scroll position is taken before the key so the test can show that the title keeps
		// animating while the key has no effect.
		int before = StateIntro.singleton.xPos;
		p.run("key DPAD_CENTER; wait 200");
		assertSame("input is ignored for 500 ms", StateIntro.singleton, state());
		assertTrue("the text scrolls", StateIntro.singleton.xPos < before);
		while (ApplicationThread.T % 500 >= 250) p.step(10);
		// The loop above steps game time in 10 ms steps until it is in the first 250 ms of a 500
		// ms period, the phase in which the blinking prompt is expected to be drawn; in the 200×25
		// box, more than 50 red pixels must appear.
		assertTrue("PRESS ANY KEY", pixels(Color.RED, 60, 455, 260, 480) > 50);
		p.run("key DPAD_CENTER; wait 100");
		assertSame(StateMenu.singleton, state());
		// The first BACK leaves the menu for the title; the 700 ms wait lets the second BACK be
		// taken on the title, where it finishes the activity.
		p.run("key BACK; wait 700; key BACK");
		assertTrue(p.game.get().isFinishing());
	}

	/** From the title to the menu, faded in. */
	void menu() throws Exception {
		// The 600 ms wait gets the key past the title's input pause, and the 1000 ms wait lets the
		// menu finish fading in.
		play("start; wait 600; key DPAD_CENTER; wait 1000");
		assertSame(StateMenu.singleton, state());
	}

	@Test
	public void job04_menuByTapAndDpadWithFades() throws Exception {
		menu();
		// An interp of 1 means the fade-in of the buttons is complete.
		assertEquals(1f, Button.interp, 0);
		p.run("key DPAD_UP");
		// From START, one step up wraps around to the last button.
		assertEquals("wraps", StateMenu.BUTTON_QUIT, StateMenu.singleton.mSelectedButton);
		p.run("key DPAD_DOWN");
		assertEquals(StateMenu.BUTTON_START, StateMenu.singleton.mSelectedButton);
		// After only 100 ms the menu is still fading out, so the state has not yet changed; the
		// 1000 ms wait that follows completes the switch.
		p.run("tap 240 350; wait 100");
		assertSame("fading out", StateMenu.singleton, state());
		assertTrue(Button.interp < 1);
		p.run("wait 1000");
		assertSame(StateOptions.singleton, state());
		p.run("key BACK; wait 1000");
		assertSame(StateMenu.singleton, state());
		// Unlike the other moves, BACK from the menu reaches the title within 100 ms.
		p.run("key BACK; wait 100");
		assertSame(StateIntro.singleton, state());
	}

	@Test
	public void job05_optionsCycleAndAreStored() throws Exception {
		menu();
		// The taps that follow the 1000 ms fade all land on the options screen, which stays
		// current; the assertions below read their results from the stored preferences, from
		// StateOptions and from SoundManager.
		String lines = p.run("tap 240 350; wait 1000; tap 240 350; tap 240 440; tap 80 350; tap 80 350; tap 80 350; wait 100");
		assertSame(StateOptions.singleton, state());
		assertTrue(lines, lines.contains("dialog Sounds are affecting"));
		assertEquals(1, p.game.get().getSharedPreferences().getInt("difficulty", 0));
		assertEquals(1, StateOptions.getControl());
		assertFalse(p.game.get().getSharedPreferences().getBoolean("sounds", true));
		assertFalse(SoundManager.singleton.isSoundsOn());
		// After a restart, difficulty and sound come back from shared preferences, while the
		// control choice goes back to 0 because it is not among the stored values.
		p.run("restart; wait 100");
		assertEquals(1, StateOptions.singleton.getDifficulty());
		assertFalse(StateOptions.getSound());
		assertFalse(SoundManager.singleton.isSoundsOn());
		assertEquals("the control choice is dropped", 0, StateOptions.getControl());
	}

	@Test
	public void job06_tutorialReturnsToTheMenu() throws Exception {
		menu();
		// 80 440 is the menu's tutorial button; any key on the tutorial returns to the menu.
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
		// Index 0 is the back entry and maps count from 1, so a tap on the still-locked map 2
		// leaves 1 selected, and a step right from the last unlocked map wraps to 0.
		p.run("tap 224 160");
		assertEquals("map 2 is locked", 1, map.mCurrentIndex);
		p.run("key DPAD_RIGHT");
		assertEquals("wraps to back", 0, map.mCurrentIndex);
		p.run("key DPAD_LEFT");
		assertEquals(1, map.mCurrentIndex);
		// The tap at 220 30 changes difficulty, here from 0 to 1; winLevel then unlocks map 2 for
		// difficulty 1 only, and after two more taps bring difficulty back to 0, map 2 is still
		// locked there.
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
		// Slot 1 of the selection screen is map index 0 in StateGame; slot 2 is index 1, as job08
		// shows.
		assertEquals(0, StateGame.singleton.mMapIndex);
	}

	@Test
	public void job15_optionsMenuQuitAndAbout() throws Exception {
		// The lines are expected to show a VIEW intent followed by the activity finishing.
		String lines = play("start; wait 100; menu ABOUT");
		assertTrue(lines, lines.contains("intent android.intent.action.VIEW http://www.studio.example | finishing"));
		p.end();
		// A second Play is needed because the first activity has finished; the field p is still
		// ended by the @After method.
		Play again = new Play();
		again.launch();
		lines = again.run("start; wait 100; menu QUIT");
		again.end();
		// QUIT is checked at the very end of the output: it finishes the activity while the title
		// state is current.
		assertTrue(lines, lines.endsWith("menu QUIT | StateIntro | finishing\n"));
	}

	@Test
	public void job16_wrongResolution() throws Exception {
		// The screen size is set through static fields before launch, which leads the game into
		// its wrong-resolution state.
		Play.width = 480;
		Play.height = 320;
		play("start; wait 500");
		assertSame(StateWrongResolution.singleton, state());
		assertTrue(p.run("key BACK").contains("finishing"));
	}

	/**
	 * Slot 0 is empty so that SLOT[n] holds the tap point of map n on the selection screen.
	 */
	static final String[] SLOT = {"", "60 60", "224 160", "96 256", "256 352"};

	/** Unlocks the maps up to slot, then through map selection and preview into its game, the ship flown in. */
	String enterMap(int slot) throws Exception {
		menu();
		// Each winLevel unlocks one more map at the current difficulty, so slot n needs n-1 wins.
		for (int i = 1; i < slot; i++) StateOptions.singleton.winLevel();
		// 240 440 on the preview starts the map, and the 2500 ms wait covers loading and the
		// ship's flight in.
		String lines = p.run("tap 80 350; wait 1500; tap " + SLOT[slot] + "; wait 1500; tap 240 440; wait 2500");
		assertSame(StateGame.singleton, state());
		assertTrue("the ship has flown in", StateGame.singleton.started);
		return lines;
	}

	/** Lets game time pass until the state is reached, at most ms. */
	void until(State s, int ms) throws Exception {
		// Polls in 200 ms chunks, so it can run up to 200 ms past the moment the state is reached;
		// with ms 0 it waits not at all.
		for (int t = 0; t < ms && state() != s; t += 200) p.run("wait 200");
	}

	List<GameObject> objects() {
		// The player list comes first and then the enemy list, both copied into a new list;
		// ground, air and shot lists are not included.
		List<GameObject> all = new ArrayList<>(ObjectManager.singleton.mObjectsPlayer);
		all.addAll(ObjectManager.singleton.mObjectsEnemy);
		return all;
	}

	int count(String type) {
		int n = 0;
		// Calling equals on the given type keeps objects with a null mType from throwing.
		for (GameObject o : objects()) if (type.equals(o.mType)) n++;
		return n;
	}

	@Test
	public void job08_mapPreviewShowsTheChosenMapFromItsXml() throws Exception {
		menu();
		StateOptions.singleton.winLevel();
		p.run("tap 80 350; wait 1500; tap 224 160; wait 1500");
		assertSame(StateMapPreview.singleton, state());
		StateMapPreview preview = StateMapPreview.singleton;
		assertEquals(1, StateGame.singleton.mMapIndex);
		// The first START_TAG of map1's XML is its root, and the preview fields must equal its
		// name, desc0 to desc4 and thumbnail attributes.
		XmlResourceParser root = p.game.get().getResources().getXml(R.xml.map1);
		while (root.next() != XmlPullParser.START_TAG) ;
		assertEquals(root.getAttributeValue(null, "name"), preview.mMapName);
		for (int i = 0; i < 5; i++) assertEquals(root.getAttributeValue(null, "desc" + i), preview.mDescription[i]);
		assertTrue(preview.mPreview.sameAs(BitmapFactory.decodeResource(p.game.get().getResources(),
				root.getAttributeResourceValue(null, "thumbnail", 0))));
		p.run("key BACK; wait 1500");
		assertSame(StateMap.singleton, state());
		p.run("tap 224 160; wait 1500; tap 240 440");
		// The flag is checked right after the tap, before any wait, since the game replaces the
		// preview within the next 500 ms.
		assertTrue("the loading screen", preview.mDrawLoadingScreen);
		p.run("wait 500");
		assertSame(StateGame.singleton, state());
		assertEquals(1, Map.singleton.mIndex);
	}

	@Test
	public void job09_playTheLastMapThroughEveryAI() throws Exception {
		enterMap(4);
		StateGame g = StateGame.singleton;
		// A drag from x 240 to x 160 must leave the ship at 160, within half a pixel.
		p.run("down 240 300; wait 40; move 160 300; wait 40; up");
		assertEquals("the ship follows the drag", 160, g.mPlayerShip.x, 0.5);
		// Index 2 is read as roll and index 1 as pitch; DPAD_LEFT must raise roll and a trackball
		// move up must lower pitch.
		float roll = InputManager.singleton.getOrientation(2), pitch = InputManager.singleton.getOrientation(1);
		p.run("key DPAD_LEFT; ball 0 -1; wait 40");
		assertTrue(InputManager.singleton.getOrientation(2) > roll);
		assertTrue(InputManager.singleton.getOrientation(1) < pitch);
		Set<String> seen = new HashSet<>();
		// Plays up to 60 s of game time in 200 ms chunks and stops as soon as the state leaves the
		// game, collecting the AI class names and events seen along the way.
		for (int t = 0; t < 60000 && state() == g; t += 200) {
			p.run("wait 200");
			if (state() != g) break;
			for (GameObject o : objects()) {
				// A shot from team 0 that does damage on hit counts as an enemy shot.
				if (o.mTeam == 0 && o.mClass == GameObject.CLASS_SHOT && o.mCollisionHit > 0) seen.add("enemy shot");
				if (o.mType.startsWith("explosion")) seen.add("explosion");
				for (AI ai : o.mAI) {
					seen.add(ai.getClass().getSimpleName());
					if (ai instanceof AIMovingWaypoint && ((AIMovingWaypoint) ai).mType == AIMovingWaypoint.TYPE_FORCEFIELD_OVAL) seen.add("forcefield");
				}
			}
		}
		assertTrue(seen.toString(), seen.containsAll(List.of("AIMovingSimple", "AIMovingWaypoint", "AIMovingGuided",
				"AIShootingSimple", "AIBoss1", "forcefield", "enemy shot", "explosion")));
		// At 50 points a kill, as ObjectRulesTest shows, this needs at least five kills.
		assertTrue(g.mStatistic_Points >= 50 * 5);
		assertSame("the boss is down and the map won", StateFinish.singleton, state());
		assertTrue(StateFinish.singleton.mWin);
		while (ApplicationThread.T % 500 >= 250) p.step(10);
		// The same blink phase as on the title is used, here with more than 300 white pixels in
		// the message box.
		assertTrue("Congratulations!", pixels(Color.WHITE, 20, 55, 300, 145) > 300);
	}

	@Test
	public void job10_controlPanelAndItems() throws Exception {
		enterMap(1);
		StateGame g = StateGame.singleton;
		p.run("tap 80 440");
		// 80 440 on the control panel fires an extra shot that costs one shot action; key Y does
		// the same.
		assertEquals(StateGame.MAX_SHOOTS - 1, g.mShootActions);
		assertEquals(1, count("shot_player_extra"));
		p.run("key Y");
		assertEquals(StateGame.MAX_SHOOTS - 2, g.mShootActions);
		g.mShootActions = 0;
		int flying = count("shot_player_extra");
		p.run("tap 80 440");
		// The test compares with at most the earlier count, since shots already flying can leave
		// or hit something in the meantime.
		assertTrue("no shots left", count("shot_player_extra") <= flying);
		// 240 440 turns on the shield, and the ship's second sprite shows it.
		p.run("tap 240 440");
		assertTrue(g.mShieldIsActive);
		assertTrue(g.mPlayerShip.mSprite[1].mVisible);
		int shield = g.mShieldActions;
		p.run("wait 400; key C");
		// In 400 ms the shield must drain by at least 200, and key C turns it off.
		assertTrue("drains", g.mShieldActions <= shield - 200);
		assertFalse(g.mShieldIsActive);
		g.mLifes = StateGame.MAX_LIFES - 1;
		for (String item : new String[] {"item_life", "item_life", "item_shot"}) {
			// Each item is placed on the ship so that it is picked up within the next 100 ms: the
			// first life reaches MAX_LIFES, the second is capped, and the shot item takes shot
			// actions from 0 to 1.
			GameObject o = ObjectManager.singleton.loadObject(item);
			o.x = g.mPlayerShip.x;
			o.y = g.mPlayerShip.y;
			ObjectManager.singleton.addObject(o);
			p.run("wait 100");
		}
		assertEquals("capped by difficulty", StateGame.MAX_LIFES, g.mLifes);
		assertEquals(1, g.mShootActions);
	}

	@Test
	public void job11_loseWhenTheLivesAreGone() throws Exception {
		enterMap(1);
		StateGame.singleton.mLifes = 1;
		// With only one life left, a 1000-point hit ends the game.
		StateGame.singleton.mPlayerShip.hit(1000);
		p.run("wait 200");
		assertSame(StateFinish.singleton, state());
		assertFalse(StateFinish.singleton.mWin);
		p.run("key DPAD_CENTER; wait 100");
		assertSame("keys wait 500 ms", StateFinish.singleton, state());
		// The key 100 ms in is ignored; after 300 ms more the next key goes on from a lost map to
		// the preview.
		p.run("wait 300; key DPAD_CENTER; wait 100");
		assertSame(StateMapPreview.singleton, state());
	}

	@Test
	public void job12_winUnlocksTheNextMapForThisDifficulty() throws Exception {
		enterMap(1);
		// Plays map 1 for up to 60 s, until it is won.
		until(StateFinish.singleton, 60000);
		assertSame(StateFinish.singleton, state());
		assertTrue(StateFinish.singleton.mWin);
		// Winning at difficulty 0 raises max_index0 from 1 to 2, while max_index1 keeps its
		// default of 1.
		assertEquals(2, StateOptions.pref.getInt("max_index0", 1));
		assertEquals(1, StateOptions.pref.getInt("max_index1", 1));
		p.run("wait 500; key DPAD_CENTER; wait 1500");
		assertSame(StateMap.singleton, state());
		assertEquals(2, StateMap.singleton.mCurrentIndex);
	}

	@Test
	public void job13_musicAndSounds() throws Exception {
		String lines = enterMap(1);
		// The map music is the downloaded file under sdcard, not a raw resource.
		assertTrue(lines, lines.contains("music sdcard/com.pelvobex/music_001.wav"));
		// soundPool is a private field, so the test reads it by reflection and asks Robolectric's
		// shadow which resources were played.
		SoundPool pool = ReflectionHelpers.getField(SoundManager.singleton, "soundPool");
		p.run("wait 1000");
		assertTrue(org.robolectric.Shadows.shadowOf(pool).wasResourcePlayed(R.raw.fx_shot_001));
		p.run("key BACK; wait 1500");
		StateOptions.setSound(false);
		org.robolectric.Shadows.shadowOf(pool).clearPlayed();
		// With sound off, restarting the map from the preview must log no music and play no shot
		// sound.
		lines = p.run("tap 240 440; wait 3500");
		assertSame(StateGame.singleton, state());
		assertFalse(lines, lines.contains("music"));
		assertFalse(org.robolectric.Shadows.shadowOf(pool).wasResourcePlayed(R.raw.fx_shot_001));
	}

	@Test
	public void job14_pauseAndBack() throws Exception {
		enterMap(1);
		Map map = Map.singleton;
		p.run("key P");
		// P toggles pause, and while paused the map's scroll position must stay exactly the same.
		float y = map.mY;
		p.run("wait 500");
		assertEquals("paused", y, map.mY, 0);
		p.run("key P; wait 200");
		assertTrue(map.mY > y);
		// The panel callbacks are called directly, as the options panel would call them.
		p.game.get().onMenuOpened(Window.FEATURE_OPTIONS_PANEL, new RoboMenu());
		y = map.mY;
		p.run("wait 500");
		assertEquals("paused while the menu is open", y, map.mY, 0);
		p.game.get().onPanelClosed(Window.FEATURE_OPTIONS_PANEL, new RoboMenu());
		p.run("wait 200; key BACK; wait 200");
		assertSame(StateMapPreview.singleton, state());
		// Leaving the game and coming back, twice: each time a new game thread starts on the title.
		p.run("away; wait 600; key DPAD_CENTER; wait 1000; away; wait 600; key DPAD_CENTER; wait 1000");
		assertSame(StateMenu.singleton, state());
	}

	@Test
	public void job17_debugKeys() throws Exception {
		enterMap(1);
		StateGame g = StateGame.singleton;
		p.run("key W; key N; key H; key M; key I; wait 100");
		assertTrue(GameObject.RENDER_BB && GameObject.RENDER_NAMES && GameObject.RENDER_HP && Map.RENDER_DEBUG);
		assertEquals(1000, g.mPlayerShip.mInvincible);
		p.run("key W; key N; key H; key M; key I; wait 100");
		assertFalse(GameObject.RENDER_BB || GameObject.RENDER_NAMES || GameObject.RENDER_HP || Map.RENDER_DEBUG);
		p.run("key S");
		assertEquals("an extra shot that costs nothing", StateGame.MAX_SHOOTS, g.mShootActions);
		assertEquals(1, count("shot_player_extra"));
		float y = Map.singleton.mY;
		// SPACE must advance the map by at least 480.
		p.run("key SPACE");
		assertTrue("skips a tile", Map.singleton.mY >= y + 480);
		// Waits up to 10 s for a killable enemy, so that K has something to kill and score.
		for (int t = 0; t < 10000 && ObjectManager.singleton.countObjectsByTeamThatCanDie(0) == 0; t += 200) p.run("wait 200");
		long points = g.mStatistic_Points;
		p.run("key K; wait 100");
		assertEquals("kills them all", 0, ObjectManager.singleton.countObjectsByTeamThatCanDie(0));
		assertTrue(g.mStatistic_Points > points);
	}

	@Test
	public void job18_tiltIsSmoothedAndAPitchUnderMinus70HoldsTheGame() throws Exception {
		enterMap(1);
		// Tilt readings go through a median of three: a single -20 among the starting zeros gives
		// a median of 0, and three -20 readings give -20.
		p.run("tilt 0 -20 10");
		assertEquals("a single reading is a spike", 0, InputManager.singleton.getOrientation(1), 0);
		p.run("tilt 0 -20 10; tilt 0 -20 10");
		assertEquals(-20, InputManager.singleton.getOrientation(1), 0.01);
		p.run("tilt 0 -80 0");
		float y = Map.singleton.mY;
		p.run("wait 500");
		// Map.mY must not move while the pitch is under -70, and it moves again after the tilt
		// returns to 0.
		assertEquals("held", y, Map.singleton.mY, 0);
		p.run("tilt 0 0 0; wait 200");
		assertTrue(Map.singleton.mY > y);
	}
}
