/*
 * Shows the end-of-level screen, with a victory or game-over picture chosen by mWin. On a key or
 * mouse hit it goes to StateMap after a win or to StateMapPreview after a loss. init loads the
 * bitmaps, plays music and starts a 500-unit timer that holds off input; update counts it down.
 * deInit drops the bitmaps and clears mWin, so mWin must be set again before the next init to show
 * a win.
 */
package com.pelvobex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

public class StateFinish implements State {

   public int mTimer;


	public StateFinish() {
        StateFinish.singleton = this;
        mWin=true;
        mFinal=false;
   	}


	 Bitmap mBackground;
     Bitmap mIcon;
     public boolean mWin;
     public boolean mFinal;

 	public static StateFinish singleton;

	@Override
	public void render(Canvas c) {
		c.drawBitmap(mBackground, 0, 0, null);
		// Centres the icon on the point 160,240.
		c.drawBitmap(mIcon, 160-mIcon.getWidth()/2,240-mIcon.getHeight()/2,null);
		Paint p=new Paint(); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(30f);
		// Map index 3 counts as the last level; both this extra text and the win music chosen in
		// init depend on it.
		if ((mWin==true)&&(Map.singleton.mIndex==3))
		{
			p.setColor(Color.WHITE);
			c.drawText("Congratulations!", 160, 80, p);
			c.drawText("You have finished", 160, 110, p);
			c.drawText("the game",160,140,p);
		}
		p.setColor(Color.RED); p.setAlpha(255); p.setTextSize(20f);
        // Makes the prompt blink: it is drawn during the first 250 of every 500 units of
        // ApplicationThread.T.
        if ((ApplicationThread.T%500)<250) c.drawText("PRESS ANY KEY", 160, 475, p);
	  }

	@Override
	public void update() {
		mTimer-=ApplicationThread.DT;
		if (mTimer>0)
			{ // discard input while the timer is running
			  InputManager.singleton.isAnyKeyHit();
			  InputManager.singleton.isMouseHit();
			}
		if ((InputManager.singleton.isAnyKeyHit()) || (InputManager.singleton.isMouseHit()))
	      {
		   Button.click();
		   if (mWin) { StateMap.singleton.mLastState=this;
			 	   StateManager.singleton.changeState(StateMap.singleton); }
		      else {
			   StateMapPreview.singleton.mLastState=this;
			   StateManager.singleton.changeState(StateMapPreview.singleton); }
	      }

	}

	@Override
	public void deInit() {
		mBackground=null;
		mIcon=null;
		mWin=false;
		mTimer=0;
	}

	@Override
	public void init() {
        Resources r= ObjectManager.singleton.mRes;
        if (mWin) {
        	mBackground= BitmapFactory.decodeResource(r, R.drawable.title);
		    mIcon= BitmapFactory.decodeResource(r, R.drawable.victory);
			Log.d("debug","Win: "+Map.singleton.mIndex+" "+StateOptions.mMaxIndex);
        	// winLevel runs only when the finished map index equals mMaxIndex-1, for example index
        	// 2 with mMaxIndex 3.
        	if (Map.singleton.mIndex==StateOptions.mMaxIndex-1) StateOptions.singleton.winLevel();
        	if (Map.singleton.mIndex==3) {
			    SoundManager.singleton.playMusic(R.raw.win,false);
		    } else
			SoundManager.singleton.playMusic(R.raw.win_lvl,false);
		} else {
			mBackground= BitmapFactory.decodeResource(r, R.drawable.map_tile);
			mIcon= BitmapFactory.decodeResource(r, R.drawable.gameover);
			  SoundManager.singleton.playMusic(R.raw.looser,false);
		}
        // Input arriving during the next 500 units of DT is discarded by update.
        mTimer=500;

	}

}
