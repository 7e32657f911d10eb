/*
 * Runs one level of the shooter as a State. init reads the difficulty limits and loads the player
 * ship, the map and the control-panel bitmaps. update flies the ship in before the map starts,
 * then handles a win or a loss, taps and keys, ship movement, respawn, debug keys and shield
 * drain. render draws the clipped playfield and the score, with the control panel beneath them.
 * The counters for lives, shots and shield change through the add-extra methods, killPlayer and
 * activateShield, which all call updateGUI. A StateManager calls init before update or render, and
 * deInit on leaving, which also resets mGameFinished so the next init starts a running game.
 */
package com.pelvobex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.KeyEvent;

public class StateGame implements State {

	static final boolean DEBUG = false;
	
	public static final int TIME_COUNTER = 500;
	public static final int TIME_VICTORY = 1000;
	
	public static StateGame singleton;
	
	public static int MAX_LIFES = 5;	
	public static int MAX_SHIELDS = 5000;	
	public static int MAX_SHOOTS = 5;
	
	/**
	 * HP of a freshly loaded player ship, copied into each respawned ship.
	 */
	public int mDefaultHP;
	public boolean mShieldIsActive;
	
	public Bitmap[] mButtonShieldImage;
	public Bitmap[] mButtonShootImage;
	public Bitmap mStatusLifeImage;
	public Bitmap mStatusShieldImage;
	public Bitmap mStatusLaserImage;
	
	/**
	 * Destination rectangles of the laser and shield status bars; init fixes left, top and bottom,
	 * and render sets right from the remaining count on each draw.
	 */
	static Rect rect_laser = new Rect();
	public static Rect rect_shield = new Rect();
	
	private int debug_t_x;
	int debug_t_y;
	// the last tap in map coordinates, for Map's debug overlay
	float db_lx;
	float db_ly;
	
	public Bitmap[] mCounter;
	public Bitmap mLose;
	public Bitmap mWin;
	
	public long mStatistic_Points;
	
	public int mLifes;
	public long mFrame;
	public int mMapIndex;
	/**
	 * Once set to lost or won, update uses this in place of the map's status, so the end sequence
	 * keeps going on later passes.
	 */
	public int mGameFinished;

	public int mShootActions;
	public int mShieldActions;
	
	/**
	 * Countdown that init starts at 1000; update lowers it by ApplicationThread.DT on each pass
	 * once the ship has reached its start point, and the map starts when it drops below zero.
	 */
	int can_start;
	private float new_x;
	private float new_y;
	/**
	 * Difference between the ship position and the accumulated pointer movement, taken at the last
	 * press; update adds it back to MouseMoveX and MouseMoveY so the ship follows drags relative
	 * to where it was.
	 */
	private float offsetx;
	private float offsety;
	boolean started;
	private boolean cheat_speed;
	Paint mPaintScore;
	GameObject mShield;
	boolean cheat_invincible;
	/**
	 * Count of pending control-panel redraws; updateGUI sets it to 2 and render lowers it after
	 * drawing the panel.
	 */
	int needButtonRender;
	private boolean mControlsEnabled;
	GameObject mPlayerShip;
	Map mMap;
	boolean mPause;
	MediaPlayer mp;
	
	/**
	 * Registers this instance as the singleton and prepares the score paint; all bitmaps are
	 * loaded later by init.
	 */
	public StateGame()
	{
		singleton = this;
		mButtonShieldImage = new Bitmap[2];
    	mButtonShootImage = new Bitmap[2];
    	mCounter = new Bitmap[3];
    	mPause = false;
	
    	mPaintScore = new Paint();
        mPaintScore.setColor(Color.WHITE);
        mPaintScore.setTextSize( 20 );
        mPaintScore.setTextAlign(Align.LEFT);
	}
	/**
	 * Drops the bitmap and object references so they can be collected, and resets mGameFinished so
	 * a stale win or loss does not carry into the next game.
	 */
	public void deInit() {
		ObjectManager.singleton.deInit();
		
		mPlayerShip = null;
		mMap = null;
		
		mButtonShieldImage[0] = null;
    	mButtonShieldImage[1] = null;
    
    	mButtonShootImage[0] = null;
    	mButtonShootImage[1] = null;
    
    	mStatusLifeImage = null;
    	mStatusShieldImage = null;
    	mStatusLaserImage = null;
    	
    	mCounter[0] = null;
    	mCounter[1] = null;
    	mCounter[2] = null;
    	
    	mWin = null;
    	mLose = null;
    	mShield = null;
    	mGameFinished = Stage.STATUS_RUNNING;
		System.gc();
	}

