/*
 * Base behaviour attached to a GameObject: fromXML reads enable_after and disable_after into two
 * millisecond countdowns, and update lowers both by ApplicationThread.DT each tick. Subclasses
 * call super.update and skip their own work while mDisabledTime is above zero.
 */
package com.pelvobex;

import android.content.res.XmlResourceParser;

public class AI {
	public GameObject mObject;
	public int mDisabledTime;		// will be counted down, will run when countdown is <=0
	public int mDisabledAfter;		// will be counted down, will disable when countdown is <=0
	
	public String mClassName;
		
	public void init() { }
	public void loadNeededBitmaps() { }	
	public void deInit() { }
		
	public AI(GameObject object)
	{
		mObject = object;
		mDisabledTime = 0;
		// -1 means never disable; update only counts mDisabledAfter down when it differs from -1.
		mDisabledAfter = -1;
		
		mClassName = "";
	}
	
	public AI(AI source)
	{
		mObject = source.mObject;
		mDisabledTime = source.mDisabledTime;
		mDisabledAfter = source.mDisabledAfter;        
		
		mClassName = source.mClassName;
	}
	
	public AI copy() {
		return new AI(this);
	}
	
	public void fromXML(MyParser parser)
	{		
		XmlResourceParser xpp = parser.xpp;
    	
    	int count = xpp.getAttributeCount();
    	
		for (int i=0;i<count;i++) {
    		String attr_name = xpp.getAttributeName(i);
    		
    		if(attr_name.equalsIgnoreCase("enable_after"))
        	{
        		mDisabledTime = xpp.getAttributeIntValue(i, 0);
        	}
    		else if(attr_name.equalsIgnoreCase("disable_after"))
        	{
        		mDisabledAfter = xpp.getAttributeIntValue(i, 0);
        	}
    	}        		
	}
	
	public boolean update() {
		mDisabledTime -= ApplicationThread.DT;
		
		
		if (mDisabledAfter != -1) {
			mDisabledAfter -= ApplicationThread.DT;
			if (mDisabledAfter <=0) {
				// The countdown stays at 0, not -1, so this branch runs again every later tick and
				// resets the disable timer to 5000 each time, which keeps the object disabled for
				// good.
				mDisabledAfter = 0;
				
				// keep the object disabled
				mDisabledTime = 5000;
			}
		}
		
		
		return true;
	}
}
