/*
 * Animated bitmap sprite whose frames are image ids looked up through ObjectManager.singleton. It
 * can be centred and scaled. fromXML reads attributes and the frame elements that follow into the
 * parallel arrays mImageIndex and mFrameTime. init applies the counter offset and creates the
 * bounding-box Rect. update moves the frame forward by elapsed time under the current animation
 * mode, and render draws the current frame. The copy constructor gives the copy its own frame
 * arrays, so copies animate independently.
 */
package com.pelvobex;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Sprite {

	/**
	 * Polar form of the position, the distance and angle from the origin, recomputed from x and y
	 * while fromXML reads attributes.
	 */
	public float dist,rot;

	public int frame;
	/**
	 * Time spent so far on the current frame; update compares it with mFrameTime[frame].
	 */
	protected int frame_counter;

	public float rotation;

	public boolean mCanRotate;

	public float x,y;

	public boolean mCentered;
	public boolean mVisible;

	public float scale_x,scale_y;

	/**
	 * Parallel arrays with one entry per frame: the image resource id and the display time. update
	 * indexes both with frame, so both need at least frame+1 entries.
	 */
	public int[]mImageIndex;
	public int[]mFrameTime;

	public int mDefaultFrameTime;

	protected int mAnimMode;

	public String mName;

	public final static int MODE_OFF=0;
    public final static int MODE_LOOP=1;
    public final static int MODE_FORWARD=2;
    public final static int MODE_BACKWARD=3;
    public final static int MODE_PINGPONG=4;

	/**
	 * setAnimMode stores MODE_PINGPONG as MODE_FORWARD plus this flag. update then switches the
	 * mode between forward and backward at each end.
	 */
	protected boolean mPingPong;

    /**
     * Only init creates this Rect, and the copy constructor leaves it null. init must therefore
     * run before getBoundingBox, on copies as well.
     */
    Rect mBoundingBox;
	public int frame_counter_offset;

	public Sprite() {
        mBoundingBox=null;
		scale_x=1;
		scale_y=1;
		mCentered=true;
		mVisible=true;
        }

    /**
     * Copies every field except mBoundingBox and gives both frame arrays new storage. The source
     * must already hold both arrays, and its mFrameTime must be at least as long as mImageIndex.
     */
    public Sprite(Sprite obj) {
	    this.scale_x=obj.scale_x;
	    this.scale_y=obj.scale_y;
		this.frame_counter=obj.frame_counter;
	    this.x=obj.x;
	    this.y=obj.y;
	    this.dist=obj.dist;
	    this.rot=obj.rot;
	    this.mAnimMode=obj.mAnimMode;
	    this.mDefaultFrameTime=obj.mDefaultFrameTime;
	    this.frame=obj.frame;
	    this.mPingPong=obj.mPingPong;
	    this.rotation=obj.rotation;
	    this.mCanRotate=obj.mCanRotate;
	    this.mCentered=obj.mCentered;
	    this.mVisible=obj.mVisible;
	    this.mName=obj.mName;
	    this.frame_counter_offset=obj.frame_counter_offset;

	    this.mImageIndex=new int[obj.mImageIndex.length];
	    this.mFrameTime=new int[obj.mFrameTime.length];
		for (int i=0;i<this.mImageIndex.length;i++) {
			this.mImageIndex[i]=obj.mImageIndex[i];
			this.mFrameTime[i]=obj.mFrameTime[i];
			}

		}


/**
 * Fills the unscaled frame rectangle at x,y plus ox,oy. When centred, the corner moves up and left
 * by half the bitmap size, using integer halves. Example: a 40-wide centred frame with x=100 and
 * ox=0 gives left 80 and right 120. Every call refills and returns the same Rect.
 */
public Rect getBoundingBox(int ox,int oy) {
	int offset_x,offset_y;
	offset_x=(mCentered?-getBitmap(frame).getWidth()/2:0);
	offset_y=(mCentered?-getBitmap(frame).getHeight()/2:0);
	offset_x=offset_x+ox;
	offset_y=offset_y+oy;
    mBoundingBox.left 	= (int) (x + offset_x);
    mBoundingBox.top 	= (int) (y + offset_y);
    mBoundingBox.right 	= (int) (x + getBitmap(frame).getWidth() + offset_x);
    mBoundingBox.bottom = (int) (y + getBitmap(frame).getHeight() + offset_y);
	return mBoundingBox;
	}

/**
 * Returns null for a frame outside the image array, and render checks for that before drawing.
 */
public Bitmap getBitmap(int frame) {
	if ((frame>=0) && (frame<mImageIndex.length))
		return ObjectManager.singleton.getBitmap(mImageIndex[frame]);
	else
		return null;
	}

  public void init() {
      // The offset is added on every init call, so a sprite with frame_offset starts partway into
      // its first frame.
      frame_counter+=frame_counter_offset;
      if (mBoundingBox==null) mBoundingBox=new Rect();
  }

  public void deInit() {
	  for (int i=0;i<mImageIndex.length;i++) {
		  mImageIndex[i]=0;
		  mFrameTime[i]=0;
		  }
	  mImageIndex=null; mFrameTime=null;
  }
	public int getAnimMode() {
		return mAnimMode;
		}

	 /**
	  * getAnimMode therefore never returns MODE_PINGPONG; it returns forward or backward instead.
	  */
	 public void setAnimMode(int mode) {

    	 if (mode==MODE_PINGPONG) {
    		 mAnimMode=MODE_FORWARD; mPingPong=true;
    	 } else {
    		 mAnimMode=mode; mPingPong=false;
    	 }

     }


	/**
	 * Reads the current element's attributes, then consumes the following elements whose names
	 * start with frame. Each such element adds one image, defaulting to R.drawable.player, and one
	 * time, defaulting to mDefaultFrameTime. Any other element, or the end of input, stops the
	 * loop.
	 */
	public void fromXML(MyParser parser) {
		Log.d("debug", "Sprite.fromXML start");
		boolean stop=false;
		XmlResourceParser xpp = parser.xpp;
		int attributes = xpp.getAttributeCount();
		String name;
		for(int i = 0; i < attributes; i++)
		       {
		        name = xpp.getAttributeName(i);
		       if (name.equalsIgnoreCase("anim_mode")) setAnimMode(xpp.getAttributeIntValue(i, 0));
		       else if (name.equalsIgnoreCase("frame_time")) mDefaultFrameTime=xpp.getAttributeIntValue(i, 1000);
	           else if (name.equalsIgnoreCase("rotation")) rotation=xpp.getAttributeIntValue(i, 0);
		       else if (name.equalsIgnoreCase("can_rotate")) mCanRotate=xpp.getAttributeBooleanValue(i, false);
		       else if (name.equalsIgnoreCase("frame")) frame=xpp.getAttributeIntValue(i,0);
		       else if (name.equalsIgnoreCase("x")) x=xpp.getAttributeIntValue(i,0);
		       else if (name.equalsIgnoreCase("y")) y=xpp.getAttributeIntValue(i,0);
               else if (name.equalsIgnoreCase("centered")) mCentered=xpp.getAttributeBooleanValue(i,false);
               else if (name.equalsIgnoreCase("visible")) mVisible=xpp.getAttributeBooleanValue(i,true);
               else if (name.equalsIgnoreCase("name")) mName=xpp.getAttributeValue(i);
               else if (name.equalsIgnoreCase("frame_offset")) frame_counter_offset=xpp.getAttributeIntValue(i,0);
               else if (name.equalsIgnoreCase("scale_x")) scale_x=xpp.getAttributeFloatValue(i,0);
               else if (name.equalsIgnoreCase("scale_y")) scale_y=xpp.getAttributeFloatValue(i,0);
		       // Runs after every attribute, so the final dist and rot come from the last x and y
		       // read.
		       dist=(float) Math.sqrt(x*x+y*y);
		       rot=Helper.atan2(y, x);
		       }

		List<Integer> temp=new ArrayList<Integer>();
		List<Integer> temp_frametime=new ArrayList<Integer>();
		while (stop==false) {
			xpp=parser.nextElement();
			if (xpp==null) { stop=true; continue; }
			else
			  if (xpp.getName().startsWith("frame")) {
			    attributes = xpp.getAttributeCount();
			    for(int i = 0; i < attributes; i++)
			       {
			        name = xpp.getAttributeName(i);
			       if (name.equalsIgnoreCase("image")) {
			    	   temp.add(xpp.getAttributeResourceValue(i, R.drawable.player));
			        }
		           else if (name.equalsIgnoreCase("time")) {
			    	   temp_frametime.add(xpp.getAttributeIntValue(i, mDefaultFrameTime));
			        }
			   	           }
			    // Adds the default time when a frame element has no time attribute, keeping the
			    // time list aligned with the image list.
			    if (temp_frametime.size()<temp.size()) temp_frametime.add(mDefaultFrameTime);
			  }
			  else
			  {
				  stop=true;
			  }
		}
		// If the existing arrays are longer than the new list, their tail is kept. For example, 4
		// old frames and 2 new ones give the 2 new entries followed by old entries 2 and 3.
		if ((mImageIndex!=null) && (mImageIndex.length>temp.size())) {
			for (int i=temp.size();i<mImageIndex.length;i++) { temp.add(mImageIndex[i]); temp_frametime.add(mFrameTime[i]); }
			}
		mImageIndex=new int[temp.size()];
		mFrameTime=new int[temp_frametime.size()];
		int count=0;
		for (int t:temp) {
			mImageIndex[count++]=t;
		};
		temp.clear();
		count=0;
		for (int t:temp_frametime) {
			mFrameTime[count++]=t;
		}
		temp_frametime.clear();
		// A backward animation starts on the last frame. With no frames this gives -1, which the
		// next line clamps to 0.
		if (mAnimMode==MODE_BACKWARD) frame=mImageIndex.length-1;
		if (frame<0) frame=0;
		parser.paused=true;
		Log.d("debug", "Sprite.fromXML end");
	}

	public void render(Canvas c, float dx, float dy, Paint p) {
		if (mVisible && getBitmap(frame)!=null) {
			float ox,oy;
			if (mCentered) {
				// Uses the scaled size so the scaled image is centred on dx,dy. Example: width 40,
				// scale 2 and dx 100 give ox 60, and the 80-wide image spans 60 to 140.
				ox=dx-scale_x*getBitmap(frame).getWidth()/2f;
				oy=dy-scale_y*getBitmap(frame).getHeight()/2f;
			} else {
				ox=dx;
				oy=dy;
			}
			c.save();
			// Scaling about ox,oy keeps the drawn top-left corner at ox,oy. save and restore limit
			// the scale to this one draw.
			c.scale(scale_x, scale_y, ox, oy);
			c.drawBitmap(getBitmap(frame), ox, oy, p);
			c.restore();
		}
	}

	public void update() {
		if (mVisible) {
			// one update tick is 10 ms of animation time
			frame_counter+=ApplicationThread.DT;
			// The counter resets to zero instead of carrying the excess, so each call moves at
			// most one frame. MODE_OFF still adds up time but never changes the frame.
			if (frame_counter>mFrameTime[frame]) {
				frame_counter=0;
				if (mAnimMode==MODE_LOOP) {
					frame++;
					if (frame>mImageIndex.length-1) frame=0;
				} else if (mAnimMode==MODE_FORWARD) {
					frame++;
					if (frame>mImageIndex.length-1) {
						frame=mImageIndex.length-1;
						// ping-pong turns around at the last frame
						if (mPingPong) {
							// Steps back so the last frame is not shown twice. With three frames,
							// frame 2 goes to 3, is clamped to 2, then becomes 1, and the mode
							// turns backward. A single-frame sprite stays at 0 and only switches
							// mode.
							if (mImageIndex.length>1) frame--;
							mAnimMode=MODE_BACKWARD;
						}
					}
				} else if (mAnimMode==MODE_BACKWARD) {
					frame--;
					if (frame<0) {
						frame=0;
						// ping-pong turns around at the first frame
						if (mPingPong) {
							if (mImageIndex.length>1) frame++;
							mAnimMode=MODE_FORWARD;
						}
					}
				}
			}
		}
	}
}
