/*
 * Float trigonometry helpers that take and return angles in degrees rather than radians.
 */
package com.pelvobex;

public class Helper {
	
	public static final float DEGREETORAD = 0.017453292f;
	public static final float RADTODEGREE = 57.29578f;
	public static float sin(float angle){
		return (float)Math.sin(DEGREETORAD*angle);
	}
	public static float cos(float angle){
		return (float)Math.cos(DEGREETORAD*angle);
	}
	/**
	 * Result is in degrees, in the range -180 to 180; the first argument is the y part.
	 */
	public static float atan2(float oben, float unten){
		return (float)(RADTODEGREE*Math.atan2(oben,unten));
	}
}
