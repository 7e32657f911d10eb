/*
 * Map selection screen: it shows the world map for the number of unlocked maps and lets the player
 * pick a map by tapping a region or using the D-pad, where index 0 is the back button to
 * StateMenu. Choosing a map writes its index into StateGame and fades out to StateMapPreview.
 * Fades and the slide in from the menu both run on the shared Button interp value, which update
 * raises each frame while no next state is set and lowers once one is, switching state when it
 * nears zero. Other states set mLastState before switching here, and render reads it to pick the
 * entry animation. init must run before render or update, and refresh reloads the difficulty label
 * and the map art.
 */
package com.pelvobex;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

public class StateMap implements State {
	
	/**
	 * Set by the constructor so other states can reach this screen, e.g. to set mLastState before
	 * switching to it.
	 */
	public static StateMap 	singleton;
	
	public SharedPreferences	pref;

	/**
	 * Null while the screen is active; setting it starts the fade-out in update and names the
	 * state to switch to when the fade ends.
	 */
	public State 		mNextState;
	/**
	 * Written by the state that switches here, never by this class; render compares it with the
	 * menu, preview and finish singletons to choose the entry animation, and deInit does not clear
	 * it.
	 */
	public State		mLastState;
	
	Bitmap				mBackground;
	Bitmap				mBackgroundTile;
	Bitmap				mBackgroundMenu;
	Bitmap 				mMapSelection;
	Bitmap				mButtonStart;
	Bitmap				mButtonFocus;
	
	/**
	 * 0 is the back button and 1 to getMaxIndex() are maps; update wraps it back into that range
	 * after each D-pad step.
	 */
	public int			mCurrentIndex;
	
	Button				mTitle;
	
	public StateMap() {
		singleton = this;
	
		pref = Application.singleton.getSharedPreferences();
		mCurrentIndex = 1;
	}
	
	/**
	 * Only max index values 1 to 4 have art; any other value leaves mBackground as it was.
	 */
	public void loadMaxIndexGraphics() {
		switch (StateOptions.singleton.getMaxIndex()) 
		{
			case 1:  mBackground = BitmapFactory.decodeResource(ObjectManager.singleton.mRes, R.drawable.map_001);
					 break;
			case 2:  mBackground = BitmapFactory.decodeResource(ObjectManager.singleton.mRes, R.drawable.map_002);
					 break;
			case 3:  mBackground = BitmapFactory.decodeResource(ObjectManager.singleton.mRes, R.drawable.map_003);
					 break;
			case 4:  mBackground = BitmapFactory.decodeResource(ObjectManager.singleton.mRes, R.drawable.map_004);
					 break;
		}
		
	}
	
	/**
	 * Swaps the title label image to match the current difficulty, so mTitle must already exist.
	 */
	public void loadDifficultyGraphics() {
		switch (StateOptions.singleton.getDifficulty()) 
		{
			case StateOptions.DIFFICULTY_EASY: mTitle.image = BitmapFactory.decodeResource(ObjectManager.singleton.mRes, R.drawable.label_easy);
					break;
			case StateOptions.DIFFICULTY_MEDIUM: mTitle.image = BitmapFactory.decodeResource(ObjectManager.singleton.mRes, R.drawable.label_normal);
					break;
			case StateOptions.DIFFICULTY_HARD: mTitle.image = BitmapFactory.decodeResource(ObjectManager.singleton.mRes, R.drawable.label_hard);
					break;
			case StateOptions.DIFFICULTY_IMPOSSIBLE: mTitle.image = BitmapFactory.decodeResource(ObjectManager.singleton.mRes, R.drawable.label_easy);
					break;
		}
	}

	/**
	 * Also moves the selection to the highest unlocked map, read from StateOptions.mMaxIndex.
	 */
	public void refresh() {
		loadDifficultyGraphics();
		loadMaxIndexGraphics();
		mCurrentIndex = StateOptions.mMaxIndex;
	}
	