	public void init() {
		
		rect_laser.left = 76;
		rect_laser.top = 448;
		rect_laser.bottom = 472;
		
		rect_shield.left = 168;
		rect_shield.top = 448;
		rect_shield.bottom = 472;
		
		// The limits are static, so a difficulty that matches none of the three cases keeps the
		// values from the previous game.
		switch(StateOptions.mDifficulty)
		{
			case StateOptions.DIFFICULTY_EASY:
				MAX_SHIELDS = 5000;
				MAX_SHOOTS = 5;
				MAX_LIFES = 5;
			break;
			case StateOptions.DIFFICULTY_MEDIUM:
				MAX_SHIELDS = 5000;
				MAX_SHOOTS = 3;
				MAX_LIFES = 3;
			break;
			case StateOptions.DIFFICULTY_HARD:
				MAX_SHIELDS = 5000;
				MAX_SHOOTS = 3;
				MAX_LIFES = 2;
			break;
		}
		
		mShieldActions = MAX_SHIELDS; 
		mShootActions = MAX_SHOOTS;
		mLifes = MAX_LIFES;
		
		ObjectManager.singleton.init();
		
    	 // mDefaultHP is read from this freshly loaded ship before anything can damage it.
    	 mPlayerShip = ObjectManager.singleton.loadObject("player");
    	 mDefaultHP = mPlayerShip.mHP;
    	 mMap = new Map();
    	 
    	 // mMapIndex is not set here; whatever value it holds when init runs picks the map.
    	 mMap.load(mMapIndex);
    	 
    	 ObjectManager.singleton.addObject(mPlayerShip);
    	 needButtonRender = 2;
    	 
    	 Resources res = ObjectManager.singleton.mRes;
    	 
    	 mButtonShieldImage[0] = BitmapFactory.decodeResource(res, R.drawable.controlpanel_right_off);
    	 mButtonShieldImage[1] = BitmapFactory.decodeResource(res, R.drawable.controlpanel_right_on);
    	 mButtonShootImage[0] = BitmapFactory.decodeResource(res, R.drawable.controlpanel_left_off);
    	 mButtonShootImage[1] = BitmapFactory.decodeResource(res, R.drawable.controlpanel_left_on);   	 
    	 
    	 mStatusLifeImage = BitmapFactory.decodeResource(res, R.drawable.controlpanel_life);   	 
    	 mStatusShieldImage = BitmapFactory.decodeResource(res, R.drawable.controlpanel_shield);
    	 mStatusLaserImage = BitmapFactory.decodeResource(res, R.drawable.controlpanel_blaster);
    	 
    	 mCounter[0] = BitmapFactory.decodeResource(res, R.drawable.counter_1);
    	 mCounter[1] = BitmapFactory.decodeResource(res, R.drawable.counter_2);
    	 mCounter[2] = BitmapFactory.decodeResource(res, R.drawable.counter_3);
    
    	 mWin = BitmapFactory.decodeResource(res, R.drawable.victory);
    	 mLose = BitmapFactory.decodeResource(res, R.drawable.gameover);
    	 
    	 Log.d( "debug", "StateGame initialized");
    	 
    	 mFrame = 0;
    	 
    	 // The ship starts below the 400-pixel playfield; the fly-in in update moves it to its
    	 // start point.
    	 mPlayerShip.x = 260;
    	 mPlayerShip.y = 700;
    	 mPlayerShip.mName = "Player";
    	 
    	 mControlsEnabled = false;
    	 
    	 mShieldIsActive = false;
    	 started = false;
    	 
    	 can_start = 1000;
    	 
    	 // Any control scheme but righty shifts axis 2 by -20. update() uses the same shift for its
    	 // clamp range.
    	 int lefty = StateOptions.mControl == StateOptions.CONTROL_RIGHTY ? 0 : -20;
    	 // Axis 1 starts at -16.25, inside the -40 to 0 range that update enforces; axis 2 starts
    	 // at 10 for righty and at -10 otherwise, inside lefty-10 to lefty+30.
    	 InputManager.singleton.setOrientation(-16.25f, 1);
    	 InputManager.singleton.setOrientation(10.0f + lefty, 2);
    	 
    	 ObjectManager.singleton.loadBitmapsForObject(mPlayerShip);
    	 ObjectManager.singleton.loadBitmapsForMap(mMap);
    	 
    	 ObjectManager.singleton.loadBitmapsForObject(ObjectManager.singleton.mBaseObjects.get("shot_player_extra"));
    	 
    	 InputManager.singleton.trackballX = 0.5f;
    	 InputManager.singleton.trackballY = 0.5f;
    	 mStatistic_Points = 0;
    	 
    	 offsetx = 0.0f;
    	 offsety = 0.0f;
    	 
    	 // Music starts only when the map names a non-empty track.
    	 if ( mMap.mMusic != null && !"".equals( mMap.mMusic ) )
    		 SoundManager.singleton.playMusic( mMap.mMusic, true );
	}
	
