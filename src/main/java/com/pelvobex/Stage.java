/*
 * Holds the objects of one stage, loaded from XML, and hands them to ObjectManager once the map
 * reaches each object's creation time. fromXML reads digit-string attributes and loads every
 * depth-3 child element as a GameObject. init resets the stage clock and sets the map speed.
 * update moves the clock forward, runs checkForCreations, and reports a win once nothing is left
 * to spawn or fight.
 */
package com.pelvobex;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Stage {

	final static int MODE_NORMAL = 0;

	final static int MODE_STOP = 1;

	final static int MODE_REPEAT = 2;

    List<GameObject> mObject;
    List<GameObject> mObjectToDelete;

    public String mName;

    public int[] mFrames;

    public float [] mSpeed;

    public int[] mMode;

	public int getFrame(int index) { return mFrames[index]; }

	private int time;

	public static final int STATUS_RUNNING=0;
	public static final int STATUS_LOST=1;
	public static final int STATUS_WIN=2;

	/**
	 * Turns each character into its digit value by subtracting '0'; for example "120" gives 1, 2,
	 * 0.
	 */
	public int [] fromString(String as_string){ int [] f=new int[as_string.length()];
		   for (int j=0;j<as_string.length();j++) { f[j]= as_string.charAt(j)-0x30;}
		return f;
		}


	/**
	 * Uses the same digit decoding scaled by 0.1; for example "15" gives 0.1 and 0.5.
	 */
	public float [] getSpeed(String as_string){ float[] f=new float[as_string.length()];
	   for (int j=0;j<as_string.length();j++) { f[j]= as_string.charAt(j)-0x30; f[j]*=0.1; }
	return f;
	}

	public Stage()
	{
		mObject = new ArrayList<GameObject>();
		mObjectToDelete=new ArrayList<GameObject>();
	}

	public void fromXML(MyParser parser) {

		Log.d("debug", "Stage.fromXML start");
		XmlResourceParser xpp = parser.xpp;
		int attributes;
		attributes = xpp.getAttributeCount();
		String name;
		for(int i = 0; i < attributes; i++)
		       {
		        name = xpp.getAttributeName(i);
		        if (name.equalsIgnoreCase("name")) mName=xpp.getAttributeValue(i);
		        else if (name.equalsIgnoreCase("frames")) mFrames=fromString(xpp.getAttributeValue(i));
		        else if (name.equalsIgnoreCase("speed")) mSpeed=getSpeed(xpp.getAttributeValue(i));
		        else if (name.equalsIgnoreCase("mode")) mMode=fromString(xpp.getAttributeValue(i));
		        }

		boolean stop=false;
		while (stop==false) {
			xpp=parser.nextElement();
			if (xpp==null) { stop=true; continue; }
			else
			  if (xpp.getDepth()==3) {
				// Each object reads its own subtree from the shared parser. Elements deeper than 3
				// are skipped, and one shallower than 3 ends the stage.
				GameObject sp=ObjectManager.singleton.loadObject(xpp.getName());
				sp.fromXML(parser);
				mObject.add(sp);
				Log.d("debug2", "Stage: Object found:"+xpp.getName()+" "+sp.mCreationTime);
			    }
			  else
			     if (xpp.getDepth()<3)
			       {
				   stop=true;
			       }
		}
		parser.paused=true;
		Log.d("debug", "Stage.fromXML end");

	}

	public void render(Canvas c)
	{

	}

	public int update() {
		ApplicationThread.debug_text2="Time: "+time;
		time=time+ApplicationThread.DT;
		checkForCreations();
		// A win needs no living enemy, no object still waiting in this stage, and none queued in
		// ObjectManager for creation.
		if (ObjectManager.singleton.getObjectListByTeam(GameObject.TEAM_ENEMY).isEmpty()
				&& mObject.isEmpty() && ObjectManager.singleton.mObjectsToCreate.isEmpty() )
		{
			return STATUS_WIN;
		}
		return STATUS_RUNNING;
	}

	public void init()
	{
		time=0;
		Log.d("debug", "Stage init: Objects "+mObject.size());
			// Needs the speed attribute to have been present with at least one digit.
			Map.singleton.setSpeed(mSpeed[0]);
	}

	public void checkForCreations()
	{
		for (GameObject obj:mObject)
		{
					// An object is handed over once the map position mY passes its mCreationTime.
					if (Map.singleton.mY> obj.mCreationTime)
					{
						ObjectManager.singleton.addObject(obj);
						mObjectToDelete.add(obj);
			            Log.d("debug2","Stage: Born Object: "+obj.mType+"("+obj.mCreationTime+") at "+obj.x+" "+obj.y);
					}
		 }

		// Removal happens in a second loop because removing from mObject inside the for-each above
		// would throw ConcurrentModificationException.
		for (GameObject obj:mObjectToDelete)
		{
					mObject.remove(obj);

		 }
		mObjectToDelete.clear();
	}

	public void deInit()
	{
		mObject.clear(); mObject=null;
		Log.d("debug","Stage deInit");
	}
}