	public void init() {
		
		Button.setInterp(0f);
		Resources r = ObjectManager.singleton.mRes;
		// Created before refresh because loadDifficultyGraphics writes into mTitle.image.
		this.mTitle = new Button(126, 10, 320, 10, false, BitmapFactory.decodeResource(r, R.drawable.label_hard));
		
		refresh();
		mButtonFocus = BitmapFactory.decodeResource(r, R.drawable.buttonfocus);
		mMapSelection = BitmapFactory.decodeResource(r, R.drawable.map_selection);
		mButtonStart = BitmapFactory.decodeResource(r, R.drawable.button_start_2);
		mNextState = null;
		mBackgroundMenu = BitmapFactory.decodeResource(r, R.drawable.title);
		mBackgroundTile = BitmapFactory.decodeResource(r, R.drawable.map_tile);
		Button.interp = 0f;
	}
	/**
	 * Drops the bitmap references and resets the selection to the first map.
	 */
	public void deInit() {
		mBackground = null;
		mButtonFocus = null;
		mButtonStart = null;
		mMapSelection = null;
		mBackgroundMenu = null;
		mBackgroundTile = null;
		mTitle = null;
		mNextState = null;
		Button.interp = 0f;
		mCurrentIndex = 1;
	}
	
	public float getDrawY() {
		return 0f;
	}

	public void render(Canvas c) {
		// The selection frame is drawn shifted up and left by these amounts, so index 1 lands at
		// (0, 0), index 2 at (160, 96), index 3 at (32, 192) and index 4 at (192, 288).
		int wd = 64;
		int hd = 64;
		Paint p = new Paint();
		// The saved matrix is restored at the end, which undoes the translate in the slide branch.
		c.save(Canvas.MATRIX_SAVE_FLAG);
		if (((this.mLastState == StateMapPreview.singleton) || (this.mLastState == StateFinish.singleton)) && (this.mNextState == null)) {
			// returning from the preview or finish screen: fade in
			p.setAlpha((int) (Button.getInterp() * 255f));
		} else if (this.mNextState == StateMapPreview.singleton) {
			// Fading out toward the preview uses the same alpha formula as the fade-in, because
			// interp falls in that case.
			p.setAlpha((int) (Button.getInterp() * 255f));
		} else {
			// coming from or going to the menu: scroll the map in from below
			p.setAlpha(255);
			// The offset runs from -960 at interp 0, where the title image drawn at y 960 fills
			// the screen, to 0 at interp 1, where the map at y 0 does; the tile strip at y 480
			// fills the gap during the slide.
			c.translate(0, -480*2+480*2*Button.getInterp());
			c.drawBitmap(mBackgroundTile, 0, 480, p);
			c.drawBitmap(mBackgroundMenu, 0, 960, p);
		}
		
		// Coming from the menu, the map is drawn fully opaque because it moves instead of fading.
		if(this.mLastState != StateMenu.singleton) {
			c.drawBitmap(mBackground, 0, 0, p);
		} else {
			c.drawBitmap(mBackground, 0, 0, null);
		}
		// Index 0 highlights the back button at the lower left, and the other branches frame the
		// chosen map region.
		if (mCurrentIndex == 0) {
			c.drawBitmap(mButtonFocus, 0, 400, p);
		}
		else 
		if (mCurrentIndex == 1) {
			
			c.drawBitmap(mMapSelection, 64-wd, 64-hd, p);
		} else 
		if (mCurrentIndex == 2) {
			c.drawBitmap(mMapSelection, 224-wd, 160-hd, p);
		} else 
		if (mCurrentIndex == 3) {
			c.drawBitmap(mMapSelection, 96-wd, 256-hd, p);
		} else {
			c.drawBitmap(mMapSelection, 256-wd, 352-hd, p);
		}
		// The start button appears only while a map is chosen, and it gets the focus frame while
		// the screen fades out to the preview.
		if (mCurrentIndex > 0) {
			c.drawBitmap(mButtonStart, 160, 391, null);
			if (mNextState == StateMapPreview.singleton) {
				c.drawBitmap(mButtonFocus, 160, 400, null);
			}
		}
		mTitle.render(c, false);

		c.restore();
	}