	/**
	 * Every kill is worth 50 points, whatever the target.
	 */
	public void addPointsForKill( GameObject target )
	{
		mStatistic_Points += 50;
	}
	
	/**
	 * The sound plays on every call, even for zero, but the panel refresh happens only for a
	 * non-zero amount. Example: 4 lives plus 3 with MAX_LIFES 5 gives 5.
	 */
	public void addExtraLifes( int how_much )
	{
		
		mLifes += how_much;
		if ( mLifes > MAX_LIFES ) mLifes = MAX_LIFES;
		
		SoundManager.singleton.playSound( R.raw.fx_item_002 );
		if ( how_much != 0 )
			updateGUI();
	}

	/**
	 * Same clamping as addExtraLifes, against MAX_SHIELDS.
	 */
	public void addExtraShields( int how_much )
	{
		
		mShieldActions += how_much;
		if ( mShieldActions > MAX_SHIELDS ) mShieldActions = MAX_SHIELDS;
		
		SoundManager.singleton.playSound( R.raw.fx_item_002 );		
		if ( how_much != 0 )
			updateGUI();
	}

	/**
	 * Same clamping as addExtraLifes, against MAX_SHOOTS.
	 */
	public void addExtraShoots( int how_much )
	{		
		mShootActions += how_much;
		if ( mShootActions > MAX_SHOOTS ) mShootActions = MAX_SHOOTS;
		
		SoundManager.singleton.playSound( R.raw.fx_item_002 );					
		if ( how_much != 0 )
			updateGUI();
	}
	
