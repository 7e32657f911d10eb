/*
 * Moves an object each tick by a fixed xspeed and yspeed plus speed along its rotation, while the
 * rotation itself turns by rot_speed. After the object has once been on screen, it bounces off the
 * screen bounds up to bounce times. init can point xspeed toward the horizontal middle.
 */
package com.pelvobex;

import android.content.res.XmlResourceParser;

public class AIMovingSimple extends AI {

	public float xspeed;	
	public float yspeed;
	public float speed;
	public float rot_speed;
	boolean move_to_center;
	
	int bounce;
	int bounce_distance;
	
	public void init() {
		if (move_to_center) {
			// 160 is half of the 320 used as the right bound in update; objects right of it get a
			// negative xspeed, others a positive one.
			if (mObject.x > 160) {
				xspeed = -Math.abs(xspeed);
			} else {
				xspeed = Math.abs(xspeed);
			}
		}
	}
	public void deInit() {
	}
	
	public void fromXML(MyParser parser)
	{		
		super.fromXML(parser);
		
		XmlResourceParser xpp = parser.xpp;
    	
    	int count = xpp.getAttributeCount();
    	
		for (int i=0;i<count;i++) {
    		String attr_name = xpp.getAttributeName(i);
    		
    		if(attr_name.equalsIgnoreCase("xspeed"))
        	{
        		xspeed = xpp.getAttributeFloatValue(i, 0);
        	}
    		else if(attr_name.equalsIgnoreCase("yspeed"))
        	{
        		yspeed = xpp.getAttributeFloatValue(i, 0);
        	}
    		else if(attr_name.equalsIgnoreCase("bounce"))
        	{
        		bounce = xpp.getAttributeIntValue(i, 0);
        	}
    		else if(attr_name.equalsIgnoreCase("bounce_distance"))
        	{
        		bounce_distance = xpp.getAttributeIntValue(i, 0);
        	}
    		else if(attr_name.equalsIgnoreCase("speed"))
        	{
        		speed = xpp.getAttributeFloatValue(i, 0);
        	}
    		else if(attr_name.equalsIgnoreCase("rot_speed"))
        	{
        		rot_speed = xpp.getAttributeFloatValue(i, 0);
        	}
    		else if(attr_name.equalsIgnoreCase("move_to_center"))
        	{
        		move_to_center = xpp.getAttributeBooleanValue(i, true);
        	}    		
    	}        		
	}
	
	public AIMovingSimple(GameObject object) {
		super(object);
	}
	
	public AIMovingSimple copy() {
		return new AIMovingSimple(this);
	}
	
	public AIMovingSimple(AIMovingSimple source) {
		super(source);
		xspeed = source.xspeed;
		yspeed = source.yspeed;
		speed = source.speed;	
		
		bounce = source.bounce;
		rot_speed = source.rot_speed;
		
		bounce_distance = source.bounce_distance;
		move_to_center = source.move_to_center;
	}
	
	
	public boolean update()
	{
		// The base countdowns run first, so the tick on which the disabled time runs out also
		// moves the object.
		super.update();
		
		if (mDisabledTime > 0) {
			return true;
		}
		
		
		mObject.mRotation += rot_speed;
		
		mObject.y = mObject.y + yspeed + speed * Helper.sin(mObject.mRotation);
		mObject.x = mObject.x + xspeed + speed * Helper.cos(mObject.mRotation);
		
		
		// Bouncing waits until the object has been on screen, so objects entering from outside are
		// not pushed back before they arrive.
		if (mObject.was_once_on_screen && bounce > 0 && mObject.isOutOfScreen(bounce_distance)) {
			bounce--;
			mObject.forceIntoScreen(bounce_distance);
			
			
			// This check runs after forceIntoScreen. An axis whose position is still beyond the
			// 320 by 400 area, widened by bounce_distance, has its speed reversed.
			if (mObject.x < -bounce_distance || mObject.x > bounce_distance+320) {
				xspeed *= -1;	
			}
			if (mObject.y < -bounce_distance || mObject.y > bounce_distance+400) {
				yspeed *= -1;	
			}
			
			// The speed along the rotation is reversed on every bounce, whichever edge was hit.
			speed *= -1;
		}
		
		return true;
	}
	
}
