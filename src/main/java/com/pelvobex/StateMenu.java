/*
 * Main menu: it draws the title image with four buttons and a title label, moves a focus between
 * the buttons with the D-pad, and reacts to taps or the center key. Choosing a button sets
 * mNextState, and update then lowers the shared Button interp until it nears zero before
 * switching; while no state is chosen, interp rises instead. Quit stops the app thread directly,
 * and back jumps to StateIntro without the fade.
 */
package com.pelvobex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.KeyEvent;

public class StateMenu implements State {
	
	public static StateMenu 	singleton;
	
	Bitmap		mBackground;
	Button[] 	mButtons;
	Button		mTitle;
	
	public int		mSelectedButton;
	
	/**
	 * Button ids double as indexes into mButtons, and nextButton cycles through them in this
	 * order.
	 */
	static final int	BUTTON_START 	= 0;
	static final int	BUTTON_OPTIONS 	= 1;
	static final int	BUTTON_TUTORIAL = 2;
	static final int	BUTTON_QUIT 	= 3;
	
	static final int	BUTTONS			= 4;
	
	private State		mNextState;
	
	public void init() {
		Resources r = ObjectManager.singleton.mRes;
		mBackground = BitmapFactory.decodeResource(r, R.drawable.title);
		
		mButtons = new Button[BUTTONS];
		mButtons[BUTTON_START] 		= new Button(0,   311, 0,   489, false, BitmapFactory.decodeResource(r, R.drawable.button_start));
		mButtons[BUTTON_OPTIONS] 	= new Button(160, 311, 160, 489, false, BitmapFactory.decodeResource(r, R.drawable.button_options));
		mButtons[BUTTON_TUTORIAL] 	= new Button(0,   400, 0,   569, false, BitmapFactory.decodeResource(r, R.drawable.button_tutorial));
		mButtons[BUTTON_QUIT] 		= new Button(160, 400, 160, 569, false, BitmapFactory.decodeResource(r, R.drawable.button_exit));
		mTitle = new Button(126, 10, 320, 10, false, BitmapFactory.decodeResource(r, R.drawable.label_main));
		mSelectedButton = 0;
		// The focus image is static on Button and shared by all buttons; deInit clears it.
		Button.image_focus = BitmapFactory.decodeResource(r, R.drawable.buttonfocus);
		Button.interp = 0f;
		mNextState = null;
	}

	public StateMenu() {
		StateMenu.singleton = this;
	}
	
	public void deInit() {
		mBackground = null;
		Button.image_focus = null;
		mNextState = null;
		mButtons[BUTTON_START] 			=
			mButtons[BUTTON_OPTIONS] 	=
			mButtons[BUTTON_TUTORIAL] 	=
			mButtons[BUTTON_QUIT] 	=
			null;
		mButtons = null;
		mTitle = null;
	}
	
	public void render(Canvas c) {
		c.drawBitmap(mBackground, 0, 0, null);
		
		for (int i = 0; i < BUTTONS; i++) {
			mButtons[i].render(c, false);
		}
		
		// The selected button is drawn a second time, with focus, over the unfocused pass.
		mButtons[mSelectedButton].render(c, true);
		mTitle.render(c, false);
	}

	public void update() {
		if (mNextState == null) {
			// Steps of 0.025 per update mean a fade takes 40 updates, half as many as the map
			// screen.
			Button.setInterp(Button.interp + 0.025f);
		}
		else {
			Button.setInterp(Button.interp - 0.025f);
			if (Button.interp <= 0.001) {
				StateManager.singleton.changeState(mNextState);
			}
		}
		float mouse_y = InputManager.singleton.MouseY(), mouse_x = InputManager.singleton.MouseX();
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_UP)) {
			selectNextButton(true);
		}
		else
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_DOWN)) {
			selectNextButton(false);
		}
		else
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_CENTER))
		{
			clickOnButton(mSelectedButton, true);
		}
		if (InputManager.singleton.isMouseHit()) {
			// Every button is tested, and forceClick makes a single tap both select and activate
			// it.
			for(int i = 0; i < BUTTONS; i++) {
				if(mButtons[i].collides(mouse_x, mouse_y)) {
					clickOnButton(i, true);
				}
			}
		}	
	
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_BACK)) {
			// Switches at once, skipping the fade that the buttons use.
			StateManager.singleton.changeState(StateIntro.singleton);
		}
	}
	
	/**
	 * With forceClick false, a call for an unselected button only moves the focus, so a second
	 * call is needed to activate it; with true it selects and activates in one call.
	 */
	public void clickOnButton(int id, boolean forceClick) {
		if(mSelectedButton != id) {
			selectButton(id);
			if(!forceClick) return;
		}
		Button.click();
		switch(id) {
			case BUTTON_START:
				mNextState = StateMap.singleton;
				// StateMap slides in from the menu only when its mLastState is this screen.
				StateMap.singleton.mLastState = this;
				break;
			case BUTTON_OPTIONS:
				mNextState = StateOptions.singleton;
				break;
			case BUTTON_TUTORIAL:
				mNextState = StateTutorial.singleton;
				break;
			case BUTTON_QUIT:
				// Quits directly without setting mNextState, so no fade-out runs.
				ApplicationThread.singleton.quit(true);
				break;
		}
	}
	
	private void selectNextButton(boolean previous) {
		selectButton( nextButton(mSelectedButton, previous) );
	}
	
	/**
	 * Returns the neighbour in the ring Start, Options, Tutorial, Quit; for example, previous from
	 * Start wraps to Quit. Unknown ids give Start.
	 */
	private int nextButton(int button_id, boolean previous) {
		int button = BUTTON_START;
		switch(button_id) {
			case BUTTON_START:
				button = (previous) ? BUTTON_QUIT : BUTTON_OPTIONS;
				break;
			case BUTTON_OPTIONS:
				button = (previous) ? BUTTON_START : BUTTON_TUTORIAL;
				break;
			case BUTTON_TUTORIAL:
				button = (previous) ? BUTTON_OPTIONS : BUTTON_QUIT;
				break;
			case BUTTON_QUIT:
				button = (previous) ? BUTTON_TUTORIAL : BUTTON_START;
				break;
		}
		return button;
	}
	
	public void selectButton(int id) {
		if(id != mSelectedButton) {
			mSelectedButton = id;
		}
	}
}
