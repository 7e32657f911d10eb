/*
 * Drives a game object's turret. Each update lowers a timer, shows a charge sprite, fires one
 * object of the configured type and then restarts the timer, while the turret turns toward the
 * player ship or spins at a fixed rate. fromXML fills the settings, and init resolves the sprite
 * indices by name; update then does the per-tick work. Fired objects are kept as children, can be
 * moved along with the turret, and are killed in deInit when kill_children is set. A base sprite
 * also turns toward the direction the object moved.
 */
package com.pelvobex;

import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AIShootingSimple extends AI {
	public String mShootType;	
	public int mShootDelay;
	public int mChargeDelay;
	/**
	 * Cycle timer, lowered by ApplicationThread.DT each update. Above zero the turret aims, below
	 * zero the charge sprite shows, below -mChargeDelay one shot fires, and below
	 * -mChargeDelay-mPostChargeDelay it resets to mShootDelay. With delay 1000, charge 200, post
	 * 100 and DT 10, the charge shows at -10, the shot fires at -210 and time returns to 1000 at
	 * -310.
	 */
	public int time;
	public int mDistance;
	public int mRotOffset;
	public boolean mCheckForEnemy;
	public float shoot_x;
	public float shoot_y;
	/**
	 * rot and dist give the angle and distance at which shots are placed. fromXML derives both
	 * from the x/y attributes, and update replaces rot with the turret rotation while time is
	 * above zero.
	 */
	public float rot;
	public float dist;
	private int index_turret;
	public int mIndexCharge;
	private int index_base;
	private int mPostChargeDelay;
	public boolean mShootOnlyOnScreen;
	/**
	 * Objects this turret has fired; update prunes the dead ones and repositions the rest when
	 * mMoveChildren is set.
	 */
	private List<GameObject> mChildren;
	private boolean mMoveChildren;
	public float mMaxRotChange;
	public float charge_dist;
	private float mLastRot;
	/**
	 * Object position at the previous update, used to find the direction the base sprite should
	 * face.
	 */
	private float mLastX;
	private float mLastY;
	public String name_charge;
	public String name_turret;
	public boolean aim_on_player;	
	public int sound_id;
	
	@Override
	public void loadNeededBitmaps() {
		Log.d("debug","AIShootingSimple.loadNeededBitmaps: " + mShootType + " " + mObject.mType);
		// Loads the images of the base object registered under mShootType, so objects created by
		// shoot have their bitmaps loaded along with this object's.
		ObjectManager.singleton.loadBitmapsForObject(ObjectManager.singleton.mBaseObjects.get(mShootType));
	}
	
	@Override
	public void init() {
		// The charge index may stay negative, which makes update skip every charge-sprite step;
		// turret and base instead fall back to sprite 0.
		mIndexCharge = mObject.getSpriteIndexByName(name_charge);
		index_base = mObject.getSpriteIndexByName("base");
		index_turret = mObject.getSpriteIndexByName(name_turret);

		if (index_turret < 0) index_turret = 0;
		if (index_base < 0) index_base = 0;
		
		mChildren = new ArrayList<GameObject>();
	}
	
	@Override
	public void deInit() {
		// Fired objects are killed only when kill_children is set; otherwise they outlive this AI.
		if (mChildren != null && kill_children) {
			for (GameObject object : mChildren) {
				object.die(true);
			}
		}
		mChildren.clear();
		mChildren = null;
	}
	
	public AIShootingSimple(GameObject obj) {
		super(obj);
		mChildren = new ArrayList<GameObject>();
		// Defaults: the turret turns at most 10 per update, names start empty so fromXML
		// substitutes "charge" and "turret", and sound_id 0 means firing plays no sound.
		mMaxRotChange = 10;
		name_charge = "";
		name_turret = "";
		this.sound_id = 0;
	}
	
	public AIShootingSimple(AIShootingSimple obj) {
		super(obj);
		this.mShootType = obj.mShootType;
		this.mShootDelay = obj.mShootDelay;
		this.mChargeDelay = obj.mChargeDelay;		
		this.time = obj.time;
		this.mDistance = obj.mDistance;
		this.mRotOffset = obj.mRotOffset;
		this.mCheckForEnemy = obj.mCheckForEnemy;
		this.shoot_x = obj.shoot_x;
		this.shoot_y = obj.shoot_y;
		this.rot = obj.rot;
		this.dist = obj.dist;
		this.index_turret = obj.index_turret;
		this.index_base = obj.index_base;
		this.mPostChargeDelay = obj.mPostChargeDelay;
		this.mShootOnlyOnScreen = obj.mShootOnlyOnScreen;
		// The child list is copied into a new list, so the copy and its source do not share one
		// list.
		this.mChildren = new ArrayList<GameObject>(obj.mChildren);
		this.mMoveChildren = obj.mMoveChildren;
		this.mMaxRotChange = obj.mMaxRotChange;
		this.charge_dist = obj.charge_dist;
		this.name_charge = obj.name_charge;
		this.name_turret = obj.name_turret;
		this.aim_on_player = obj.aim_on_player;
		this.kill_children = obj.kill_children;
		this.sound_id = obj.sound_id;
	}
	
	@Override
	public AIShootingSimple copy() {
		return new AIShootingSimple(this);
	}
	
	@Override
	public void fromXML(MyParser parser) {
		super.fromXML(parser);
		
		XmlResourceParser xpp = parser.xpp;
		
		int attributes = xpp.getAttributeCount();
		
		// Attribute names match case-insensitively, and unknown names are ignored.
		for(int i=0;i<attributes;i++) {
			String name = xpp.getAttributeName(i);			
			if (name.equalsIgnoreCase("type")) {
				mShootType = xpp.getAttributeValue(i);
			} else if (name.equalsIgnoreCase("delay")) {
				mShootDelay = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("check_for_enemy")) {
				mCheckForEnemy = xpp.getAttributeBooleanValue(i, false);				
			} else if (name.equalsIgnoreCase("charge_delay")) {
				mChargeDelay = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("post_charge_delay")) {
				mPostChargeDelay = xpp.getAttributeIntValue(i, 0);			
			} else if (name.equalsIgnoreCase("distance")) {
				mDistance = xpp.getAttributeIntValue(i, 0);	
			} else if (name.equalsIgnoreCase("x")) {
				shoot_x = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("y")) {
				shoot_y = xpp.getAttributeIntValue(i, 0);		
			} else if (name.equalsIgnoreCase("charge_dist")) {
				charge_dist = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("rotation_offset")) {
				mRotOffset = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("rotation")) {
				rot = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("shoot_only_on_screen")) {
				mShootOnlyOnScreen = xpp.getAttributeBooleanValue(i, false);				
			} else if (name.equalsIgnoreCase("move_children")) {
				mMoveChildren = xpp.getAttributeBooleanValue(i, false);				
			} else if (name.equalsIgnoreCase("max_rot_change")) {
				mMaxRotChange = xpp.getAttributeFloatValue(i, 0.0f);				
			} else if (name.equalsIgnoreCase("turret")) {
				name_turret = xpp.getAttributeValue(i);
			} else if (name.equalsIgnoreCase("charge")) {
				name_charge = xpp.getAttributeValue(i);
			} else if (name.equalsIgnoreCase("aim_on_player")) {
				aim_on_player = xpp.getAttributeBooleanValue(i, false);
			} else if (name.equalsIgnoreCase("kill_children")) {
				kill_children = xpp.getAttributeBooleanValue(i, false);
			} else if (name.equalsIgnoreCase("sound")) {
				// The sound attribute must be a resource reference; fx_item_002 is used when it is
				// not one.
				sound_id = xpp.getAttributeResourceValue(i, R.raw.fx_item_002);
			}
		}
		
		if (name_charge == "") name_charge = "charge";
		if (name_turret == "") name_turret = "turret";
		
		// Polar form of the x/y shoot offset: x=3, y=4 gives dist 5 and rot the angle Helper.atan2
		// returns for (4, 3), replacing any rotation attribute read above.
		dist = (float)Math.sqrt(shoot_x*shoot_x+shoot_y*shoot_y);
		rot = Helper.atan2(shoot_y,shoot_x);
	}	
	
	/**
	 * Set once the current cycle's shot has fired, so the several updates with time below
	 * -mChargeDelay fire only once until the timer resets.
	 */
	private boolean shooted;
	public boolean kill_children;
	
	@Override
	public boolean update() {
		if (index_turret < 0 || index_turret > mObject.mSprite.length-1) {
			index_turret = 0;
		}
		
		Sprite turret = mObject.mSprite[index_turret];
		
		if (mChildren != null) {
			//Remove dead childs
			GameObject to_remove = null;
			for (GameObject c : mChildren) {
				if (c.mDead) {
					to_remove = c;
					break;
				}				
			}
			if (to_remove != null) mChildren.remove(to_remove);
		}		
		
		// While disabled, only dead-child pruning runs; aiming, charging, the base turn, the timer
		// and shooting all pause.
		if (mDisabledTime > 0) return super.update();
		
		if (mMoveChildren && mChildren != null) {
			for (GameObject s : mChildren) {
				// Each child is placed the way a new shot is: at dist along the turret direction
				// plus mRotOffset, then shifted by the turret sprite's offset.
				mObject.positionShootedObject(s, dist, turret.rotation+mRotOffset);
				s.x+=turret.x;
				s.y+=turret.y;				
			}
		}
		
		if (mIndexCharge >= 0) {					
			mObject.mSprite[mIndexCharge].x = turret.x+GameObject.getXByDistAndRot(charge_dist, turret.rotation+mRotOffset);
			mObject.mSprite[mIndexCharge].y = turret.y+GameObject.getYByDistAndRot(charge_dist, turret.rotation+mRotOffset);
		}
		
		
		// Aiming happens only while time is above zero, so the turret holds still while charging
		// and firing.
		if (time > 0) {
			if (aim_on_player) {
				GameObject target = StateGame.singleton.mPlayerShip;
				float should = Helper.atan2(target.y-(turret.y+mObject.y),target.x-(turret.x+mObject.x));				
				// Wraps the angle error into -180..180, since Java's % keeps the sign. For a
				// current angle of 350 and a target of 10, 340 wraps to -20, so with mMaxRotChange
				// 10 the turret turns +10. Within ±mMaxRotChange it snaps exactly onto the target.
				float diff = (turret.rotation+mRotOffset-should)%360;
				if (diff < -180.0f) diff+=360.0f;
				else if (diff > 180.0f) diff-=360.0f;
				
				if (diff < -mMaxRotChange) {
					turret.rotation += mMaxRotChange;
				} else if (diff > mMaxRotChange) {
					turret.rotation -= mMaxRotChange;
				} else {
					turret.rotation = should-mRotOffset;
				}
			} else {
				// Without aiming, the turret spins by mMaxRotChange each update while time is
				// above zero.
				turret.rotation += mMaxRotChange;
			}
			
			rot = turret.rotation;			
		}
	
		if (index_base >= 0) {
			float rot_old = mObject.mSprite[index_base].rotation;
			
			// The base sprite turns, by at most 5 degrees per update, to the direction the object
			// moved since the last update, relative to the object's own rotation.
			float rot_should = Helper.atan2(mObject.y-mLastY, mObject.x-mLastX)-mObject.mRotation;
			
			float diff = rot_should-rot_old;
			
			// Old 0 and wanted 30 gives 5; old 0 and wanted 3 gives 3.
			if (Math.abs(diff)>5.0f) {
				rot_should = rot_old + 5.0f * Math.signum(diff);				
			}
			
			mObject.mSprite[index_base].rotation = rot_should;			
		}
		
		mLastRot = rot;
		
		mLastX = mObject.x;
		mLastY = mObject.y;
		
		// The timer keeps falling even when the enemy check below fails. When enemies reappear,
		// the charge, shot and reset then all happen in that one update.
		time-=ApplicationThread.DT;
		if (!mCheckForEnemy || ObjectManager.singleton.countObjectsByTeamThatCanDie(GameObject.TEAM_ENEMY) > 0) {
			if (time < 0) {
				if (mIndexCharge >= 0) {					
					mObject.mSprite[mIndexCharge].mVisible = true;
				}	
				if (time < -mChargeDelay) {
					// With mShootOnlyOnScreen set, an off-screen object skips the shot, but the
					// cycle still completes and resets.
					if (!mShootOnlyOnScreen || !mObject.isOutOfScreen(0)) {
						if (!shooted) {												
							// shoot gets the turret-relative angle rot+mRotOffset; the new object
							// is then shifted by the turret sprite's offset, as children are in
							// the move step.
							GameObject to_shoot = mObject.shoot(mShootType,dist,rot+mRotOffset);
							if (sound_id != 0) {
								SoundManager.singleton.playSound(sound_id);
							}
							if (to_shoot != null) {
								to_shoot.x+=turret.x;
								to_shoot.y+=turret.y;
							}
						
							if (mChildren != null && to_shoot !=  null) mChildren.add(to_shoot);
						}						
					}
					shooted = true;
					if (mIndexCharge >= 0) {
						mObject.mSprite[mIndexCharge].mVisible = false;
						mObject.mSprite[mIndexCharge].frame = 0;
					}
					if (time < -mChargeDelay-mPostChargeDelay) {
						time = mShootDelay;
						shooted = false;
					}
				} 
			}
		}
		
		return super.update();		
	}
}
