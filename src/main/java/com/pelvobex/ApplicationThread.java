/*
 * Runs the game loop on its own thread. It measures elapsed time, calls StateManager.update in
 * fixed steps of DT milliseconds, and draws through StateManager.render on the SurfaceHolder
 * canvas after any pass that stepped. The thread built while SoundManager.singleton is null also
 * creates the sound, object, input and state managers and every game state, then enters the intro
 * state. The static T holds the latest loop time and is read elsewhere as a timestamp, for example
 * for touches.
 */
package com.pelvobex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

public class ApplicationThread extends Thread {
	
	/**
	 * Milliseconds of game time per update step; game code lowers its timers by this amount on
	 * each update.
	 */
	public static final int DT = 10;
	/**
	 * volatile so that setRunning and quit, called from other threads, are seen by the loop.
	 */
	private volatile boolean mRunning;
	private SurfaceHolder mSurfaceHolder;
	public static String debug_text1;
	public static String debug_text2;
	public static String debug_text3;
	public static String debug_text4;
	public Paint p = new Paint();
	public static ApplicationThread singleton;
	public float mX;
	public float mY;
	public long last_time;
	/**
	 * Leftover milliseconds not yet spent on an update step.
	 */
	public int my_dt;
	long mLastTimeFPS;
	long mLastFPSChange;
	int mFPS;
	
	public static long T;
	
	public static long getPerfectT() {
		// T is the time since boot in milliseconds, as SystemClock.uptimeMillis reports it, the
		// same on every thread.
		T=SystemClock.uptimeMillis();
		return T;
	}
	
	public void refresh() {
		// The next loop pass measures elapsed time from this moment, so earlier time produces no
		// update steps.
		last_time = getPerfectT();
	}
	
	public void quit(boolean with_page) {
		mRunning = false;
		// With with_page, Application.openPage runs before the activity finishes.
		if (with_page) Application.singleton.openPage();
		Application.singleton.finish();
	}

	@Override
	public void run() {
		// Gives this thread a message loop so that code running on it can create Handlers.
		Looper.prepare();
		
		long cur_time;
		
		mLastTimeFPS = SystemClock.uptimeMillis();
		last_time = SystemClock.uptimeMillis();
		
		Thread.currentThread().setPriority(MAX_PRIORITY);
		
		InputManager.singleton.mDisabled = false;
		
		// Game loop
		while (mRunning) {
			//Update every 10 ms		
			cur_time = SystemClock.uptimeMillis();
			T = cur_time;
			int real_dt = (int)(cur_time-last_time);				
			my_dt += real_dt;
	
			// my_dt of 7 plus real_dt of 25 makes 32, so three updates run and 2 ms carry over; a
			// long stall runs many updates in one pass.
			int steps = (my_dt/DT);
			my_dt-=steps*DT;
			
			for (int i=0;i<steps;i++) {
				update();	
			}
			
			last_time = cur_time;
			
			//Only render after at least one update step
			if (steps > 0) {
				Canvas c = mSurfaceHolder.lockCanvas(null);
				render(c);                    	
				mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	
	public void forceRender() {
		Canvas c = mSurfaceHolder.lockCanvas(null);
		render(c);                    	
		mSurfaceHolder.unlockCanvasAndPost(c);
	}
	
	public ApplicationThread(SurfaceHolder surfaceholder,Context context) {
		singleton = this;
		
		mSurfaceHolder = surfaceholder;		
		T=SystemClock.uptimeMillis();
		
		mX = 380;
		mY = 130;
		//Load sounds
		if (SoundManager.singleton == null) {
			new SoundManager(new int[] {
				R.raw.fx_item_002,R.raw.fx_001,R.raw.fx_shot_001,R.raw.elektra,
				R.raw.fx_button_001,R.raw.fx_explosion_001,
				R.raw.fx_explosion_002, R.raw.fx_explosion_003,
				R.raw.fx_explosion_004, R.raw.fx_explosion_005,
				R.raw.fx_laser_001, R.raw.fx_laser_002,
				R.raw.fx_laser_003, R.raw.fx_laser_004,
				R.raw.fx_missile_001,
				R.raw.fx_003,
				R.raw.superwaffe_2,				
			});			
			SoundManager.singleton.init(context);
			
			new ObjectManager(context.getResources());
			
			//Gaming objects...
			new InputManager();
			InputManager.singleton.mConsumeSpecialKeys = true;
			
			new StateManager();
			
			T=SystemClock.uptimeMillis();
			StateManager.singleton.addState(new StateGame());	
			StateManager.singleton.addState(new StateIntro());	
			StateManager.singleton.addState(new StateFinish());									
			T=SystemClock.uptimeMillis();
			StateManager.singleton.addState(new StateMap());
			StateManager.singleton.addState(new StateTutorial());
			StateManager.singleton.addState(new StateMenu());
			StateManager.singleton.addState(new StateOptions());
			StateManager.singleton.addState(new StateMapPreview());
			StateManager.singleton.addState(new StateWrongResolution());
			T=SystemClock.uptimeMillis();
			StateManager.singleton.changeState(StateIntro.singleton);
			
	        Log.d("debug","STARTED THREAD");
		}
	}
	
	private void render(Canvas c) {			
		StateManager.singleton.render(c);
		
		//Frames per Second
		if (SystemClock.uptimeMillis()-mLastFPSChange > 250) {
			// Frame rate from the gap since the previous render, refreshed at most every 250 ms: a
			// 20 ms gap gives 50.
			mFPS = (int)(1000.0/(SystemClock.uptimeMillis()-mLastTimeFPS));
			mLastFPSChange = SystemClock.uptimeMillis();
		}		
		mLastTimeFPS = SystemClock.uptimeMillis();
		
		p.setTextSize(20);
		p.setTextAlign(Paint.Align.LEFT);
		p.setColor(Color.WHITE);
	}

	public void update() {
		StateManager.singleton.update();
	}
	
	public void setRunning(boolean b) {
		mRunning = b;		
	}
}
