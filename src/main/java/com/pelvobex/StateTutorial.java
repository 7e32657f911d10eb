/*
 * Tutorial screen state that shows one full-screen image, faded in and out through the shared
 * Button.interp value. init() loads the image and resets page and selection. update() raises or
 * lowers the fade and hands control to StateManager once it has faded out, and render() draws the
 * image with alpha taken from interp. Any key or touch sets the menu as the next state, which
 * starts the fade out.
 */
package com.pelvobex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

public class StateTutorial implements State {

	/**
	 * Highest page number; updatePage() wraps any page above it back to 0.
	 */
	public static int MAX_PAGE			= 1;

	Bitmap mBackground;
	Bitmap mButtonFocus;

	int mCurrentPage;
	int mCurrentIndex;
	
	/**
	 * Null while the tutorial is showing; once set, update() fades out and switches to it.
	 */
	public State mNextState;
	public State mLastState;
	
	public static StateTutorial singleton;

	/**
	 * Runs deInit() when collected, which also zeroes the shared Button.interp.
	 */
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		
		deInit();
	}
	
	public StateTutorial() {
		singleton = this;
		mLastState = null;
	}

	public void deInit() {
		mBackground = null;
		mButtonFocus= null;
		mNextState	= null;
		mLastState	= null;
		Button.interp = 0.0f;
	}

	public void init() {
		
		/* Load tutorial slides. */
		Resources r			= ObjectManager.singleton.mRes;
		
		mButtonFocus		= BitmapFactory.decodeResource(r, R.drawable.buttonfocus);
		
		/* Select the second entry by default. */
		mCurrentIndex		= 1;
		mCurrentPage		= 0;
		mNextState			= null;
		Button.interp				= 0.0f;
		updatePage();
	}
	
	public void render(Canvas canvas) {
		Paint paint			= new Paint();
		
		/* Set interpolation. */
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Alpha follows the fade: interp 0.5 gives (int)(0.5 * 255) = 127.
		paint.setAlpha((int)(Button.getInterp() * 255));
		
		/* Draw background. */
		canvas.drawBitmap(mBackground, 0.0f ,0.0f, paint);

		/* Restore canvas. */
		canvas.restore();
	}

	public void update() {
		/* Update interpolation. */
		if (mNextState == null) {
			// Fades in by 0.0125 but out by 0.125, so a full fade in takes 80 updates and a full
			// fade out 8.
			Button.setInterp(Button.interp + 0.0125f);
		} else {
			Button.setInterp(Button.interp - 0.125f);
			
			/* Interpolation through the menu is over if == 0.0f */
			if (Button.interp <= 0.001) {
				/* Menu is out. Time to change states :) */
				StateManager.singleton.changeState(mNextState);
			}
		}

		// Any key or touch schedules the return to the menu, including the D-pad keys checked
		// below.
		if (InputManager.singleton.isAnyKeyHit() || InputManager.singleton.isMouseHit()) {
			Button.click();
			/* Return to the menu. */
			mNextState = StateMenu.singleton;
		}
		
		/* Key events. */
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_RIGHT) ||
			InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_DOWN)) {
			mCurrentIndex	= 1;
		} else if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_LEFT) ||
				   InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_UP)) {
			mCurrentIndex	= 0;
		}

		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_CENTER)) {
			startSelection();
	    }
	}
	
	/**
	 * Index 0 returns to the menu; index 1 advances the page, which updatePage() wraps from 2 back
	 * to 0.
	 */
	public void startSelection() {
		if (mCurrentIndex == 0) {
			mNextState		= StateMenu.singleton;
		} else {
			mCurrentPage ++;
			updatePage();
		}
	}
	
	public void updatePage() {
		if (mCurrentPage > MAX_PAGE) {
			mCurrentPage = 0;
		}
		
		// Decodes the tutorial drawable again on each call.
		mBackground	= BitmapFactory.decodeResource(ObjectManager.singleton.mRes, R.drawable.tutorial);
	}
}
