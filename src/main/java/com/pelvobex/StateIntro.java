/*
 * Shows the title screen: a background, a text that scrolls along a sine wave and, after a forced
 * viewing time, a blinking prompt; any key or tap then moves to StateMenu, and BACK closes the
 * application.
 */
package com.pelvobex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.view.KeyEvent;

public class StateIntro implements State {

	public static StateIntro singleton;
	public static final long FORCED_VIEW_TIME = 500;
	
	public int xPos;
	
	final String about = "Aliens are attacking your homeland. Too bad, there is no hero around except you! Take your Spaceship and show these Invaders some Laser Blasts!";
	
	public boolean played_sound;
	
	Bitmap mBackground;
	
	long mStartTime;
	
	public StateIntro() {
		
		singleton = this;
	}
	
	// sine wave for the scrolling text
	public int yPos( int x )
	{
		double y = Math.sin( x * 0.5625 * 0.01745329251994329500);
		
		return (int) (190 + y * 60);
	}
	
	public void render(Canvas c) {
		
		c.drawBitmap( mBackground, 0, 0, null);
		
		Paint p = new Paint();
		p.setTextAlign(Align.CENTER);
		
		p.setColor( Color.WHITE );
		p.setTextSize( 20 );
		
		p.setAlpha( 150 );
		c.drawText("www.studio.example", 160, 25, p);
		
		
		

		p.setTextSize( 30 );
		
		p.setAlpha( 255 );
		
		// Letters sit 20 pixels apart starting at xPos; letters left of the screen are skipped,
		// and the loop ends at the first letter past 350.
		for ( int loop = 0; loop < about.length(); loop++ )
		{
			int x = xPos + loop*20;
			int y = yPos( x );
			
			
			
			if ( x < 0 ) continue;			
			if ( x > 350 ) break;
			
			
			c.drawText( about.substring( loop, loop + 1 ), x, y, p);
		}
		
		if( ApplicationThread.T - mStartTime > FORCED_VIEW_TIME )
		{
			p.setColor( Color.RED );
			p.setAlpha( 255 );
			p.setTextSize( 20 );
			
			// The prompt blinks on a 500 cycle, visible during its first half.
			if ( (ApplicationThread.T % 500) < 250 )
				c.drawText("PRESS ANY KEY", 160, 475, p);
			
		}
	}
	
	public void update() {
		if( ApplicationThread.T - mStartTime > FORCED_VIEW_TIME )
		{
			if ( InputManager.singleton.isKeyHit( KeyEvent.KEYCODE_BACK ) )
				Application.singleton.finish();
			
			if (InputManager.singleton.isAnyKeyHit() || InputManager.singleton.isMouseHit())
			
			{
				Button.click();
				StateManager.singleton.changeState( StateMenu.singleton );
				
			}

		}else
		{
			// consume input during the forced view time
			InputManager.singleton.isAnyKeyHit();
			InputManager.singleton.isMouseHit();
		}
		// The text scrolls 2 pixels left per update from the 300 that init sets.
		xPos -= 2;
	}

	public void deInit() {
		mBackground = null;
	}

	@Override
	public void init() {
		mBackground = BitmapFactory.decodeResource( ObjectManager.singleton.mRes, R.drawable.title );
			
		xPos = 300;
		mStartTime = ApplicationThread.getPerfectT();
		
		SoundManager.singleton.playMusic( R.raw.intro, false );
	}

}
