/*
 * Preview screen for the map chosen in StateGame.mMapIndex: init loads the art, and fromXML reads
 * the map's thumbnail, name and up to five description lines from that map's XML resource. The
 * player picks back (index 0) or start (index 1) by tap or D-pad. Back returns to StateMap after
 * marking this state as its mLastState; start shows a loading screen and switches to StateGame.
 * Fades run on the shared Button interp, which rises while mNextState is null and falls once it is
 * set, with the switch made near zero.
 */
package com.pelvobex;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.Log;
import android.view.KeyEvent;

public class StateMapPreview implements State {
	
	public static StateMapPreview	singleton;
	
	public State 		mNextState;
	Bitmap 				mBackground;
	Bitmap 				mPreview;
	Bitmap				mLoading;
	Bitmap				mButtonFocus;
	String				mMapName;
	Bitmap				mBackgroundLoading;
	public State		mLastState;
	/**
	 * Five description lines, filled by fromXML from attributes whose names end in a digit 0 to 4,
	 * and drawn one per line under the map name.
	 */
	public String[]		mDescription;
	
	/**
	 * 0 is the back button on the left and 1 the start button on the right.
	 */
	int					mCurrentIndex;
	
	/**
	 * Set once start is chosen; render then draws only the loading image instead of the preview.
	 */
	boolean				mDrawLoadingScreen;
	
	public StateMapPreview() {
		StateMapPreview.singleton = this;
		this.mLastState = null;
		this.mDescription = new String[5];
	}
	
	public void deInit() {
		mBackground = null;
		mBackgroundLoading = null;
		mPreview = null;
		mButtonFocus = null;
		mDrawLoadingScreen = false;
		mNextState = null;
		mLoading = null;
		this.mLastState = null;
		Button.interp = 0;
	}
	
	public void init() {
		Resources r = ObjectManager.singleton.mRes;
		mBackground = BitmapFactory.decodeResource(r, R.drawable.levelscreen);
		mBackgroundLoading = BitmapFactory.decodeResource(r, R.drawable.title);
		mLoading = BitmapFactory.decodeResource(r, R.drawable.loading);
		mPreview = BitmapFactory.decodeResource(r, R.drawable.map_preview_001);
		mButtonFocus = BitmapFactory.decodeResource(r, R.drawable.buttonfocus);
		// Start is preselected.
		mCurrentIndex = 1;
		mDrawLoadingScreen = false;
		mNextState	= null;
		Button.interp = 0;
		// StateGame.mMapIndex must already be set, as StateMap.startSelection does, because it
		// picks which map resource is read.
		fromXML();
	}

	public void render(Canvas c) {
		
		Paint p = new Paint();
		if (!mDrawLoadingScreen) {
			c.save(Canvas.MATRIX_SAVE_FLAG);
			
			// Alpha follows interp, so the background, thumbnail and text fade together.
			p.setAlpha((int) 	(Button.getInterp()*255f));
			c.drawBitmap(mBackground, 0, 0, p);
			p.setColor(Color.BLACK);
			p.setAlpha((int) 	(Button.getInterp()*255f));
			c.drawBitmap(mPreview, 160-mPreview.getWidth()/2, 28, p);
			p.setTextSize(30f);
			p.setTextAlign(Align.CENTER);
			p.setColor(Color.WHITE);
			p.setAlpha((int) 	(Button.getInterp()*255f));
			c.drawText(mMapName, 160, 235, p);
				
			p.setTextSize(11f);
			c.drawText("(Level " + (StateGame.singleton.mMapIndex+1) + ")", 160, 255, p);
			
			p.setTextSize(10f);
			// Lines are 20 pixels apart, from y 280 down to 360.
			for (int i = 0; i < 5; i++) {
				c.drawText(mDescription[i], 160, 280 + (20*i), p);
			}
			if (mCurrentIndex == 0) 
				c.drawBitmap(mButtonFocus, 0, 400, null);
			else 
				c.drawBitmap(mButtonFocus, 160, 400, null);
			c.restore();
		}
		else {
			p.setColor(Color.BLACK);
			c.drawRect(0, 0, 320, 480, p);
			c.drawBitmap(mBackgroundLoading, 0,0,null);
			c.drawBitmap(mLoading, 160-mLoading.getWidth()/2,240-mLoading.getHeight()/2,null);
		}
	}
	

