/*
 * Options screen state. The constructor loads difficulty, per-difficulty level progress, control
 * scheme and sound flag from shared preferences into static fields, and each setter writes its
 * value back with a commit. init() decodes the background, title and four buttons, and must run
 * before render() or update(), which index mButtons; deInit() drops them again. Each update()
 * fades Button.interp in and reads D-pad and touch input. Clicking a button cycles its setting,
 * persists it and rebuilds that button's image. Setting mNextState starts a fade out, after which
 * StateManager switches to that state.
 */
package com.pelvobex;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

public class StateOptions implements State {
	
	/**
	 * Size of mButtons; render() and the touch loop in update() walk indices 0 to 3, so each index
	 * constant below needs a button built in init().
	 */
	final static int BUTTONS = 4;
	
	/* Index of the buttons (in button array) */
	final static int BUTTON_OPTIONS_BACK 		= 0;
	final static int BUTTON_OPTIONS_DIFFICULTY	= 1;
	final static int BUTTON_OPTIONS_CONTROL		= 2;
	final static int BUTTON_OPTIONS_SOUND		= 3;
	
	Bitmap	mBackground;
	Button	mButtons[];
	Button  mTitle;
	/**
	 * Index into mButtons of the focused button; nextButton() moves it around the cycle back,
	 * control, difficulty, sound.
	 */
	public int mSelectedButton;
	/**
	 * Null while this screen stays; once set, update() fades out and then hands this state to
	 * StateManager.
	 */
	private State mNextState;
	
	public static StateOptions singleton;

	/* Preference used */
	public static SharedPreferences pref;
	
	/**
	 * Difficulty is loaded first because the max index key is built from it.
	 */
	public void loadSettings() {
		loadDifficulty();
		loadControls();
		loadSounds();
	}
	
	public void loadDifficulty() {
		mDifficulty		= pref.getInt("difficulty", 0);

		loadMaxIndex();
	}
	
	/**
	 * Reads progress for the current difficulty from "max_index" plus the difficulty number, e.g.
	 * "max_index2" for hard, and defaults to 1 when nothing is stored.
	 */
	public void loadMaxIndex() {
		mMaxIndex		= pref.getInt("max_index" + mDifficulty, 1);
	}
	
	public void loadControls() {
		/* Drop the stored control preference. */
		Editor editor = pref.edit();
		editor.remove("control");
		editor.commit();

		mControl		= pref.getInt("control", 0);
	}
	
	/**
	 * Defaults to sound on and applies the flag to SoundManager at once, so SoundManager.singleton
	 * must exist before this state is constructed.
	 */
	public void loadSounds() {
		mSound			= pref.getBoolean("sounds", true);

		/* Enable / disable sound. */
		SoundManager.singleton.setSoundsOn(mSound);
	}


	/**
	 * Going through winLevel() from zero stores 1, the same value loadMaxIndex() returns when no
	 * key exists.
	 */
	public void resetLevel() {
		/* Reset max index. */
		mMaxIndex		= 0;

		/* To load defaults. */
		winLevel();
	}
	
	/**
	 * Raises progress by one, capped at 4 (3 becomes 4, 4 stays 4), commits it under the current
	 * difficulty's key and reads it back.
	 */
	public void winLevel() {
		mMaxIndex++;
		if (mMaxIndex > 4) {
			mMaxIndex = 4;
		}
		
	 	/* Associate selected level with difficulty. */
		Editor editor	= pref.edit();
		editor.putInt("max_index" + mDifficulty, mMaxIndex);
		editor.commit();

		/* Load again the right values. */
	 	loadMaxIndex();
	}
	public int getMaxIndex() {
		return mMaxIndex;
	}
	
	/* Control options */
	public static final int CONTROL_RIGHTY		= 0;
	public static final int CONTROL_LEFTY		= 1;
	public static final int CONTROL_TRACKBALL	= 2;
	public static final int CONTROL_CENTER		= 3;
	/**
	 * Static so the current scheme can be read without an instance; loadControls() and
	 * setControl() are what assign it here.
	 */
	public static int mControl;
	
	/* Sounds options */
	public static final boolean SOUND_ON		= true;
	public static final boolean SOUND_OFF		= false;
	public static boolean mSound;

	/* Difficulty options */
	public static final int DIFFICULTY_EASY			= 0;
	public static final int DIFFICULTY_MEDIUM		= 1;
	public static final int DIFFICULTY_HARD			= 2;
	public static final int DIFFICULTY_IMPOSSIBLE	= 3;
	/**
	 * mDifficulty and mMaxIndex are static and shared; mMaxIndex matches the difficulty in
	 * mDifficulty because both loadDifficulty() and setDifficulty() reload it.
	 */
	public static       int mDifficulty;
	public static       int mMaxIndex;
	
	public int getDifficulty() {
		return mDifficulty;
	}

