/*
 * Plays a timed path of waypoints read from XML. fromXML collects the following waypoint elements
 * into x, y and cumulative t arrays, optionally building cubic splines over them. update advances
 * mTime by DT according to the anim mode and looks up the position for that time. In TYPE_MOVING
 * that position moves the object; in the forcefield types it is passed with the object's position
 * to the player ship's forceIntoRect or forceIntoOval. getPosition returns a shared static PointF,
 * so callers must read it before the next call.
 */
package com.pelvobex;

import android.content.res.XmlResourceParser;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AIMovingWaypoint extends AI {
	protected long mTime;
	public float[] x;
	public float[] y;
	/**
	 * Cumulative start times in ms: t[0] is 0 and the last entry is the time at which the path
	 * ends.
	 */
	public float[] t;
	
	public int mFrameTime;
	
	public static final int TYPE_MOVING = 0;
	public static final int TYPE_FORCEFIELD_RECT = 1;
	public static final int TYPE_FORCEFIELD_OVAL = 2;
	public int mType;
	
	protected int mAnimMode;
	public static final int MODE_OFF = 0;
	public static final int MODE_LOOP = 1;
	public static final int MODE_FORWARD = 2;
	public static final int MODE_BACKWARD = 3;
	public static final int MODE_PINGPONG = 4;
	private boolean mUseSpline;
	/**
	 * One spline for x and one for y, both over t; the copy constructor builds new ones instead of
	 * sharing them.
	 */
	CubicSpline[] mSpline = new CubicSpline[2];
	
	/**
	 * MODE_PINGPONG is stored as MODE_FORWARD plus this flag, so getAnimMode never returns
	 * MODE_PINGPONG.
	 */
	private boolean mPingPong;
	
	public void init() {
	}
	
	public int getAnimMode() {
		return mAnimMode;
	}
	public void setAnimMode(int mode) {
		if (mode == MODE_PINGPONG) {
			mAnimMode = MODE_FORWARD;
			mPingPong = true;
		} else {
			mAnimMode = mode;
			mPingPong = false;
		}
	}
	
	public void deInit() {
	}
	
	public AIMovingWaypoint(GameObject object) {
		super(object);
	}

	public AIMovingWaypoint copy() {
		return new AIMovingWaypoint(this);
	}
	
	public AIMovingWaypoint(AIMovingWaypoint source)
	{
		super(source);

		x = new float[source.x.length];
		y = new float[source.y.length];
		t = new float[source.t.length];
		
		for (int i=0;i<x.length;i++)
		{
			x[i] = source.x[i];
			y[i] = source.y[i];
			t[i] = source.t[i];			
		}
		mFrameTime = source.mFrameTime;
		mAnimMode = source.mAnimMode;
		mUseSpline = source.mUseSpline;
		mPingPong = source.mPingPong;
		mType = source.mType;
		if (mUseSpline) {
			reCalculateSpline();
		}
	}
	
	
	
	public void fromXML(MyParser parser)
	{
		// Splines are on by default; only an explicit spline attribute turns them off.
		mUseSpline = true;
		super.fromXML(parser);
		Log.d("debug", "AIMovingWaypoint.fromXML start");
		
		XmlResourceParser xpp = parser.xpp;
    	
    	int count = xpp.getAttributeCount();
    	
		for (int i=0;i<count;i++) {
    		String attr_name = xpp.getAttributeName(i);
    		
    		if(attr_name.equalsIgnoreCase("spline"))
    		{
    			mUseSpline = xpp.getAttributeBooleanValue(i, false);
    		}
    		else if(attr_name.equalsIgnoreCase("anim_mode"))
    		{
    			setAnimMode(xpp.getAttributeIntValue(i, MODE_OFF));
    		}
    		else if(attr_name.equalsIgnoreCase("default_time"))
    		{
    			// default_time is read before the waypoints, so it applies to every waypoint that
    			// has no t of its own. It stays 0 if the attribute is absent.
    			mFrameTime = xpp.getAttributeIntValue(i, 1000);
    		}
    		else if(attr_name.equalsIgnoreCase("type"))
    		{
    			mType = xpp.getAttributeIntValue(i, TYPE_MOVING);
    		}    		
    	}
		
		
		// read into lists first, then convert the lists to arrays
		// for faster interpolation
		List<Integer> tx = new ArrayList<Integer>();
		List<Integer> ty = new ArrayList<Integer>();
		List<Integer> tt = new ArrayList<Integer>();
		
		
		// scan the following waypoint elements
		boolean stop = false;
		while (stop == false) {
	    	// Reads elements in turn until one is not named waypoint or the parser returns null.
	    	xpp = parser.nextElement();
	    	if (xpp == null) {
	    		stop = true;
	    		continue;
	    	}

	    	if (xpp.getName().startsWith("waypoint")) {
	    		// load attributes
	    		count = xpp.getAttributeCount();
	    		for (int i=0;i<count;i++) {
	    	    	String attr_name = xpp.getAttributeName(i);
	    	    	
	    	    	if(attr_name.equalsIgnoreCase("x")) {
	    	    		tx.add(xpp.getAttributeIntValue(i, 0));
	    	    	} else if (attr_name.equalsIgnoreCase("y")) {
	    	    		ty.add(xpp.getAttributeIntValue(i, 0));    	    		
	    	    	} else if (attr_name.equalsIgnoreCase("t")) {
	    	    		tt.add(xpp.getAttributeIntValue(i, 0));    	    		
	    	    	}	    	    		
	    		}
	    		
	    		// Fills in default_time when this waypoint gave no t, keeping tt as long as tx.
	    		if (tt.size() < tx.size()) {
	    			tt.add(mFrameTime);
	    		}
	    	} else {
	    		stop = true;
	    	}
		}
		
		// pad to at least three values by repeating the last one
		while (tx.size() < 3) {
			// Repeats the last value, so a single waypoint (10,20) becomes three identical points.
			// With no waypoints at all, get(-1) throws, so at least one is required.
			tx.add(tx.get(tx.size()-1));
		}
		while (ty.size() < 3) {
			ty.add(ty.get(ty.size()-1));
		}
		while (tt.size() < 3) {
			tt.add(tt.get(tt.size()-1));
		}
    		
		// pause the parser so the element that ended the scan isn't skipped
		parser.paused = true;
		
		// ok, convert the data to arrays
		x = new float[tx.size()];
		y = new float[ty.size()];
		t = new float[tt.size()];
		
		int c = 0;
		for (Integer sp: tx) {
			x[c] = sp;
			c++;
		}
		c = 0;
		for (Integer sp: ty) {
			y[c] = sp;
			c++;
		}
		c = 0;
		// t_so_far makes t cumulative. Durations 1000, 500 and 500 become 0, 1000 and 1500, so the
		// last duration is not stored.
		int t_so_far = 0;
		for (Integer sp: tt) {
			t[c] = t_so_far;
			t_so_far += sp;
			c++;
		}
				
		
		if (mUseSpline) {
			reCalculateSpline();
		}
		
		Log.d("debug", "AIMovingWaypoint.fromXML end -> found: " + x.length);
		
	}
	
	public void reCalculateSpline() {
		mSpline[0] = new CubicSpline(t, x);	
		mSpline[1] = new CubicSpline(t, y);	
	}
	
	
	
	
	// reused by getPosition to avoid allocating on every call
	public static PointF pos = new PointF();
	public PointF getPosition(float time)
	{
		// normal interpolation
		if (mUseSpline == false) {
			// Linear mode searches back from the last waypoint for the segment that holds time. At
			// the final point, j wraps to 0, but update clamps mTime to t[last], which gives
			// interpolation 0 and returns the last point.
			for (int i=t.length-1;i>=0;i--)
			{
				if (time >= t[i]) {
					int j = i+1;
					if (j > t.length-1) {
						 j = 0;
					}
					
					float int_range = t[j] - t[i];
					float int_value = (time - t[i]);
					// For example, t[i]=1000, t[j]=1500 and time 1250 give 0.5, halfway between
					// the two points.
					float interpolation = int_value / int_range;
					
					Log.d("debug", "Wp: " + i + " int: " + interpolation);
					
					pos.x = x[i]*(1-interpolation) + x[j]*(interpolation);
					pos.y = y[i]*(1-interpolation) + y[j]*(interpolation);
					
					return pos;					
				}
			}
			// Reached only when time is below t[0], that is, for negative times.
			pos.x = 0;
			pos.y = 0;
			return pos;
		}
		
		// spline interpolation
		pos.x = mSpline[0].interpolate(time);
		pos.y = mSpline[1].interpolate(time);
		return pos;		
	}
	
	public boolean update()
	{
		Log.d("debug", "waypoint: " + mTime + " " + t.length);
		
		
		if (mDisabledTime > 0) {
			return super.update();
		}

		
		// Backward play stops at 0 and, in ping-pong, turns forward again.
		if (mAnimMode == MODE_BACKWARD) {
			mTime -= ApplicationThread.DT;
			if (mTime < 0) {
				mTime = 0;
				if (mPingPong) {
					mAnimMode = MODE_FORWARD;
				}
			}
		} else {
			if (mAnimMode == MODE_OFF) {
				// nothing to do, we're waiting
			} else {
				mTime += ApplicationThread.DT;
				// Past the end, loop mode wraps with modulo, so end 2000 and mTime 2100 become
				// 100; other modes clamp to the end. Ping-pong then switches to backward play.
				if (mTime > t[t.length-1]) {
					if (mAnimMode == MODE_LOOP) {
						mTime = (long)(mTime%t[t.length-1]);
					} else {
						// stop at the last position
						mTime = (long)(t[t.length-1]);
					}
					if (mPingPong) {
						mAnimMode = MODE_BACKWARD;
					}
				}
			}
		}
		
		// get position for the current time
		// this already reuses pos and won't allocate memory
		PointF pos = getPosition(mTime);
		
		if (mType == TYPE_MOVING) {
			mObject.x = pos.x;
			mObject.y = pos.y;
		} else {
			// The forcefield types leave the object where it is and give the player ship the
			// object's position and pos, cast to ints.
			GameObject obj = StateGame.singleton.mPlayerShip;
			
			if (mType == TYPE_FORCEFIELD_RECT) {
				obj.forceIntoRect((int)mObject.x, (int)mObject.y, (int)pos.x, (int)pos.y);
			} else if (mType == TYPE_FORCEFIELD_OVAL) {
				// we usually have a forcefield here, we can use the first sprite				
				mObject.mSprite[0].scale_x = pos.x / 40;
				
				obj.forceIntoOval((int)mObject.x, (int)mObject.y, (int)pos.x, (int)pos.y);
			}
		}
		
		return super.update();
	}
}
