/*
 * Steers a homing object. getTarget picks the nearest living object within the activation distance
 * that is not a shot, from the object's own team or the other one. update turns the rotation
 * toward that target by at most mMaxRotChange per tick while speed grows by mAcceleration up to
 * mMaxSpeed. Each tick that isn't disabled moves the object along its current rotation, even
 * without a target. init resets speed to mStartSpeed, and activation_lifetime counts down to the
 * object's death once a target is held.
 */
package com.pelvobex;

import android.content.res.XmlResourceParser;

import java.util.List;

public class AIMovingGuided extends AI {
	/**
	 * Set by getTarget; null while nothing valid is in range.
	 */
	GameObject mTarget;

	public int mActivationDistanceSquared;
	public boolean isActive;
	public boolean mAimAtEnemyTeam;
	public float speed;
	public float mMaxSpeed;
	public float mAcceleration;
	public float mStartSpeed;
	public float mMaxRotChange;
	
	public int update_time;
	public int mActivationLifeTime;
	public boolean directly_move_to_target;
	
	public AIMovingGuided(GameObject object) {
		super(object);
		
		// -1 means no lifetime limit; only values of 0 or more are counted down.
		mActivationLifeTime = -1;
		
	}
	
	public void init() {
		speed = mStartSpeed;
		isActive = false;
		update_time = 0;
	}
	
	public void deInit() {
		speed = 0;
	}
	
	public AIMovingGuided copy() {
		return new AIMovingGuided(this);
	}
	
	public AIMovingGuided(AIMovingGuided source)
	{
		super(source);
		
		mMaxRotChange = source.mMaxRotChange;
		mAimAtEnemyTeam = source.mAimAtEnemyTeam;
		
		mStartSpeed = source.mStartSpeed;
		mAcceleration = source.mAcceleration;
		mMaxSpeed = source.mMaxSpeed;
		mActivationDistanceSquared = source.mActivationDistanceSquared;
		mActivationLifeTime = source.mActivationLifeTime;
		
		update_time = source.update_time;
		mTarget = source.mTarget;
		
		isActive = source.isActive;
		speed = source.speed;
		directly_move_to_target = source.directly_move_to_target;
	}
	
	public void fromXML(MyParser parser)
	{		
		super.fromXML(parser);
		
		XmlResourceParser xpp = parser.xpp;
    	
    	int count = xpp.getAttributeCount();
    	
		for (int i=0;i<count;i++) {
    		String attr_name = xpp.getAttributeName(i);
        	
        	if(attr_name.equalsIgnoreCase("max_rot_change"))
        	{
        		mMaxRotChange = xpp.getAttributeFloatValue(i, 0);
        	}
        	else if(attr_name.equalsIgnoreCase("start_speed"))
        	{
        		mStartSpeed = xpp.getAttributeFloatValue(i, 0);
        	}
        	else if(attr_name.equalsIgnoreCase("acceleration"))
        	{
        		mAcceleration = xpp.getAttributeFloatValue(i, 0);
        	}
        	
        	else if(attr_name.equalsIgnoreCase("max_speed"))
        	{
        		mMaxSpeed = xpp.getAttributeFloatValue(i, 0);
        	}
        	else if(attr_name.equalsIgnoreCase("activation_distance"))
        	{
        		// The distance is squared once here so that getTarget can compare squared
        		// distances without a square root; for example, 50 becomes 2500.
        		mActivationDistanceSquared = xpp.getAttributeIntValue(i, 0);
        		mActivationDistanceSquared *= mActivationDistanceSquared;
        	}
        	else if(attr_name.equalsIgnoreCase("activation_lifetime"))
        	{
        		mActivationLifeTime = xpp.getAttributeIntValue(i, 0);
        	}

        	else if(attr_name.equalsIgnoreCase("aim_at_enemy"))
        	{
        		mAimAtEnemyTeam = xpp.getAttributeBooleanValue(i, false);
        	}
        	else if(attr_name.equalsIgnoreCase("directly_move_to_target"))
        	{
        		directly_move_to_target = xpp.getAttributeBooleanValue(i, false);
        	}        	
    	}
	}

	
	