	/**
	 * Reads only the attributes of the first element, and only when it sits at depth 1; unknown
	 * attribute names are skipped, and any field whose attribute is absent keeps its init value.
	 */
	public void fromXML() {

		Log.d("debug", "MapPreview.loadFromFile.start");
		
		Resources res = ObjectManager.singleton.mRes;
		
        XmlResourceParser	xpp;
        
		xpp = new MyParser(Map.getResourceIDByIndex(StateGame.singleton.mMapIndex)).nextElement();
        if (xpp != null)
        {
        	Log.d("debug", "--MapPreview: " + StateGame.singleton.mMapIndex);
        	if (xpp.getDepth() == 1) 
        	{
        		int attributes = xpp.getAttributeCount();
        		
        		for (int i = 0; i < attributes; i++)
        		{
        			String name = xpp.getAttributeName(i);
        			if (name.equalsIgnoreCase("thumbnail")) 
        			{
        				// Falls back to the default preview drawable when the attribute is not a
        				// resource reference.
        				mPreview = BitmapFactory.decodeResource(res, xpp.getAttributeResourceValue(i, R.drawable.map_preview_001)); 	  
        			} 
        			else if (name.startsWith("desc")) 
        			{
        				// the last character of the attribute name is the line number
        				mDescription[name.charAt(name.length() - 1) - '0'] = xpp.getAttributeValue(i);
        			} 
        			else if (name.equalsIgnoreCase("name"))
        			{
        				mMapName = xpp.getAttributeValue(i);
        			}
        		}
        	}
        }
       	Log.d("debug", "MapPreview.loadFromFile.end");
    }

	public void update() {
		if (mNextState == null) {
			Button.setInterp(Button.interp+0.0125f);
		} else {
			// Fading out steps by 0.125, ten times the fade-in step, so leaving takes about 8
			// updates.
			Button.setInterp(Button.interp-0.125f);
			if (Button.interp <= 0.001) {
				// Only the switch into the game calls forceRender, and it does so while
				// mDrawLoadingScreen is set, so render takes the loading branch.
				if (mNextState == StateGame.singleton) {
					
					ApplicationThread.singleton.forceRender();
				}
					StateManager.singleton.changeState(mNextState);
			}
		}
		if (InputManager.singleton.isMouseHit()) {
			int x = (int)InputManager.singleton.MouseX();
			int y = (int)InputManager.singleton.MouseY();
			// Any tap in the bottom strip acts at once: the left half goes back and the right half
			// starts.
			if (y > 400) {
				Button.click();
				if (x < 160) {
					mCurrentIndex = 0;
				} else {
					mCurrentIndex = 1;
				}
				startSelection();
			}
		}
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_BACK)) {
			Button.click();
			// StateMap reads mLastState to fade in rather than slide, so it must be set before the
			// switch.
			StateMap.singleton.mLastState = this;
			mNextState = StateMap.singleton;
		}
		// The D-pad only moves the focus; the center key confirms it.
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_RIGHT) || 
				InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_DOWN))
			{
				mCurrentIndex = 1;
			}
			else if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_LEFT) ||
				InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_UP))
			{
				mCurrentIndex = 0;		
			}
		if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_DPAD_CENTER)) {
			startSelection();
		}
	}
	
	/**
	 * Back hands StateMap its mLastState, and start also turns on the loading screen before the
	 * fade.
	 */
	public void startSelection() {
		if (mCurrentIndex == 0) {
			StateMap.singleton.mLastState = this;
			mNextState = StateMap.singleton;
		} else {
			mDrawLoadingScreen = true;
			mNextState = StateGame.singleton;
		}
	}
}