	/**
	 * The playfield is clipped to 320 by 400; the control panel is drawn at y 400 after the
	 * restore, so the clip does not cut it.
	 */
	public void render(Canvas c) {
		c.save( Canvas.CLIP_SAVE_FLAG );
		c.clipRect( 0, 0, 320,  400 );

		
		// While paused, a black screen is drawn first and the scene is shifted by debug_t_x and
		// debug_t_y, which the P key resets to 0.
		if ( mPause )
		{
			Paint p = new Paint();
			p.setColor( Color.BLACK);
			c.save();
			c.drawRect(0, 0, 320, 480, p);
			c.translate(debug_t_x, debug_t_y);
		}
				
		mMap.render(c);		
		ObjectManager.singleton.render(c);		
		
		mMap.renderPost(c);
		
		// The score is padded with leading zeros to 8 digits: 150 becomes 00000150.
		String to_render = "" + mStatistic_Points;
		
		while ( to_render.length() < 8 )
			to_render = "0" + to_render;
		
		
		c.drawText( to_render, 5, 20, mPaintScore );

		if ( mPause )
		{
			c.restore();
		}
		
		c.restore();
		
		needButtonRender = 1;
		
		if ( needButtonRender > 0 )
		{
			if ( mShootActions > 0 )
			{
				c.drawBitmap(mButtonShootImage[1], 0, 400, null);
				
				// The bar width is 76 pixels scaled by the remaining share. Example: 3 of 5 shots
				// gives 76 + 45.6, so right is 121.
				rect_laser.right = (int) (rect_laser.left + ((float) mShootActions / MAX_SHOOTS * 76));
				c.drawBitmap(mStatusLaserImage, null, rect_laser, null);
				
			}
			else
				c.drawBitmap(mButtonShootImage[0], 0, 400, null);
			
			if ( mShieldActions > 0 )
			{
				c.drawBitmap(mButtonShieldImage[1], 160, 400, null);
				
				// Example: 2500 of 5000 shield gives 168 + 38, so right is 206.
				rect_shield.right = (int) (rect_shield.left + ((float) mShieldActions / MAX_SHIELDS * 76));
				c.drawBitmap(mStatusShieldImage, null, rect_shield, null);
				
			}
			else
				c.drawBitmap(mButtonShieldImage[0], 160, 400, null);
			
			// The life icons are 30 pixels apart and centred on x 160. Example: 3 lives are drawn
			// at x 115, 145 and 175.
			for ( int loop = 0; loop < mLifes; loop++)
				c.drawBitmap(mStatusLifeImage, 160 - (15 * mLifes) + (loop * 30), 407, null);

			needButtonRender--;
		}
	}

	/**
	 * Only lowers the count; update turns zero or fewer lives into a loss on its next pass.
	 */
	public void killPlayer() {
		
		mLifes -= 1;
		updateGUI();
	}

	public void updateGUI() {
		needButtonRender = 2;
		
		
	}
	
