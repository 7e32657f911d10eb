package com.pelvobex;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView that owns the game thread. The thread runs only between surface creation and
 * destruction.
 */
public class ApplicationView extends SurfaceView implements SurfaceHolder.Callback { 
	public ApplicationThread mThread;
	public static ApplicationView singleton;
	public OrientationEventListener mOrientationEventListener;
	
	@Override
	public void finalize() throws Throwable {		
		super.finalize();
		SurfaceHolder holder = getHolder();
		holder.removeCallback(this);
	}
	
	public ApplicationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		singleton = this;
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		// The thread is built before the surface exists and only starts in surfaceCreated.
		mThread = new ApplicationThread(holder,context);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		Log.d("debug","STARTED VIEW");
	}	
	
	// Sets the orientation
	public void setOrientation(float[] orientation) {
		InputManager.singleton.setOrientation(orientation);
	}

	// Will be called if the surface changed
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {		
		// The game draws for a 320x480 portrait screen only.
		if (width != 320 || height != 480) {
			StateManager.singleton.changeState(StateWrongResolution.singleton);
		}
	}

	// Will be called when the surface is created
	@Override
	public void surfaceCreated(SurfaceHolder holder) {			
		// A Thread object can be started only once, so a surface created again gets a new thread,
		// which rebuilds the managers and states if Application.deInit cleared them.
		if (mThread.getState() == Thread.State.TERMINATED) {
			mThread = new ApplicationThread(holder, getContext());
		}
		mThread.setRunning(true);
		mThread.start();				
	}

	// Will be called if the surface is destroyed
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// join is retried until it succeeds, so this returns only after run() has left its loop
		// and stopped locking the canvas.
		boolean retry = true;
		mThread.setRunning(false);				
		while (retry) {
			try {    				
				mThread.join();
				retry = false;            			
			} catch (InterruptedException e) {
				
			}
		}		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {        			
			// Input timestamps use the game clock T.
			InputManager.singleton.setMouseClick(event.getX(), event.getY(),ApplicationThread.T);
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			InputManager.singleton.setMouseMove(event.getX(), event.getY(),ApplicationThread.T);					
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			InputManager.singleton.onMouseUp();
			return true;
		} else {
			//Sleep on any other action
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}	
		}
		return false;
	}	 
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {		
		// The non-short-circuit | lets both InputManager and the default handler see every event.
		return InputManager.singleton.onTrackballEvent(event) | super.onTrackballEvent(event);
	}
}