	/**
	 * Maps a tap to a selection and returns true when the tap picked something; map regions beyond
	 * getMaxIndex() are ignored. A tap on the start button (x over 160, y over 400) keeps the
	 * current index and returns true, so update treats it as a confirm. Example: a tap at (200,
	 * 150) with max index 2 sets index 2.
	 */
	public boolean setSelectionIndexFromMouse(int x, int y) {
		boolean b = false;
		if (x < 160 && y > 400) {
			mCurrentIndex = 0;
			b = true;
		} else
		if (x < 126 && y < 146) {
			mCurrentIndex = 1;
			b = true;
		} else
		if (StateOptions.singleton.getMaxIndex() > 1 && x > 154 && y > 96 && y < 260) {
			mCurrentIndex = 2;
			b = true;
		} else
		if (StateOptions.singleton.getMaxIndex() > 2 && x < 154 && y > 200 && y < 330) {
			mCurrentIndex = 3;
			b = true;
		} else
		if (StateOptions.singleton.getMaxIndex() > 3 && x > 170 && y > 290 && y < 400) {
			mCurrentIndex = 4;
			b = true;
		} else if (mCurrentIndex > 0 && x > 160 && y > 400) {
			return true;
		}
		return b;
	}
	
	/**
	 * Map indices in StateGame are zero-based, so selection 3 becomes map 2; selection 0 leads
	 * back to the menu.
	 */
	public void startSelection() {
		if (mCurrentIndex > 0) {
			StateGame.singleton.mMapIndex = mCurrentIndex-1;
			mNextState = StateMapPreview.singleton;
		} else {
			mNextState = StateMenu.singleton;
		}		
	}
	
	public void update() {
		// Each step moves interp by 0.0125, so a full fade takes 80 updates.
		if (mNextState == null) {
			Button.setInterp(Button.interp + 0.0125f);
		}
		else {
			Button.setInterp(Button.interp - 0.0125f);
			if (Button.interp <= 0.001) {
				StateManager.singleton.changeState(mNextState);
			}
		}
		if (InputManager.singleton.isMouseHit()) {
			// Tapping the title steps the difficulty and reloads the label and map art through
			// refresh, which also moves the selection to the highest unlocked map.
			if (mTitle.collides(InputManager.singleton.MouseX(), InputManager.singleton.MouseY())) {
				Button.click();
				StateOptions.singleton.setDifficulty(StateOptions.singleton.getDifficulty()+1);
				refresh();
			} else {
				int old_selection = mCurrentIndex;
				
				boolean start = setSelectionIndexFromMouse((int)InputManager.singleton.MouseX(), (int)InputManager.singleton.MouseY());
				// A map starts only on a second tap of the already selected region or on the start
				// button; the first tap just moves the selection, while the back region acts at
				// once.
				if (start == true && (old_selection == mCurrentIndex || mCurrentIndex == 0)) {
					Button.click();
					startSelection();
				}
			}
		} 
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_RIGHT) || 
			InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_DOWN))
		{
			Button.click();
			mCurrentIndex++;
		}
		else
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_LEFT) ||
			InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_UP))
		{
			Button.click();
			mCurrentIndex--;		
		}
		// Wraps around: stepping back from 0 goes to the last unlocked map, and stepping forward
		// past it goes to 0.
		if (mCurrentIndex < 0) 
			mCurrentIndex = StateOptions.singleton.getMaxIndex();
		
		if (mCurrentIndex > StateOptions.singleton.getMaxIndex())
			mCurrentIndex = 0;
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_CENTER)) {
			startSelection();
		} 
		// Back sets the menu as the next state without touching the menu's fields, and the
		// fade-out in update then makes the switch.
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_BACK)) {
			mNextState = StateMenu.singleton;
			Button.click();
		}
			
	}

}
