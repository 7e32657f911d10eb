/*
 * Defines a game entity that is filled from XML, copied from a template, and then driven each
 * frame by update, drawn by render and tested against other entities through collidesWith and
 * collideWith. A template is loaded by fromXML and cloned with copy, so each live instance gets
 * its own sprites, AI objects and on-kill objects. The clone must go through init before use,
 * since init creates the bounding box rect and the shared paints that getBoundingBox and renderHP
 * need; deInit tears it down. Hits lower mHP, and reaching zero marks the object dead and spawns
 * its on-kill objects at its position.
 */
package com.pelvobex;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameObject {

	/**
	 * mCreationTime comes from the creation_y attribute and mDieTime from die_y; update compares
	 * mDieTime with the map's mY, and a value of zero or less disables that check.
	 */
	public int mCreationTime;
	public int mDieTime;

	public int mWidth;
	/**
	 * -1 means the object has no HP, and canDie returns false for it. init copies this value into
	 * initialHP, which renderHP uses as the full-bar reference.
	 */
	public int mHP = -1;
	public int initialHP;
	public float x = 0;
	/**
	 * When set, init converts y once through Map.singleton.mapToDraw, so y must still hold a map
	 * value when init runs.
	 */
	public boolean use_map_coordinates;
	public float y = 0;

	/**
	 * Offsets that shift the bounding box in getBoundingBox and the centre used by
	 * collisionLineCircle.
	 */
	public int mBBx;
	public int mBBy;

	/**
	 * Countdown lowered by ApplicationThread.DT in every update; hit resets it to
	 * mCollisionTimeout, and canCollide refuses collisions while it is above zero.
	 */
	public int collisiontime;

	public String mType;
	public String mName;
	public Sprite[] mSprite = new Sprite[0];
	/**
	 * Half of the size attribute, used as the box half-extent, as the line half-length for line
	 * collisions and as the margin in the screen bounds checks.
	 */
	public int mHalfSize;

	public int mTeam = TEAM_PLAYER;
	/**
	 * Each AI keeps a back reference mObject to its owner, and the copy constructor points it at
	 * the new object.
	 */
	public AI[] mAI = new AI[0];
	public boolean mDieWhenOutOfScreen = false;
	/**
	 * A negative value means unlimited; otherwise update counts it down and ends the object once
	 * it drops below zero.
	 */
	public int mLifeTime = -1;
	public float mRotation = 0;
	public boolean mCanRotate = false;
	public boolean mDead = false;
	public boolean mPositionRelative = false;
	public int mClass = CLASS_AIR; // air, ground, shot
	public boolean mCollisionDie = false;
	public boolean mShootingDisabled;

	static final int TEAM_ENEMY = 0;
	static final int TEAM_PLAYER = 1;

	static final int CLASS_AIR = 0;
	static final int CLASS_GROUND = 1;
	static final int CLASS_SHOT = 2;
	/**
	 * mCollisionHit is the damage dealt to the other object in handleCollision; mCollisionTimeout
	 * is the pause copied into collisiontime after this object is hit.
	 */
	public int mCollisionHit = 0;
	public int mCollisionTimeout = 0;

	// collision gives extra lifes, shields, shoots
	public int mCollisionExtraLifes = 0;
	public int mCollisionExtraShields = 0;
	public int mCollisionExtraShoots = 0;

	public int mPoints;
	public int time_added;

	/**
	 * Set once the object has been inside the bounds. die_out_of_screen only removes objects that
	 * have been on screen, so objects spawned outside can move in first.
	 */
	public boolean was_once_on_screen;
	/**
	 * Sound fields hold resource ids, with 0 meaning none; music fields hold names, with null or
	 * empty meaning none.
	 */
	public int mSoundDeInit;
	public int mSoundInit;
	public String mMusicInit;
	public String mMusicDeInit;

	/**
	 * Two shots collide only if at least one of them has this flag set.
	 */
	public boolean mShotShotCollision;
	
	// time for invincibility
	public int mInvincible;
	
	/**
	 * Objects spawned by onKill; their x and y are offsets that get added to this object's
	 * position when they are spawned.
	 */
	public List<GameObject> mOnKillObjects = new ArrayList<GameObject>();

	/**
	 * Default constructor for templates filled by fromXML; mBoundingBox stays null until init
	 * runs.
	 */
	public GameObject() {
		mHalfSize = 0;
		mMusicInit = "";
		mMusicDeInit = "";
	}

	/**
	 * Builds an independent instance from a template. Sprites, AI objects and on-kill objects are
	 * copied through their own copy operations, and the other listed fields are copied by value.
	 * mHitTime and mBoundingBox are not copied, so init must run before getBoundingBox is called.
	 */
	public GameObject(GameObject obj) {
		mType = obj.mType;
		mName = obj.mName;
		mSprite = new Sprite[obj.mSprite.length];
		for (int i = 0; i < obj.mSprite.length; i++) {
			mSprite[i] = new Sprite(obj.mSprite[i]);
		}
		mDead = obj.mDead;
		x = obj.x;
		y = obj.y;
		mDieWhenOutOfScreen = obj.mDieWhenOutOfScreen;
		mAI = new AI[obj.mAI.length];
		for (int i = 0; i < mAI.length; i++) {
			mAI[i] = obj.mAI[i].copy();
			// Points each AI copy at this object, so it drives the copy rather than the template.
			mAI[i].mObject = this;
		}
		if (mOnKillObjects == null) {
			mOnKillObjects = new ArrayList<GameObject>();
		}
		for (GameObject c : obj.mOnKillObjects) {
			// Each on-kill object is copied too, so that clearing the list in onKill or deInit
			// leaves the template's list intact.
			mOnKillObjects.add(c.copy());
		}
		mLifeTime = obj.mLifeTime;
		mHalfSize = obj.mHalfSize;
		mTeam = obj.mTeam;
		mHP = obj.mHP;
		mCollisionType = obj.mCollisionType;
		mCanRotate = obj.mCanRotate;
		mRotation = obj.mRotation;
		mPositionRelative = obj.mPositionRelative;
		mClass = obj.mClass;
		mCollisionTimeout = obj.mCollisionTimeout;
		mCollisionHit = obj.mCollisionHit;
		collisiontime = obj.collisiontime;
		mBBx = obj.mBBx;
		mBBy = obj.mBBy;
		mCollisionDie = obj.mCollisionDie;
		mCreationTime = obj.mCreationTime;
		initialHP = obj.initialHP;
		mDrawHP = obj.mDrawHP;
		mCollisionExtraLifes = obj.mCollisionExtraLifes;
		mCollisionExtraShields = obj.mCollisionExtraShields;
		mCollisionExtraShoots = obj.mCollisionExtraShoots;
		mInvincible = obj.mInvincible;
		use_map_coordinates = obj.use_map_coordinates;
		was_once_on_screen = obj.was_once_on_screen;
		mSoundDeInit = obj.mSoundDeInit;
		mSoundInit = obj.mSoundInit;
		mMusicInit = obj.mMusicInit;
		mMusicDeInit = obj.mMusicDeInit;
		mWidth = obj.mWidth;
		mShotShotCollision = obj.mShotShotCollision;
		mShootingDisabled = obj.mShootingDisabled;
		mDieTime = obj.mDieTime;
		mPoints = obj.mPoints;
	}

	/**
	 * Angle from this object towards obj, taken by Helper.atan2 from the y and x differences.
	 */
	public float getRotationTo(GameObject obj) {
		return Helper.atan2(obj.y - y, obj.x - x);
	}

	public void init() {
		mDead = false;
		for (int i = 0; i < mSprite.length; i++) {
			mSprite[i].init();
		}
		for (int i = 0; i < mAI.length; i++) {
			mAI[i].init();
		}
		// Taken here rather than at load time, so HP set between copy and init counts as the full
		// value.
		initialHP = mHP;
		if (pHit == null) {
			pHit = new Paint();
			pHit.setAlpha(255);
			// The hit paint tints sprites through a lighting filter; render alternates it with the
			// unfiltered draw while mHitTime counts down.
			LightingColorFilter filter = new LightingColorFilter(0xffb2b2b2,
					0xff996633);

			pHit.setColorFilter(filter);
		}
		if (mBoundingBox == null) {
			mBoundingBox = new Rect();
		}
		if (pHP == null) {
			pHP = new Paint();
		}
		if (use_map_coordinates) {
			y = Map.singleton.mapToDraw(y);
		}
		if (mSoundInit != 0) {
			SoundManager.play(mSoundInit);
		}
		if (mMusicInit != null && !mMusicInit.equals("")) {
			SoundManager.singleton.playMusic(mMusicInit, true);
		}
	}

	/**
	 * Marks the object dead, tears down sprites and AI, plays the kill music and sound, and drops
	 * pending on-kill objects so they are never spawned afterwards.
	 */
	public void deInit() {
		mDead = true;
		for (int i = 0; i < mSprite.length; i++) {
			mSprite[i].deInit();
		}
		for (int i = 0; i < mAI.length; i++) {
			mAI[i].deInit();
		}
		if (mMusicDeInit != null && !mMusicDeInit.equals("")) {
			SoundManager.singleton.playMusic(mMusicDeInit, true);
		}
		if (mSoundDeInit != 0) {
			SoundManager.play(mSoundDeInit);
		}
		mOnKillObjects.clear();
	}

	/**
	 * Case-insensitive linear search over sprite names that returns -1 when nothing matches; name
	 * must be non-null, because it is the receiver of equalsIgnoreCase.
	 */
	public int getSpriteIndexByName(String name) {
		for (int i = 0; i < mSprite.length; i++) {
			if (name.equalsIgnoreCase(mSprite[i].mName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True only when the object tracks HP (mHP is not -1) and its collision type is not
	 * COLLISION_OFF.
	 */
	public boolean canDie() {
		return mHP != -1 && mCollisionType != GameObject.COLLISION_OFF;
	}

	/**
	 * Values for mCollisionType. Box against box uses rectangle overlap and line against box uses
	 * collisionLineCircle; any other pair never collides.
	 */
	static final int COLLISION_OFF = 0;
	static final int COLLISION_QUADRAT = 1;
	static final int COLLISION_LINE = 2;

	public int mCollisionType = COLLISION_OFF;
	/**
	 * Frames of hit flash still to draw; hit sets it to 4 and render lowers it.
	 */
	private int mHitTime;

	/**
	 * Reads the current element's attributes into fields, then consumes the following elements:
	 * sprite elements fill mSprite, an onKilled block fills mOnKillObjects, and ai elements fill
	 * mAI. On an object that is already populated, new elements overwrite the existing entries by
	 * position, and any extra existing entries are kept.
	 */
	public void fromXML(MyParser parser) {
		Log.d("debug", "GameObject.fromXML start");
		XmlResourceParser xpp = parser.xpp;
		int attributes = xpp.getAttributeCount();
		mType = xpp.getName();
		if (mName == null) {
			mName = "";
		}
		if (mOnKillObjects == null) {
			mOnKillObjects = new ArrayList<GameObject>();
		}
		// Attribute names match regardless of case, and unknown names are ignored.
		for (int i = 0; i < attributes; i++) {
			String name = xpp.getAttributeName(i);
			if (name.equalsIgnoreCase("x")) {
				x = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("y")) {
				y = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("name")) {
				mName = xpp.getAttributeValue(i);
			} else if (name.equalsIgnoreCase("size")) {
				// The XML gives the full size; for example size=33 becomes 16 through integer
				// division.
				mHalfSize = xpp.getAttributeIntValue(i, 0) / 2;
			} else if (name.equalsIgnoreCase("team")) {
				mTeam = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("collision")) {
				mCollisionType = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("can_rotate")) {
				mCanRotate = xpp.getAttributeBooleanValue(i, false);
			} else if (name.equalsIgnoreCase("rotation")) {
				mRotation = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("lifetime")) {
				mLifeTime = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("hp")) {
				mHP = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("die_out_of_screen")) {
				mDieWhenOutOfScreen = xpp.getAttributeBooleanValue(i, true);
			} else if (name.equalsIgnoreCase("position_relative")) {
				mPositionRelative = xpp.getAttributeBooleanValue(i, true);
			} else if (name.equalsIgnoreCase("collision_hit")) {
				mCollisionHit = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("collision_timeout")) {
				mCollisionTimeout = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("points")) {
				mPoints = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("shooting_disabled")) {
				mShootingDisabled = xpp.getAttributeBooleanValue(i, false);
			} else if (name.equalsIgnoreCase("collision_die")) {
				mCollisionDie = xpp.getAttributeBooleanValue(i, false);
			} else if (name.equalsIgnoreCase("bbx")) {
				mBBx = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("creation_y")) {
				mCreationTime = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("die_y")) {
				mDieTime = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("bby")) {
				mBBy = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("extra_lifes")) {
				mCollisionExtraLifes = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("extra_shields")) {
				mCollisionExtraShields = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("extra_shots")) {
				mCollisionExtraShoots = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("invincible")) {
				mInvincible = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("use_map_coordinates")) {
				use_map_coordinates = xpp.getAttributeBooleanValue(i, false);
			} else if (name.equalsIgnoreCase("width")) {
				mWidth = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("class")) {
				// Any class value other than shot or ground becomes CLASS_AIR, including an
				// unknown one.
				String c = xpp.getAttributeValue(i);
				if (c.equalsIgnoreCase("shot")) {
					mClass = CLASS_SHOT;
				} else if (c.equalsIgnoreCase("ground")) {
					mClass = CLASS_GROUND;
				} else {
					mClass = CLASS_AIR;
				}
			} else if (name.equalsIgnoreCase("draw_hp")) {
				mDrawHP = xpp.getAttributeIntValue(i, 0);
			} else if (name.equalsIgnoreCase("shot_shot_collision")) {
				mShotShotCollision = xpp.getAttributeBooleanValue(i, false);
			} else if (name.equalsIgnoreCase("sound_born")) {
				mSoundInit = xpp.getAttributeResourceValue(i, 0);
			} else if (name.equalsIgnoreCase("sound_kill")) {
				mSoundDeInit = xpp.getAttributeResourceValue(i, 0);
			} else if (name.equalsIgnoreCase("music_born")) {
				mMusicInit = xpp.getAttributeValue(i);
			} else if (name.equalsIgnoreCase("music_kill")) {
				mMusicDeInit = xpp.getAttributeValue(i);
			}
		}
		// Stops at the end of input or at the first element that is not sprite, onKilled or ai.
		boolean stop = false;
		List<Sprite> temp = new ArrayList<Sprite>();
		List<AI> temp_ai = new ArrayList<AI>();
		while (!stop) {
			Sprite sp;
			xpp = parser.nextElement();
			if (xpp == null) {
				stop = true;
			} else if (xpp.getName().startsWith("sprite")) {
				// Reuses the existing sprite at the same position so a redefinition overrides it
				// in place; only sprites beyond the existing count are created fresh.
				if (temp.size() < mSprite.length) {
					sp = mSprite[temp.size()];
				} else {
					sp = new Sprite();
				}
				sp.fromXML(parser);
				temp.add(sp);
			} else if (xpp.getName().startsWith("onKilled")) {
				// Children exactly one level deeper than onKilled are loaded through
				// ObjectManager.loadObject and filled from their own XML; the first element at any
				// other depth ends the block.
				int depth = xpp.getDepth();
				boolean stop2 = false;
				while(!stop2) {
					xpp = parser.nextElement();
					if (xpp == null) {
						stop2 = true;
					} else if (xpp.getDepth() == depth+1) {
						GameObject sp2 = ObjectManager.singleton.loadObject(xpp.getName());
						sp2.fromXML(parser);
						mOnKillObjects.add(sp2);
					} else {
						stop2 = true;
					}
				}
				parser.paused = true;
			} else if (xpp.getName().startsWith("ai")) {
				// If an existing AI slot is still unused, the first attribute of any name refills
				// that slot. Otherwise only an attribute named class creates a new AI of that type
				// through newAI. With no class attribute and no free slot, the element adds
				// nothing and is only logged.
				boolean found = false;
				for (int i = 0; i < xpp.getAttributeCount(); i++) {
					String name = xpp.getAttributeName(i);
					if (name.equalsIgnoreCase("class")
							|| temp_ai.size() < mAI.length) {
						AI sp2;
						if (temp_ai.size() < mAI.length) {
							sp2 = mAI[temp_ai.size()];
						} else {
							sp2 = ObjectManager.singleton.newAI(
									xpp.getAttributeValue(i), this);
						}
						sp2.fromXML(parser);
						temp_ai.add(sp2);
						found = true;
						break;
					}
				}
				if (!found) {
					if (temp_ai.size() < mAI.length) {
						AI sp2 = mAI[temp_ai.size()];
						sp2.fromXML(parser);
						temp_ai.add(sp2);
					}
					Log.d("debug2", "nothing found!");
				}
			} else {
				stop = true;
			}
		}
		parser.paused = true;
		// add all old sprites to temp list,
		// but only the first ones are overwritten
		if (mSprite.length > temp.size()) {
			for (int i = temp.size(); i < mSprite.length; i++) {
				temp.add(mSprite[i]);
			}
		}
		// same for ai
		if (mAI.length > temp_ai.size()) {
			for (int i = temp_ai.size(); i < mAI.length; i++) {
				temp_ai.add(mAI[i]);
			}
		}
		// Rebuilds the arrays from the lists. For example, 3 existing sprites and 1 sprite element
		// give the reparsed first sprite followed by the old second and third.
		mSprite = new Sprite[temp.size()];
		int c = 0;
		for (Sprite sp : temp) {
			mSprite[c] = sp;
			c++;
		}
		c = 0;
		mAI = new AI[temp_ai.size()];
		for (AI sp : temp_ai) {
			mAI[c] = sp;
			c++;
		}
		Log.d("debug", "GameObject.fromXML end");
	}

	/**
	 * Deep copy through the copy constructor, used both for cloning templates and for on-kill
	 * objects.
	 */
	public GameObject copy() {
		return new GameObject(this);
	}

	public String toString() {
		return this.mType;
	}

	/**
	 * Draws each sprite at the object position plus the sprite's offset. A sprite with mCanRotate
	 * turns about its own position by its rotation. When the object can rotate, the sprite is also
	 * turned about the object centre by rot, plus mRotation for rotating sprites. save and restore
	 * bracket each sprite so its rotation does not carry over to the next one.
	 */
	public void render(Canvas c) {
		float offset = 0;
		for (int i = 0; i < mSprite.length; i++) {
			if (mSprite[i].mCanRotate) {
				offset = mRotation;
			} else {
				offset = 0;
			}
			if (mCanRotate || mSprite[i].mCanRotate) {
				c.save();
			}
			if (mSprite[i].mCanRotate) {
				c.rotate(mSprite[i].rotation, x + mSprite[i].x, y
						+ mSprite[i].y);
			}
			if (mCanRotate) {
				c.rotate(mSprite[i].rot + offset, x, y);
			}
			
			// While mHitTime is positive, even values draw with the hit paint and odd values
			// without it: starting from 4 this gives tinted, plain, tinted, plain. The counter
			// drops once per sprite drawn.
			if (mHitTime > 0) {
				if (mHitTime % 2 == 0) {
					mSprite[i].render(c, x + mSprite[i].x, y + mSprite[i].y,
							pHit);
				} else {
					mSprite[i].render(c, x + mSprite[i].x, y + mSprite[i].y,
							null);
				}
				mHitTime--;
			} else {
				mSprite[i].render(c, x + mSprite[i].x, y + mSprite[i].y,
						null);
			}
			
			if (mCanRotate || mSprite[i].mCanRotate) {
				c.restore();
			}
		}

		if (RENDER_BB) {
			renderBoundingBox(c);
		}
		if (RENDER_NAMES) {
			renderName(c);
		}
		// The HP bar is drawn either for every object through the static flag or for this object
		// when draw_hp is positive.
		if (RENDER_HP || mDrawHP > 0) {
			renderHP(c);
		}
	}

	/**
	 * True when the centre lies outside x 0..320 and y 0..400, each side widened by mHalfSize plus
	 * offset. For example, with mHalfSize 16 and offset 0, x=-17 is out and x=-16 is in.
	 */
	public boolean isOutOfScreen(int offset) {
		return x < -mHalfSize - offset || x > mHalfSize + 320 + offset
				|| y < -mHalfSize - offset || y > mHalfSize + 400 + offset;
	}

	public int mDrawHP;

	/**
	 * Clamps the centre to the same widened bounds as isOutOfScreen, one axis at a time.
	 */
	public void forceIntoScreen(int offset) {
		if (x < -mHalfSize - offset)
			x = -mHalfSize - offset;
		if (x > mHalfSize + 320 + offset)
			x = mHalfSize + 320 + offset;
		if (y < -mHalfSize - offset)
			y = -mHalfSize - offset;
		if (y > mHalfSize + 400 + offset)
			y = mHalfSize + 400 + offset;
	}

	public void forceIntoRect(int center_x, int center_y, int half_width,
			int half_height) {
		if (x < center_x - half_width)
			x = center_x - half_width;
		if (x > center_x + half_width)
			x = center_x + half_width;
		if (y < center_y - half_height)
			y = center_y - half_height;
		if (y > center_y + half_height)
			y = center_y + half_height;

	}

	/**
	 * Takes the direction from the centre, scales half_width by its cosine and half_height by its
	 * sine, and moves the object onto that point if it lies farther out. For example, with centre
	 * 0,0, half sizes 10 and 5 and the object at 20,0, the angle is 0 and the limit is 10,0, so x
	 * becomes 10. Objects inside the limit are left untouched.
	 */
	public void forceIntoOval(int center_x, int center_y, int half_width,
			int half_height) {

		float angle = (float) Math.atan2(y - center_y, x - center_x);
		float dist_squared = (x - center_x) * (x - center_x) + (y - center_y)
				* (y - center_y);

		float max_dist_x = (float) (half_width * Math.cos(angle));
		float max_dist_y = (float) (half_height * Math.sin(angle));
		float dist_squared_max = max_dist_x * max_dist_x + max_dist_y
				* max_dist_y;

		if (dist_squared > dist_squared_max) {
			x = center_x + max_dist_x;
			y = center_y + max_dist_y;
		}

	}

	/**
	 * Advances one frame and returns whether the object should stay alive. Each check can only
	 * clear survive, and AI and sprites are still updated after an earlier check has failed.
	 */
	public boolean update() {
		boolean survive = true;
		if (mPositionRelative) {
			y += Map.singleton.mSpeed;
		}
		if (isOutOfScreen(0)) {
			if (mDieWhenOutOfScreen && was_once_on_screen) {
				survive = false;
			}
		} else {
			was_once_on_screen = true;
		}
		// Hard limit: y beyond 800, or a position more than 600 outside the bounds, always ends
		// the object regardless of its flags.
		if (y > 800 || isOutOfScreen(600)) {
			survive = false;
		}
		if (mDieTime > 0 && Map.singleton.mY > mDieTime) {
			survive = false;
		}
		for (int i = 0; i < mAI.length; i++) {
			survive &= mAI[i].update();
		}
		for (int i = 0; i < mSprite.length; i++) {
			mSprite[i].update();
		}
		// For example, 100 with DT 30 goes to 70, 40 and 10, then ends the object on the step that
		// would reach -20, clamping it to 0.
		if (mLifeTime >= 0) {
			mLifeTime -= ApplicationThread.DT;
			if (mLifeTime < 0) {
				mLifeTime = 0;
				survive = false;
			}
		}
		collisiontime -= ApplicationThread.DT;
		// An object marked dead by hit, die or handleCollision reports that it does not survive.
		survive = survive & !mDead;
		
		mInvincible -= ApplicationThread.DT;
		return survive;
	}

	/**
	 * Needs an active collision type and an expired collisiontime, so an object with a collision
	 * timeout ignores collisions for that long after being hit.
	 */
	public boolean canCollide() {
		return mCollisionType != COLLISION_OFF && collisiontime <= 0;
	}

	/**
	 * Shot-on-shot pairs are skipped unless either object has shot_shot_collision, and both
	 * objects must pass canCollide. The shape test is then chosen by the pair of collision types,
	 * with the line object always passed first to collisionLineCircle.
	 */
	public boolean collidesWith(GameObject obj) {
		if (obj.mClass == CLASS_SHOT && mClass == CLASS_SHOT
				&& !obj.mShotShotCollision && !mShotShotCollision) {
			return false;
		}
		if (!obj.canCollide() || !canCollide()) {
			return false;
		}
		if (mCollisionType == COLLISION_QUADRAT
				&& obj.mCollisionType == GameObject.COLLISION_QUADRAT) {
			Rect r1 = getBoundingBox();
			Rect r2 = obj.getBoundingBox();
			// Rect.intersect shrinks r1 to the overlap when it returns true; this is harmless
			// because getBoundingBox rewrites mBoundingBox on every call.
			if (r1.intersect(r2)) {
				return true;
			}
		} else if (mCollisionType == COLLISION_LINE
				&& obj.mCollisionType == COLLISION_QUADRAT) {
			return collisionLineCircle(this, obj);
		} else if (mCollisionType == COLLISION_QUADRAT
				&& obj.mCollisionType == COLLISION_LINE) {
			return collisionLineCircle(obj, this);
		}
		return false;
	}

	/**
	 * Rotates the box centre into the line's frame by -mRotation and tests it against the line
	 * extended by the box half size: mHalfSize along x and mWidth across y. For example, with
	 * x2=40 and y2=5, a line with mHalfSize 50 and mWidth 2, and a box with mHalfSize 8, 40 lies
	 * within ±58 and 5 within ±10, so they collide.
	 */
	public static boolean collisionLineCircle(GameObject line, GameObject circle) {
		float diff_x = circle.x + circle.mBBx - (line.x + line.mBBx);
		float diff_y = circle.y + circle.mBBy - (line.y + line.mBBy);
		float rot = -line.mRotation;
		float x2 = Helper.cos(rot) * diff_x - Helper.sin(rot) * diff_y;
		float y2 = Helper.cos(rot) * diff_y + Helper.sin(rot) * diff_x;
		return (y2 > -circle.mHalfSize-line.mWidth && y2 < circle.mHalfSize+line.mWidth
				&& x2 > -line.mHalfSize-circle.mHalfSize && x2 < line.mHalfSize+circle.mHalfSize);
	}

	/**
	 * getBoundingBox reuses mBoundingBox, so callers share one rect that the next call overwrites;
	 * pHit and pHP are shared by all objects.
	 */
	Rect mBoundingBox;
	static Paint pHit;
	static Paint pHP;

	/**
	 * Requires init to have created mBoundingBox. For example, x=100, mHalfSize 10 and mBBx 4 give
	 * left 94 and right 114, truncated to int.
	 */
	public Rect getBoundingBox() {

		mBoundingBox.left = (int) (x - mHalfSize + mBBx);
		mBoundingBox.top = (int) (y - mHalfSize + mBBy);
		mBoundingBox.right = (int) (x + mHalfSize + mBBx);
		mBoundingBox.bottom = (int) (y + mHalfSize + mBBy);
		return mBoundingBox;
	}

	/**
	 * Strict test against the unshifted square around x, y; mBBx and mBBy are not applied.
	 */
	public boolean collidesWithPoint(int px, int py) {
		return (px > x - mHalfSize && px < x + mHalfSize && py > y - mHalfSize && py < y
				+ mHalfSize);
	}

	/**
	 * On contact both objects react, the other one first, and each applies its own mCollisionHit
	 * to its partner.
	 */
	public void collideWith(GameObject obj) {
		if (collidesWith(obj)) {
			obj.handleCollision(this);
			handleCollision(obj);
		}
	}

	public static boolean RENDER_BB = false;
	public static boolean RENDER_NAMES = false;
	public static boolean RENDER_HP = false;

	/**
	 * Does nothing when HP is zero or below, which includes the -1 no-HP value, or while the
	 * object is invincible. Otherwise it also resets collisiontime and starts the hit flash, even
	 * on the killing hit.
	 */
	public void hit(int amount) {
		if (mHP <= 0 || mInvincible > 0) {
			return;
		}
		mHP = mHP - amount;
		if (mHP <= 0) {
			if (this.mTeam == GameObject.TEAM_ENEMY) {
				// player ship made a point
				StateGame.singleton.addPointsForKill(this);
			}
			die(true);
		}
		collisiontime = mCollisionTimeout;
		mHitTime = 4;
	}

	/**
	 * A hard death also spawns the on-kill objects and plays the kill sound; a soft death only
	 * sets mDead.
	 */
	public void die(boolean hard) {
		mDead = true;
		if (hard) {
			onKill();
		}
	}

	/**
	 * Spawns only within 100 beyond the bounds; otherwise the list is kept and no sound plays.
	 * Each object is added and then offset by this position, and clearing the list prevents a
	 * second spawn.
	 */
	public void onKill() {
		if (!isOutOfScreen(100)) {
			for (GameObject obj : mOnKillObjects) {
				ObjectManager.singleton.addObject(obj);
				obj.x += x;
				obj.y += y;
			}
			mOnKillObjects.clear();
			if (mSoundDeInit != 0) {
				SoundManager.play(mSoundDeInit);
			}
		}
	}

	/**
	 * Applies this object's contact effects: damage to obj, its own removal when collision_die is
	 * set (collision is switched off so it cannot hit again), and bonus grants to the game state.
	 */
	protected void handleCollision(GameObject obj) {
		if (mCollisionHit > 0) {
			obj.hit(mCollisionHit);
		}
		if (mCollisionDie) {
			mCollisionType = GameObject.COLLISION_OFF;
			mDead = true;
		}
		if (mCollisionExtraLifes > 0) {
			StateGame.singleton.addExtraLifes(mCollisionExtraLifes);
		}
		if (mCollisionExtraShoots > 0) {
			StateGame.singleton.addExtraShoots(mCollisionExtraShoots);
		}
		if (mCollisionExtraShields > 0) {
			StateGame.singleton.addExtraShields(mCollisionExtraShields);
		}
	}

	public void renderBoundingBox(Canvas c) {

		Paint p = new Paint();
		p.setTextAlign(Paint.Align.CENTER);
		p.setColor(0xffff0000);
		p.setAlpha(150);
		if (mCollisionType == GameObject.COLLISION_QUADRAT) {
			c.drawRect(getBoundingBox(), p);
		} else {
			c.save(Canvas.MATRIX_SAVE_FLAG);
			c.rotate(mRotation, this.x, this.y);
			c.drawLine(this.x - mHalfSize, this.y, this.x + mHalfSize, this.y,
					p);
			c.restore();
		}

	}

	/**
	 * Debug label showing name and type; for the player ship it also draws a small marker and the
	 * ship's coordinates.
	 */
	public void renderName(Canvas c) {

		Paint p = new Paint();
		p.setTextAlign(Paint.Align.CENTER);
		p.setColor(0xffffffff);
		p.setAlpha(220);
		c.drawText(mName, x, y, p);
		c.drawText("(" + mType + ")", x, y + 15, p);
		if (this == StateGame.singleton.mPlayerShip) {
			c.drawRect(x - 2, y - 31, x + 2, y - 29, p);
			c.drawText(x + " " + (y - 30), x, y + 30, p);
		}

	}

	/**
	 * Line objects get no bar. The bar is a 5-pixel strip at the top of the bounding box: a
	 * translucent backing plus a fill whose width is scaled by mHP / initialHP, changing colour at
	 * half. For example, a box 20 wide with mHP 30 of 40 gives a fill 15 wide in the upper colour.
	 */
	public void renderHP(Canvas c) {
		if (mCollisionType == COLLISION_LINE) {
			return;
		}
		pHP.setTextAlign(Paint.Align.CENTER);
		pHP.setColor(0xff000000);
		pHP.setAlpha(100);

		Rect r = getBoundingBox();
		r.bottom = r.top + 5;
		c.drawRect(r, pHP);
		float perc = (float) mHP / initialHP;
		r.right = r.left + (int) ((r.right - r.left) * perc);
		if (perc > 0.5) {
			pHP.setColor(0xff00ff00);
		} else {
			pHP.setColor(0xffff0000);
		}
		pHP.setAlpha(100);
		c.drawRect(r, pHP);
	}

	/**
	 * Returns null when shooting is disabled or the shot type does not load; otherwise the shot is
	 * registered with the object manager before it is positioned.
	 */
	public GameObject shoot(String shot_type, float distance, float rot_offset) {
		GameObject s = null;
		if (!mShootingDisabled) {
			s = ObjectManager.singleton.loadObject(shot_type);
			if (s != null) {
				ObjectManager.singleton.addObject(s);
				positionShootedObject(s, distance, rot_offset);
			}
		}
		return s;
	}

	/**
	 * Places s at distance along mRotation + rot_offset from this object's centre and gives s that
	 * same rotation.
	 */
	public void positionShootedObject(GameObject s, float distance,
			float rot_offset) {
		s.x = x + Helper.cos(mRotation + rot_offset) * distance;
		s.y = y + Helper.sin(mRotation + rot_offset) * distance;
		s.mRotation = mRotation + rot_offset;
	}

	/**
	 * x offset of a point at distance along rot_offset, with no object position added;
	 * getYByDistAndRot gives the matching y.
	 */
	public static float getXByDistAndRot(float distance, float rot_offset) {
		return Helper.cos(rot_offset) * distance;
	}

	public static float getYByDistAndRot(float distance, float rot_offset) {
		return Helper.sin(rot_offset) * distance;
	}
}