	public void setDifficulty(int diff) {
		// Values above hard wrap to easy, so repeated clicks cycle 0, 1, 2, 0; the new
		// difficulty's stored progress is then loaded.
		mDifficulty		= diff > DIFFICULTY_HARD ? DIFFICULTY_EASY:diff;

		/* Set Pref and load again levels. */
		Editor editor	= pref.edit();
		editor.putInt("difficulty", mDifficulty);
		editor.commit();

		loadMaxIndex();
	}

	public static boolean getSound() {
		return mSound;
	}
	
	/**
	 * Applies the flag to SoundManager immediately and persists it under "sounds", the key
	 * loadSounds() reads.
	 */
	public static void setSound(boolean sound) {
		mSound			= sound;
		SoundManager.singleton.setSoundsOn(sound);

		/* Save pref. */
		Editor editor	= pref.edit();
		editor.putBoolean("sounds", sound);
		editor.commit();
	}

	public static int getControl() {
		return mControl;
	}

	/**
	 * Persists under "control", the key loadControls() reads.
	 */
	public static void setControl(int control) {
		mControl		= control;

		/* Save pref. */
		Editor editor = pref.edit();
		editor.putInt("control", getControl());
		editor.commit();
	}

	/**
	 * Needs ObjectManager.singleton.mRes; buttons are built from the current static settings so
	 * their images match the stored options.
	 */
	public void init() {
		Resources res	= ObjectManager.singleton.mRes;
		
		/* Load all images. */
		mBackground		= BitmapFactory.decodeResource(res, R.drawable.title);
		mButtons		= new Button[BUTTONS];
		
		/* Create title. */
		mTitle			= new Button(126, 10, 320, 10, false,
							BitmapFactory.decodeResource(res, R.drawable.label_options));

		/* Back button. */
		mButtons[BUTTON_OPTIONS_BACK] = new Button(0, 400, 0, 569, false,
						BitmapFactory.decodeResource(res, R.drawable.button_back));
		
		/* Sound, difficulty, control buttons. */
		loadSoundButton();
		loadControlButton();
		loadDifficultyButton();
		
		/* Default button. */
		mSelectedButton	= BUTTON_OPTIONS_DIFFICULTY;
		
		/* Focus select.*/
		Button.image_focus	= BitmapFactory.decodeResource(res, R.drawable.buttonfocus);
		// Starting interp at zero lets update() fade the buttons in, and clearing mNextState keeps
		// a pending switch from a previous visit from firing.
		Button.interp	= 0.0f;
		mNextState		= null;
	}
	
	/**
	 * After this, render() and update() can't run again until init() rebuilds mButtons.
	 */
	public void deInit() {
		mBackground		= null;
		Button.image_focus	= null;
		mNextState		= null;
		mButtons		= null;
		mTitle			= null;
	}

	/**
	 * Each load*Button method replaces one array slot with a new Button whose image matches the
	 * current setting.
	 */
	public void loadSoundButton() {
		Resources res	= ObjectManager.singleton.mRes;
		int image		= mSound ? R.drawable.button_sound_on:R.drawable.button_sound_off;

		mButtons[BUTTON_OPTIONS_SOUND] = new Button(0, 311, 0, 489, false,
							BitmapFactory.decodeResource(res, image));
	}
	
	public void loadControlButton() {
		Resources res	= ObjectManager.singleton.mRes;
		int image;

		if (mControl == CONTROL_LEFTY) {
			image		= R.drawable.button_control_lefty;
		} else if (mControl == CONTROL_RIGHTY) {
			image		= R.drawable.button_control_righty;
		} else if (mControl == CONTROL_TRACKBALL) {
			image		= R.drawable.button_control_trackball;
		} else {
			// Any value other than the three above, including CONTROL_CENTER, shows the center
			// image.
			image		= R.drawable.button_control_center;
		}
		
		mButtons[BUTTON_OPTIONS_CONTROL] = new Button(160, 400, 160, 569, false,
							BitmapFactory.decodeResource(res, image));
	}
	
	public void loadDifficultyButton() {
		Resources res	= ObjectManager.singleton.mRes;
		int image;

		if (mDifficulty == DIFFICULTY_EASY) {
			image		= R.drawable.button_difficulty_easy;
		} else if (mDifficulty == DIFFICULTY_MEDIUM) {
			image		= R.drawable.button_difficulty_normal;
		} else if (mDifficulty == DIFFICULTY_HARD) {
			image		= R.drawable.button_difficulty_hard;
		} else {
			// Any other value, including DIFFICULTY_IMPOSSIBLE, shows the easy image.
			image		= R.drawable.button_difficulty_easy;
		}
		
		mButtons[BUTTON_OPTIONS_DIFFICULTY] = new Button(160, 311, 160, 489, false,
									BitmapFactory.decodeResource(res, image));
	}