	public boolean update()
	{
		if (mDisabledTime > 0) {
			return super.update();
		}
		
		// getTarget sets both mTarget and isActive before they are read below.
		getTarget();
		
		if (mTarget != null) {
			if (directly_move_to_target) {
				// In this mode the object snaps straight onto the target's position and skips
				// rotation and speed.
				mObject.x = mTarget.x;
				mObject.y = mTarget.y;
				
				return super.update();
			}
			
			
			
			if (isActive) {
				// count down the lifetime once activated
				if (mActivationLifeTime >= 0) {		
					mActivationLifeTime -= ApplicationThread.DT;
					
					// Below zero the object dies, but it is still moved at the end of this tick.
					if (mActivationLifeTime < 0) {
						mObject.die(true);
					}
				}
				
				
				// Speed rises by mAcceleration per tick, not scaled by DT, and is then capped at
				// mMaxSpeed.
				speed += mAcceleration;
				if (speed > mMaxSpeed) {
					speed = mMaxSpeed;
				}
				
				
				// the following code deals with rotation
				float should = Helper.atan2(mTarget.y - mObject.y, mTarget.x - mObject.x);
				float diff = mObject.mRotation - should;
		
				// Bringing diff into the range -180 to 180 makes the object turn the shorter way.
				// For example, rotation 350 and heading 10 give diff 340, which becomes -20, so
				// the rotation increases.
				diff = diff%360;
				if (diff < -180) {
					diff += 360;
				} else if (diff > 180) {
					diff -= 360;
				}
				
				// The turn is limited to mMaxRotChange degrees per tick; within that limit the
				// rotation snaps to the exact heading.
				if (diff < -mMaxRotChange) {
					mObject.mRotation += mMaxRotChange;
				} else if (diff > mMaxRotChange) {
					mObject.mRotation -= mMaxRotChange;					
				} else {
					mObject.mRotation = should;
				}
				
				
				
			}
		}
		
		
		// Without a target the object keeps flying straight at its current speed and heading.
		mObject.x += Helper.cos(mObject.mRotation)*speed;
		mObject.y += Helper.sin(mObject.mRotation)*speed;
		
		return super.update();
	}
	
	
	
	void getTarget() {
		// After init, update_time is 0, so the decrement gives -1, the search runs and the counter
		// returns to 0. The early return only fires while update_time is 11 or more.
		update_time--;
		if (update_time >=10) {
			return;
		}
		update_time = 0;
		
		
		
		int team = mObject.mTeam;
		
		if (mAimAtEnemyTeam) {
			// 1-team maps team 0 to 1 and team 1 to 0.
			team = 1-team;
		}		
		List<GameObject> targetlist = ObjectManager.singleton.getObjectListByTeam(team);

		// Starting value for the nearest-so-far search. Candidates must also lie within
		// mActivationDistanceSquared, so with an activation distance up to 10000 this bound never
		// excludes one.
		float smallest = 100000000;
		GameObject obj_smallest = null;
		
		for (GameObject obj: targetlist) {
			if (obj.mClass != GameObject.CLASS_SHOT) {
				float diff_x = obj.x - mObject.x;
				float diff_y = obj.y - mObject.y;
				
				float diff = diff_x*diff_x+diff_y*diff_y;
	
				if (diff < mActivationDistanceSquared) {
					if (diff < smallest) {
						if (obj.mHP > 0) {
							obj_smallest = obj;
							smallest = diff;
						}
					}
				}
			}
		}
		
		// With no candidate the target is cleared, which stops steering and the lifetime countdown
		// until something comes into range.
		if (obj_smallest == null) {
			// no active target
			isActive = false;
			mTarget = null;
			return;
		}
		
		isActive = true;
		mTarget = obj_smallest;
		return;
	}
	
}