	/**
	 * Everything up to the respawn check runs only when not paused and when InputManager.rotate is
	 * false; the back key, the debug keys and the shield drain after it run on every call.
	 */
	public void update() {
		
		InputManager in = InputManager.singleton;

		if ( !mPause )
		if ( !in.rotate ){
			
			int status = mMap.update();

			// Priority of the outcome: the map's status, then zero lives as a loss, then a
			// recorded finish overriding both.
			if ( mLifes <= 0 ) status = Stage.STATUS_LOST;
			
			if( mGameFinished != Stage.STATUS_RUNNING )
				status = mGameFinished;
			
			// fly the ship to the start position before the map begins
			if ( !started )
			{
				int lefty = StateOptions.mControl == StateOptions.CONTROL_RIGHTY ? 0 : -20;
				
				float to_go_x = 160.0f;
				float to_go_y = 70.0f;
				
				to_go_x = 160.0f - ((in.getOrientation(2) - 10.0f - lefty) * 8.0f);
				to_go_y = 70.0f - (in.getOrientation(1) * 8.0f);
				
				boolean ok = false;
				
				to_go_x = 160.0f;
				to_go_y = 240.0f;
				
				mControlsEnabled = false;
				
				// Each axis moves 5 pixels per update and snaps when within 5. Example: from x 260
				// it takes 20 updates to reach 160. The countdown begins once x has snapped.
				if ( mPlayerShip.x > to_go_x + 5 )
					mPlayerShip.x -= 5;
				else 
				if ( mPlayerShip.x < to_go_x - 5 )
					mPlayerShip.x += 5;
				else
				{
					mPlayerShip.x = to_go_x;
					ok = true;
				}
				
				if ( mPlayerShip.y > to_go_y + 5 )
					mPlayerShip.y -= 5;
				else 
				if ( mPlayerShip.y < to_go_y - 5 )
					mPlayerShip.y += 5;
				else
				{
					mPlayerShip.y = to_go_y;
					ok &= true;
				}
				
				// On the first pass this clamp pulls the starting y of 700 (695 after the step) to
				// 400, so the y trip runs from 400 to 240.
				if ( mPlayerShip.x < 0 ) mPlayerShip.x = 0;
				if ( mPlayerShip.x > 320 ) mPlayerShip.x = 320;
				
				if ( mPlayerShip.y < 0 ) mPlayerShip.y = 0;
				if ( mPlayerShip.y > 400 ) mPlayerShip.y = 400;
				
				if ( ok )
				{
					can_start -= ApplicationThread.DT;
					
					if ( can_start < 0 )
					{
						// mMap.init runs once, at the switch to started, which also hands control
						// to the player.
						mMap.init();
						started = true;
						mControlsEnabled = true;
					}
				}
			}
			
			// A loss switches state at once and leaves player controls off.
			if ( status == Stage.STATUS_LOST )
			{
				mControlsEnabled = false;
				
				StateFinish.singleton.mWin = false;
				mGameFinished = Stage.STATUS_LOST;
				
		        SoundManager.singleton.stopMusic();
				StateManager.singleton.changeState( StateFinish.singleton );
			}
			else
			if ( status == Stage.STATUS_WIN )
			{
				StateFinish.singleton.mWin = true;
				
				mControlsEnabled = false;
				
				// center the ship, then let it fly off the top of the screen
				if ( mPlayerShip.x > 165 )
				{
					mPlayerShip.x -= 5;
					
					if ( mPlayerShip.y > 205 )
						mPlayerShip.y -= 5;
					else if ( mPlayerShip.y < 195 )
						mPlayerShip.y += 5;
					else mPlayerShip.y = 200;					
				} else
				if ( mPlayerShip.x < 155 )
				{
					mPlayerShip.x += 5;
					
					if ( mPlayerShip.y > 205 )
						mPlayerShip.y -= 5;
					else if ( mPlayerShip.y < 195 )
						mPlayerShip.y += 5;
					else mPlayerShip.y = 200;										
				} else
					mPlayerShip.y -= 5;
					
				
				
				// Recording the win keeps the status at won on later passes; the state changes
				// only once isOutOfScreen(100) reports true for the ship as it flies upward.
				mGameFinished = Stage.STATUS_WIN;
				
				if ( mPlayerShip.isOutOfScreen(100) )
				{
					StateManager.singleton.changeState( StateFinish.singleton );
					SoundManager.singleton.stopMusic();
					
				}
			}
			
			ObjectManager.singleton.update();
			
			// Only while controls are on: taps, the fire and shield keys, and ship movement from
			// the pointer, trackball and D-pad.
			if ( mControlsEnabled )
			{
				boolean mouse_hit = false;
				// DPAD_CENTER and C act as the shield button, and Y as the fire button.
				boolean center_hit = in.isKeyHit( KeyEvent.KEYCODE_DPAD_CENTER );
				center_hit |= in.isKeyHit( KeyEvent.KEYCODE_C );
				boolean center_hit_2 = in.isKeyHit( KeyEvent.KEYCODE_Y );
					
				
				mouse_hit = in.isMouseHit();
				if ( mouse_hit )
				{
					db_lx = in.MouseX();
					db_ly = mMap.DrawToMap( in.MouseY() );
				}
				
				if ( mouse_hit || center_hit || center_hit_2 )
				{
					// A tap counts only below y 390, on the control panel; keys act wherever the
					// pointer is.
					if ( center_hit || center_hit_2 || in.MouseY() > 390 )
					{
					// right half of the control panel toggles the shield, left half fires
					if ( !center_hit_2 && ( center_hit || in.MouseX() >= 160 ) )
					{
						// With shield charge left, a press toggles the shield; the activation
						// sound plays only when turning it on.
						if ( mShieldActions > 0 )
						{
							if ( !mShieldIsActive )
							{
								SoundManager.play( R.raw.fx_003 );
								activateShield( false );
							}else
							{
								activateShield( true );							
							}
						
						}
					}
					else
					{
						if ( mShootActions > 0 )
						{
					
							 // A charge is used up only when shoot returns an object.
							 if ( mPlayerShip.shoot( "shot_player_extra", 0, -90 ) != null)
							 {
								 SoundManager.singleton.playSound( R.raw.superwaffe_2 );
								 mShootActions -= 1;
						 }
						}
				
					}
					
					updateGUI();
				}
				
				// Recomputed only on a press, so the ship holds still on that frame and then
				// follows pointer movement from there. Example: ship at 100 and MouseMoveX 40 give
				// an offset of 60; when MouseMoveX reaches 50 the ship moves to 110.
				offsetx = -InputManager.singleton.MouseMoveX() + mPlayerShip.x;
				offsety = -InputManager.singleton.MouseMoveY() + mPlayerShip.y;
			}

			// Axis 2 is kept within lefty-10 to lefty+30, which is -10 to 30 for righty and -30 to
			// 10 otherwise, and axis 1 within -40 to 0.
			int lefty = StateOptions.mControl == StateOptions.CONTROL_RIGHTY ? 0 : -20;
			
			if ( in.getOrientation(2) > lefty + 30 )
				in.setOrientation(lefty + 30, 2);

			if ( in.getOrientation(2) < lefty - 10 )
				in.setOrientation(lefty - 10, 2);
			
			if ( in.getOrientation(1) < -40 )
				in.setOrientation( -40, 1);

			if ( in.getOrientation(1) > 0 )
				in.setOrientation( 0, 1);
			
			// Trackball changes above 0.01 and D-pad presses of 2 per update are applied after the
			// clamps above.
			if ( Math.abs(in.trackballRawChangeX)>0.01)
				in.setOrientation( in.getOrientation(2) + in.trackballRawChangeX, 2);
			
			if ( Math.abs(in.trackballRawChangeY)>0.01)
				in.setOrientation( in.getOrientation(1) + in.trackballRawChangeY, 1);

			if ( in.isKeyDown( KeyEvent.KEYCODE_DPAD_LEFT))
				in.setOrientation( in.getOrientation(2) + 2, 2);

			if ( in.isKeyDown( KeyEvent.KEYCODE_DPAD_RIGHT))
				in.setOrientation( in.getOrientation(2) - 2, 2);

			if ( in.isKeyDown( KeyEvent.KEYCODE_DPAD_UP))
				in.setOrientation( in.getOrientation(1) + 2, 1);

			if ( in.isKeyDown( KeyEvent.KEYCODE_DPAD_DOWN))
				in.setOrientation( in.getOrientation(1) - 2, 1);
			
			mPlayerShip.x = in.MouseMoveX() + offsetx;
			mPlayerShip.y = in.MouseMoveY() + offsety;
			
			// Keeps the ship inside the 320 by 400 playfield.
			if ( mPlayerShip.x < 0 ) mPlayerShip.x = 0;
			if ( mPlayerShip.x > 320 ) mPlayerShip.x = 320;
			
			if ( mPlayerShip.y < 0 ) mPlayerShip.y = 0;
			if ( mPlayerShip.y > 400 ) mPlayerShip.y = 400;
			}
			
			
			// A dead ship is replaced by a new player object at the same spot, with default HP,
			// collisiontime 2000 and mInvincible 1000; from here on mPlayerShip refers to the new
			// object.
			if( mPlayerShip.mDead )
			{
				killPlayer();
				
				float x = mPlayerShip.x;
				float y = mPlayerShip.y;
				 
				mPlayerShip = ObjectManager.singleton.loadObject("player");
				mPlayerShip.x = x;
				mPlayerShip.y = y;
				mPlayerShip.collisiontime = 2000;
				mPlayerShip.mHP = mDefaultHP;
     	 
				ObjectManager.singleton.addObject( mPlayerShip );
				mPlayerShip.mInvincible = 1000;
			}
			
		}
		
		// Stops the music and returns to StateMapPreview, even while paused.
		if ( in.isKeyHit( KeyEvent.KEYCODE_BACK ) )
		{
			SoundManager.singleton.stopMusic();
			StateManager.singleton.changeState( StateMapPreview.singleton );
		}

		// W, N, H and M toggle the static debug render flags of GameObject and Map, S fires
		// without using a charge, and K hits every enemy for 10000.
		if ( in.isKeyHit( KeyEvent.KEYCODE_W ) )
		{
			GameObject.RENDER_BB = !GameObject.RENDER_BB;
		}
		
		if ( in.isKeyHit( KeyEvent.KEYCODE_N) )
		{
			GameObject.RENDER_NAMES = !GameObject.RENDER_NAMES;
		}
		
		if ( in.isKeyHit( KeyEvent.KEYCODE_S) )
		{
			mPlayerShip.shoot( "shot_player_extra", 0, -90 );
		}
		
		if ( in.isKeyHit( KeyEvent.KEYCODE_K) )
		{
			for( GameObject o : ObjectManager.singleton.getObjectListByTeam( GameObject.TEAM_ENEMY ) )
			{
				o.hit(10000);
			}
		}
		
		if ( in.isKeyHit(KeyEvent.KEYCODE_H) )
			GameObject.RENDER_HP = !GameObject.RENDER_HP;
		
		if ( in.isKeyHit(KeyEvent.KEYCODE_M) )
		{
			Map.RENDER_DEBUG = !Map.RENDER_DEBUG;
		}
		
		if ( in.isKeyHit(KeyEvent.KEYCODE_P))
		{
			mPause = !mPause;
			
			debug_t_x = 0;
			debug_t_y = 0;			
		}
		
		if ( in.isKeyHit(KeyEvent.KEYCODE_I))
		{
			cheat_invincible = !cheat_invincible;
		}
		
		// While the cheat is on, invincibility is reapplied on every update.
		if ( cheat_invincible )
			mPlayerShip.mInvincible = 1000;

		
		// SPACE adds 480 to Map.singleton.mY.
		if ( in.isKeyHit(KeyEvent.KEYCODE_SPACE))
		{
			Map.singleton.mY += 480.0f;
		}
		
		
		// The shield drains 5 per update, so a full 5000 lasts 1000 updates; starting from 5000,
		// every 20th step lands on a multiple of 100 and refreshes the panel. Reaching zero
		// switches the shield off.
		if ( mShieldIsActive )
		{
			mPlayerShip.mInvincible = 1000;		// make sure to be invincible
			mShieldActions -= 5;
			
			if ( mShieldActions % 100 == 0 )			
				updateGUI();
			
			if ( mShieldActions <= 0)
				activateShield( true );
			
		}
	}
	
	/**
	 * Sprite 1 is shown only while the shield is on. Activation sets no invincibility itself,
	 * because update reapplies mInvincible 1000 on each pass while the shield is active.
	 * Deactivation clears invincibility at once and raises a negative charge to 0.
	 */
	public void activateShield( boolean deactivate )
	{
		if ( deactivate )
		{
			Log.d( "debug", "deactivate shield");
			
			if ( mShieldActions < 0 )
				mShieldActions = 0;
			
			mShieldIsActive = false;
			mPlayerShip.mSprite[0].mVisible = true;
			mPlayerShip.mSprite[1].mVisible = false;
			mPlayerShip.mInvincible = 0;
		}
		else
		{
			Log.d( "debug", "activate shield");
			mShieldIsActive = true;
			mPlayerShip.mSprite[0].mVisible = false;
			mPlayerShip.mSprite[1].mVisible = true;
		}
		
		updateGUI();
	}
	
}