	/**
	 * Registers itself as the singleton and loads settings immediately, so Application.singleton
	 * must already supply preferences.
	 */
	public StateOptions() {
		singleton		= this;
		pref			= Application.singleton.getSharedPreferences();

		/* Load settings. */
		loadSettings();
	}
	/**
	 * Buttons are drawn unfocused first, then the selected one is drawn again with focus on top,
	 * and the title last.
	 */
	public void render(android.graphics.Canvas canvas) {
		canvas.drawBitmap(mBackground, 0.0f, 0.0f, null);

		/* Render all buttons. */
		for (int i = 0; i < BUTTONS; ++i) {
			mButtons[i].render(canvas, false);
		}

		/* Focus selected button. */
		mButtons[mSelectedButton].render(canvas, true);
		
		/* Title. */
		mTitle.render(canvas, false);
	}

	
	/**
	 * Fades in by 0.025 per update while no next state is set; once one is set it fades out by the
	 * same step and switches when interp is about zero, e.g. 40 updates from 1.0.
	 */
	public void update() {
		/* Update interpolation. */
		if (mNextState == null) {
			Button.setInterp(Button.interp + 0.025f);
		} else {
			Button.setInterp(Button.interp - 0.025f);

			/* Interpolation through menu is over if == 0.0f */
			if (Button.interp <= 0.001) {
				/* Menu is out. Time to change states :) */
				StateManager.singleton.changeState(mNextState);
			}
		}

		float mouseY	= InputManager.singleton.MouseY();
		float mouseX	= InputManager.singleton.MouseX();

		// Only one D-pad action is handled per update: up takes precedence over down, and down
		// over center.
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_UP)) {
			/* Select previous button. */
			selectNextButton(true);
		} else if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_DOWN)) {
			/* Select next button. */
			selectNextButton(false);
		} else if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_CENTER)) {
			/* Click on selected button. */
			Button.click();
			clickOnButton(mSelectedButton, true);
		}
		
		/* Mouse. */
		if (InputManager.singleton.isMouseHit()) {
			// Every button hit by the touch point is clicked, not just the first.
			for (int i = 0; i < BUTTONS; ++i) {
				if (mButtons[i].collides(mouseX, mouseY)) {
					/* The mouse collides with this button. Click! */
					Button.click();
					clickOnButton(i, true);
				}
			}
		}
		
		/* User hits the back button. */
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_BACK)) {
			// Back starts the fade out toward the menu, the same as the back button.
			Button.click();
			mNextState			= StateMenu.singleton;
		}
	}
	
	/**
	 * An unselected button becomes selected first; with next false that is all, while next true,
	 * as update() always passes, also runs the action.
	 */
	public void clickOnButton(int button_id, boolean next) {
		/* Select clicked button. */
		if (mSelectedButton != button_id) {
			selectButton(button_id);
			
			/* Not forcing a new action. */
			if (next == false) {
				return;
			}
		}
		
		switch (button_id) {
		case BUTTON_OPTIONS_BACK:
			mNextState			= StateMenu.singleton;
			break;
			
		case BUTTON_OPTIONS_DIFFICULTY:
			setDifficulty(getDifficulty() + 1);
			loadDifficultyButton();
			break;
			
		case BUTTON_OPTIONS_CONTROL:
			// Cycles righty 0, lefty 1, trackball 2, then back to 0.
			setControl((getControl() + 1) % 3);
			loadControlButton();
			break;
			
		case BUTTON_OPTIONS_SOUND:
			setSound(!getSound());

			/* Start playing background music? */
			if (mSound) {
				// Message 0 goes to the application's handler only when sound was just turned on.
				Application.singleton.mHandler.sendEmptyMessage(0);
			}
			
			loadSoundButton();
			break;
		}
	}

	private void selectNextButton(boolean up) {
		selectButton(nextButton(mSelectedButton, up));
	}
	
	/**
	 * Down steps back, control, difficulty, sound and back again; up walks the same cycle in
	 * reverse. Cases that set nothing keep the initial BUTTON_OPTIONS_BACK, e.g. up from control
	 * or down from sound.
	 */
	private int nextButton(int button_id, boolean up) {
		int next			= BUTTON_OPTIONS_BACK;

		switch (button_id) {
			case BUTTON_OPTIONS_BACK:
				next		= !up? BUTTON_OPTIONS_CONTROL:BUTTON_OPTIONS_SOUND;
			break;
			
			case BUTTON_OPTIONS_DIFFICULTY:
				next		= !up? BUTTON_OPTIONS_SOUND:BUTTON_OPTIONS_CONTROL;
			break;

			case BUTTON_OPTIONS_CONTROL:
				if (!up) {
					next	= BUTTON_OPTIONS_DIFFICULTY;
				}
			break;
			
			case BUTTON_OPTIONS_SOUND:
				if (up) {
					next	= BUTTON_OPTIONS_DIFFICULTY;
				}
			break;
		}
		return next;
	}
	
	public void selectButton(int button_id) {
		if (button_id == mSelectedButton) {
			return ;
		}

		/* Select the new button. */
		mSelectedButton	= button_id;
	}
}
