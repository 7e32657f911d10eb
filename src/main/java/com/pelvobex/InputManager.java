/*
 * Collects key, touch, trackball and orientation-sensor input into fields that game code polls.
 * Keys are tracked in a per-code array where a press must be read once as a hit before it counts
 * only as held. Touches store a click time that isMouseHit compares with ApplicationThread.T.
 * Orientation readings pass through one filter per axis before they are stored. Setting mDisabled
 * makes the queries report nothing and stops most state changes, but onMouseUp still clears the
 * mouse-down flag. init registers this object as a sensor listener and as the static singleton.
 */
package com.pelvobex;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class InputManager implements KeyEvent.Callback, SensorEventListener
{
	static final int    MEAN   = 2;
	static final int    MEDIAN = 3;
	
	public long mWheelClickTime;
	
	public Vibrator mVibrator;
    private boolean     mIsMouseDown;
    private long        mMouseClickTime;
    private float       mMouseX;
    private float       mMouseY;
    private float       mMouseMoveX;
    private float       mMouseMoveY;
    
	/**
	 * Set in init depending on whether the device lists any orientation sensor.
	 */
	public static boolean hasOriSensor;
    // trackball input
    public float			trackballX;
    public float			trackballY;
    public float			trackballRawChangeX;
    public float			trackballRawChangeY;
    /**
     * When true, onKeyDown and onKeyUp return true for the back key, which tells Android the event
     * was handled.
     */
    public boolean			mConsumeSpecialKeys;

    public boolean			mDisabled;
    
    
    public SensorManager sensorMangager;
    
    public static InputManager singleton;
    
    /**
     * Per key code: 0 up, 2 pressed and not yet read by isKeyHit, 1 held after a hit was read.
     */
    private short[]     mIsKeyDown;
    private float[]     mOrientation;
    private MedianMeanFilter[] mFilter;
    
    /**
     * Static but set on every init, to the largest key code plus one, so every KeyEvent code can
     * index mIsKeyDown.
     */
    public static int     KEYS_COUNT;
    final int matrix_size=16;
    /**
     * Rotation and matrix scratch arrays of 16 floats; the shown code never reads or writes them.
     */
    float[] R = new float[matrix_size];
    float[] outR = new float[matrix_size];
    float[] I = new float[matrix_size];
    float[] values = new float[3];
    /**
     * Filled only when accelerometer or magnetic events arrive; init registers only for
     * orientation, so these stay zero unless a listener for those sensors is added elsewhere.
     */
    public float[] accels=new float[3];
    public float[] mags=new float[3];
	public boolean rotate;
    float[] oris = new float[3];

	    
    InputManager()
    {
    	init();
    }
    
    /**
     * Resets input state, builds one filter per orientation axis and registers for orientation
     * events at game rate if such a sensor exists. It needs Application.singleton already set.
     */
    public void init()
    {
        mIsMouseDown    = false;
        trackballX = 0.5f;
        trackballY = 0.5f;
        // smoothing filters for the three orientation axes
        mFilter = new MedianMeanFilter[3];
        for(int i=0;i<3;i++)
        {
        	mFilter[i]=new MedianMeanFilter(MEDIAN,MEAN);
        }
        KEYS_COUNT = KeyEvent.getMaxKeyCode()+1;
        mConsumeSpecialKeys = true;
        
        sensorMangager = (SensorManager) Application.singleton.getSystemService(Context.SENSOR_SERVICE);
        
        hasOriSensor=true;
        if (sensorMangager.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty()) {
            // no orientation sensor
            hasOriSensor=false;
        }
        
        if(hasOriSensor)
        {
            sensorMangager.registerListener(this,
            sensorMangager.getSensorList(Sensor.TYPE_ORIENTATION).get(0),
            SensorManager.SENSOR_DELAY_GAME);
        }
        
        singleton=this;
        
        mIsKeyDown      = new short[KEYS_COUNT];
        for (int i=0;i<KEYS_COUNT;i++)  mIsKeyDown[i] = 0;
        mOrientation    = new float[3];
        // Puts the last click 150 time units in the past, so isMouseHit (which needs a gap under
        // 100) reports nothing before the first touch.
        mMouseClickTime = ApplicationThread.getPerfectT() - 150;
        Log.d("debug", "InputManager initialized");
    }
    
    
    @Override
    protected void finalize()
    {
    	 // Unregisters only when the object is garbage-collected; until then the sensor manager
    	 // keeps sending events to it.
    	 sensorMangager.unregisterListener(this);

    }
    
    public boolean isKeyDown(int key)
    {
        return !mDisabled && key < KEYS_COUNT && mIsKeyDown[key] > 0;
    }

    /**
     * Returns true once per press: it turns state 2 into 1, so a second call while the key is
     * still held returns false.
     */
    public boolean isKeyHit(int key)
    {
        if (!mDisabled && key < KEYS_COUNT && mIsKeyDown[key] > 1)
        {
            mIsKeyDown[key] = 1;
            return true;
        }
        return false;
    }
    
    public float getOrientation(int axis)
    {
        return mOrientation[axis];
    }

    /**
     * Reports a click that happened less than 100 units before ApplicationThread.T, then moves the
     * click time back 150 units so the same click is not reported twice.
     */
    public boolean isMouseHit()
    {
        if (!mDisabled && ApplicationThread.T - mMouseClickTime < 100)
        {
            mMouseClickTime = ApplicationThread.T-150;
            return true;
        }
        return false;
    }
    
    public boolean isMouseDown()                    { return  !mDisabled ? mIsMouseDown : false; }
    public float MouseMoveX() { return mMouseMoveX; }
    public float MouseMoveY() { return mMouseMoveY; }
    public float MouseX() { return mMouseX; }
    public float MouseY() { return mMouseY; }
	   /**
	    * A touch-down sets both the click point and the current move point, so MouseMoveX/Y start
	    * where the finger landed.
	    */
	   public void setMouseClick(float x, float y, long eventtime)
	    {
	      if(!mDisabled) {
	        mMouseX = x;
	        mMouseY = y;
	        mMouseClickTime = eventtime;
	        
	        mMouseMoveX = x;
	        mMouseMoveY = y;
        	mIsMouseDown = true;
	      }
	    }
    
    public void onMouseUp()
    {
        // Not guarded by mDisabled, so a release is recorded even while input is disabled.
        mIsMouseDown = false;
    }

    public void setMouseMove(float x, float y, long eventtime)
    {
        if (!mDisabled)
        {
            mMouseMoveX = x;
            mMouseMoveY = y;
        }
    }
    
    public boolean isAnyKeyDown()
    {
    	if(!mDisabled)
    	{
	        for(int i=0;i<KEYS_COUNT;i++)
	        {
	        	if(isKeyDown(i)) return true;
	        }
    	}
    	return false;
    }
    
    /**
     * Stops at the first hit and consumes only that key; other pending hits remain for later
     * calls.
     */
    public boolean isAnyKeyHit()
    {

    	if(!mDisabled)
    	{
	        for(int i=0;i<KEYS_COUNT;i++)
	        {
	        	if(isKeyHit(i)) return true;
	        }
    	}
    	return false;
    }
    
    /**
     * Each of the first three values goes through its own axis filter, so the stored orientation
     * lags and smooths the raw readings.
     */
    public void setOrientation(float[] orientation)
    {
        if (!mDisabled)
        {
			for(int i=0;i<3;i++)
			{
				mOrientation[i]=mFilter[i].filter(orientation[i]);
			}
        }
    }

	/**
	 * Stores the value directly without filtering; index must be 0, 1 or 2.
	 */
	public void setOrientation(float orientation,int index) {
		if (!mDisabled)
		{
			mOrientation[index]=orientation;
		}
		
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}

    public void onSensorChanged(SensorEvent event)
    {
        if(!mDisabled)
        {
	    	if(event.sensor.getType()==Sensor.TYPE_ORIENTATION) // Das Orientation Ereignis eingetreten?
	    	{
	        	// values[1] is the orientation pitch in degrees; below -70 sets rotate, and
	        	// anything else, including exactly -70, clears it.
	        	if(event.values[1] < -70) rotate = true;
	        	else
	        	{
	        		rotate = false;
	        	}
	        	
	        	setOrientation(event.values);
	    	}
		    else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accels[0] = event.values[0];
				accels[1] = event.values[1];
				accels[2] = event.values[2];
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mags[0]=event.values[0];
				mags[1]=event.values[1];
				mags[2]=event.values[2];
			}
        }
    }
	    
    
	public boolean onKeyDown(int keyCode, KeyEvent event)	
	{
        if(!mDisabled)
        {
        	// 2 marks a new press that has not been read; key repeats keep setting it back to 2.
        	mIsKeyDown[keyCode] = 2;
        }
        
        // The return value does not depend on mDisabled; the back key is consumed even while input
        // is disabled.
        return (mConsumeSpecialKeys && (keyCode == KeyEvent.KEYCODE_BACK));
	}

	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event)	
	{         
		return false;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event)	
	{         
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
        if(!mDisabled)
        {
        	mIsKeyDown[keyCode] = 0;

        	return (mConsumeSpecialKeys && (keyCode == KeyEvent.KEYCODE_BACK));
        }
        return false;
	}
		    
	/**
	 * Adds half of each trackball movement to a position kept within 0..1. For example, from 0.5 a
	 * movement of 0.4 gives 0.7, and a further 1.2 would give 1.3, which is clamped to 1. Always
	 * returns false, so the event is never marked as handled.
	 */
	public boolean onTrackballEvent(MotionEvent event)
	{
		if(!mDisabled)
		{
			
			trackballRawChangeX = event.getX() * 0.5f;
			trackballRawChangeY = event.getY() * 0.5f; 
	
			// cumulative x/y values as trackballx/y
			trackballX += trackballRawChangeX;
			trackballY += trackballRawChangeY;
	
			if(trackballX < 0) trackballX = 0f;
			if(trackballX > 1) trackballX = 1f;
			if(trackballY < 0) trackballY = 0f;
			if(trackballY > 1) trackballY = 1f;
		}
		return false;
	} 
}
