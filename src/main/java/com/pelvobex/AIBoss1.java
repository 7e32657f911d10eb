/*
 * Runs a boss state machine on the object's first sprite. After mBeginTime it plays forward to
 * mFrameClosed and stays closed and invincible for mClosedTime. It then opens, fires mShootType
 * every mShootDelay while open for mOpenTime, and plays backward to the closed frame again. The
 * time field measures the current phase and is reset on each change, while time_shoot runs on its
 * own. TOTAL_COUNT counts live instances through init and deInit.
 */
package com.pelvobex;

import android.content.res.XmlResourceParser;

public class AIBoss1 extends AI {
		
	public int mBeginTime;
	public int mOpenTime;
	public int mClosedTime;
	
	public int mShootDelay;
	public String mShootType;
	/**
	 * Shared by all instances and raised in init and lowered in deInit, so each boss needs exactly
	 * one call of each to keep the count right.
	 */
	public static int TOTAL_COUNT = 0;
	public static int OFFSET = 1000;
	public int mFrameClosed;
	public int time;
	public int time_shoot;
	public int state;
	
	public static final int STATE_BEGIN = 0;
	public static final int STATE_CLOSED = 1;
	public static final int STATE_OPEN = 2;
	
	public boolean mAimOnPlayer;
	
	
	public void init() {
		TOTAL_COUNT++;
		state = STATE_BEGIN;
	}
	
	public void deInit() {
		TOTAL_COUNT--;
	}
	
	
	public AIBoss1 copy() {
		return new AIBoss1(this);
	}
	
	public void loadNeededBitmaps() {
		// Preloads the bitmaps of the shot template named by shoot_type, so fromXML must have set
		// mShootType before this runs.
		ObjectManager.singleton.loadBitmapsForObject(ObjectManager.singleton.mBaseObjects.get(mShootType));		
	}
	
	
	public void fromXML(MyParser parser)
	{		
		super.fromXML(parser);
		
		XmlResourceParser xpp = parser.xpp;
    	
    	int count = xpp.getAttributeCount();
    	
		for (int i=0;i<count;i++) {
    		String attr_name = xpp.getAttributeName(i);
    		
    		if(attr_name.equalsIgnoreCase("shoot_delay"))
        	{
        		mShootDelay = xpp.getAttributeIntValue(i, 0);
        	}
    		else if(attr_name.equalsIgnoreCase("open_time"))
        	{
        		mOpenTime = xpp.getAttributeIntValue(i, 0);
        	}
    		else if(attr_name.equalsIgnoreCase("begin_time"))
        	{
        		mBeginTime = xpp.getAttributeIntValue(i, 0);
        	}
    		else if(attr_name.equalsIgnoreCase("closed_time"))
        	{
        		mClosedTime = xpp.getAttributeIntValue(i, 0);
        	}
    		
    		else if(attr_name.equalsIgnoreCase("shoot_type"))
    		{
    			mShootType = xpp.getAttributeValue(i);    			
    		}
    		else if(attr_name.equalsIgnoreCase("frame_closed"))
    		{
    			mFrameClosed = xpp.getAttributeIntValue(i, 0);    			
    		}
    		
    		else if(attr_name.equalsIgnoreCase("aim_on_player"))
    		{
    			mAimOnPlayer = xpp.getAttributeBooleanValue(i, false);    			
    		}
    	}        		
	}
	
	

	/**
	 * Class Standard Constructor
	 *  
	 */
	public AIBoss1(GameObject object) {
		super(object);
	}
	
	
	public AIBoss1(AIBoss1 source) {
		super(source);
		mShootDelay = source.mShootDelay;
		mOpenTime = source.mOpenTime;
		mClosedTime = source.mClosedTime;
		
		mBeginTime = source.mBeginTime;
		
		mShootType = source.mShootType;
		mFrameClosed = source.mFrameClosed;
		
		// time_shoot is not copied, so a copy starts its shot timer at 0.
		time = source.time;
		state = source.state;        
		
		mAimOnPlayer = source.mAimOnPlayer;                
	}
	
	public boolean update()
	{
		final Sprite sp = mObject.mSprite[0];
		
		
		time += ApplicationThread.DT;
		time_shoot += ApplicationThread.DT;

		switch (state) {
		case STATE_BEGIN:
			// While beginning, collision stays off and mInvincible is set to mClosedTime again on
			// every tick.
			mObject.mInvincible = mClosedTime;
			mObject.mCollisionType = GameObject.COLLISION_OFF;
			
			if (time > mBeginTime) {
				sp.mAnimMode = Sprite.MODE_FORWARD;
				// The forward animation runs until the frame reaches mFrameClosed. The frame is
				// then pinned there and the closed phase starts with time reset. For example, with
				// begin_time 2000, frame 0 is held for the first 2000 ms.
				if (sp.frame >= mFrameClosed) {
					sp.mAnimMode = Sprite.MODE_OFF;
					sp.frame = mFrameClosed;
					state =  STATE_CLOSED;
					mObject.mInvincible = mClosedTime;
					time = 0;
				}				
			} else {
				// make sure it's not open (from animmode frame)
				sp.frame = 0;
				sp.mAnimMode = Sprite.MODE_OFF;
			}
			break;
		case STATE_CLOSED:
			mObject.mCollisionType = GameObject.COLLISION_OFF;
			sp.frame = mFrameClosed;
			mObject.mInvincible = mClosedTime;
			sp.mAnimMode = Sprite.MODE_OFF;
			// After mClosedTime ms in the closed state, the sprite starts playing forward and the
			// boss opens.
			if (time > mClosedTime) {
				sp.mAnimMode = Sprite.MODE_FORWARD;
				state =  STATE_OPEN;
				time = 0;
			}
			break;
		case STATE_OPEN:
			// Only the open state turns collision on and clears invincibility, so the boss can be
			// hit only here.
			mObject.mCollisionType = GameObject.COLLISION_QUADRAT;
			mObject.mInvincible = 0;
			
			// time_shoot counts in every state, so the first shot can fire at once on opening if
			// mShootDelay has already passed.
			if (time_shoot > mShootDelay) {
				float rot = 0;
				// rot stays 0 unless aim_on_player is set; with it, the shot is turned toward the
				// player ship.
				if (mAimOnPlayer) {
					rot = mObject.getRotationTo(StateGame.singleton.mPlayerShip);					
				}
				mObject.shoot(mShootType, 0, rot);
				time_shoot = 0;
			}
			// The open phase lasts mOpenTime. After that, MODE_BACKWARD plays back until the frame is back
			// at mFrameClosed.
			if (time > mOpenTime) {
				// Once the open time has passed, the sprite plays backward. When the frame falls
				// to mFrameClosed or below, the boss closes again with a fresh closed timer.
				sp.mAnimMode = Sprite.MODE_BACKWARD;
				if (sp.frame <= mFrameClosed) {
					sp.mAnimMode = Sprite.MODE_OFF;
					sp.frame = mFrameClosed;
					state =  STATE_CLOSED;
					mObject.mInvincible = mClosedTime;
					time = 0;
				}
			} else {
				sp.mAnimMode = Sprite.MODE_FORWARD;
			}
			break;
		}
		
		return true;
	}	
}
