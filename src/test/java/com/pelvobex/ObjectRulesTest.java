/*
 * Builds game objects with obj() and calls collision, hit, update and pool methods on them
 * directly, checking the results field by field. game() launches the real game so that StateGame,
 * ObjectManager and the other singletons exist; gameWithLists() then replaces ObjectManager's
 * lists and maps with empty ones, so that counts and queues in a test start from zero. Tests that
 * launch keep their Play in p, and it is ended after each test.
 */
package com.pelvobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Rules of game objects: collisions, hits and kills, lifetime, the object pool, stages and the AIs. */
@RunWith(RobolectricTestRunner.class)
public class ObjectRulesTest {
	static final int AIR = GameObject.CLASS_AIR, GROUND = GameObject.CLASS_GROUND, SHOT = GameObject.CLASS_SHOT;
	static final int OFF = GameObject.COLLISION_OFF, SQUARE = GameObject.COLLISION_QUADRAT, LINE = GameObject.COLLISION_LINE;
	Play p;

	/** Starts the game as a phone does (it stays on the title screen). */
	static Play game() throws Exception {
		// Starts the game with "start; wait 200"; DeviceRulesTest uses this helper too.
		Play p = new Play();
		p.launch();
		p.run("start; wait 200");
		return p;
	}

	/** The game, with ObjectManager's lists empty, as StateGame would leave them before a map. */
	static Play gameWithLists() throws Exception {
		Play p = game();
		ObjectManager om = ObjectManager.singleton;
		// Every list and map is replaced, not cleared, so nothing the launch put there stays
		// reachable through the manager.
		om.mObjectsPlayer = new ArrayList<>();
		om.mObjectsEnemy = new ArrayList<>();
		om.mObjectsAir = new ArrayList<>();
		om.mObjectsGround = new ArrayList<>();
		om.mObjectsShot = new ArrayList<>();
		om.mObjectsToCreate = new ArrayList<>();
		om.mObjectsToDelete = new ArrayList<>();
		om.mBaseObjects = new HashMap<>();
		om.mPreCreated = new HashMap<>();
		return p;
	}

	@After
	public void end() {
		if (p != null) p.end();
	}

	static GameObject obj(int team, int cls, int collision, int half, float x, float y, int hp) {
		GameObject o = new GameObject();
		o.mTeam = team;
		o.mClass = cls;
		o.mCollisionType = collision;
		o.mHalfSize = half;
		o.x = x;
		o.y = y;
		o.mHP = hp;
		// init runs after the fields are set; copies made later in the tests get init called on
		// them again.
		o.init();
		return o;
	}

	static Sprite named(String name) {
		Sprite s = new Sprite();
		s.mName = name;
		return s;
	}

	/** Squares overlap by bounding box; a line hits along its rotated length; shots need shot_shot_collision. */
	@Test
	public void squareLineAndShotCollisions() {
		// The boxes span 90..110 and 105..125, so they overlap; at x 120 they only meet at 110,
		// which is no collision, and mBBx -6 shifts b's box to 104..124.
		GameObject a = obj(1, AIR, SQUARE, 10, 100, 100, 10), b = obj(0, AIR, SQUARE, 10, 115, 100, 10);
		assertTrue(a.collidesWith(b) && b.collidesWith(a));
		b.x = 120;
		assertFalse("edges only touch", a.collidesWith(b));
		b.mBBx = -6;
		assertTrue("box shifted by bbx", a.collidesWith(b));
		b.collisiontime = 10;
		assertFalse("during collision timeout", a.collidesWith(b));
		b.collisiontime = 0;
		b.mCollisionType = OFF;
		assertFalse("collision off", a.collidesWith(b));

		GameObject laser = obj(1, SHOT, LINE, 50, 100, 100, -1);
		laser.mWidth = 5;
		// A rotation of 90 points the line down, toward larger y, so the square 50 below at
		// (100,150) lies on it.
		laser.mRotation = 90;
		GameObject line = laser.copy(); // spawned objects are copies of their template
		line.init();
		GameObject below = obj(0, AIR, SQUARE, 5, 100, 150, 10), right = obj(0, AIR, SQUARE, 5, 150, 100, 10);
		assertTrue("along a line pointing down", line.collidesWith(below) && below.collidesWith(line));
		assertFalse("beside it", line.collidesWith(right));
		line.mRotation = 0;
		assertFalse(line.collidesWith(below));
		assertTrue("rotated onto it", line.collidesWith(right));
		// The allowed distance across the line is width 5 plus half size 5, so 9 below the line
		// hits and 11 below does not.
		right.y = 109;
		assertTrue("within width + size", line.collidesWith(right));
		right.y = 111;
		assertFalse("outside width + size", line.collidesWith(right));
		right.y = 100;
		// The line reaches x 150, and the square at 156 with half size 5 starts at 151, past the
		// end.
		right.x = 156;
		assertFalse("past the line's end", line.collidesWith(right));
		assertFalse("two lines", line.collidesWith(obj(0, AIR, LINE, 50, 100, 100, -1)));

		GameObject s1 = obj(1, SHOT, SQUARE, 5, 50, 50, -1), s2 = obj(0, SHOT, SQUARE, 5, 52, 50, -1);
		assertFalse("two shots", s1.collidesWith(s2));
		s2.mShotShotCollision = true;
		// The flag is set on the template and then copied and initialised, as a spawned shot would
		// be.
		s2 = s2.copy();
		s2.init();
		assertTrue("one shot allows it", s1.collidesWith(s2) && s2.collidesWith(s1));
	}

	/** Hits lower hp unless invincible or indestructible; a kill scores once and spawns its onKilled objects. */
	@Test
	public void hitsKillOnceAndSpawnAtTheDeathSpot() throws Exception {
		p = gameWithLists();
		StateGame g = StateGame.singleton;
		List<GameObject> created = ObjectManager.singleton.mObjectsToCreate;
		GameObject e = obj(0, AIR, SQUARE, 10, 100, 200, 20);
		GameObject spark = new GameObject();
		spark.x = 5;
		spark.y = -5;
		e.mOnKillObjects.add(spark);
		GameObject shot = obj(1, SHOT, SQUARE, 4, 100, 200, -1);
		shot.mCollisionHit = 15;
		shot.mCollisionDie = true;
		// 20 hp minus a hit of 15 leaves 5, and mCollisionDie kills the shot itself.
		shot.collideWith(e);
		assertEquals(5, e.mHP);
		assertTrue("collision_die", shot.mDead && !shot.canCollide());
		e.mInvincible = 10;
		e.hit(50);
		assertEquals("invincible", 5, e.mHP);
		e.mInvincible = 0;
		e.hit(10);
		e.hit(10);
		// Two hits of 10 take hp to -15 and kill e; the extra die call must not score a second
		// time.
		e.die(true);
		assertTrue(e.mDead);
		assertEquals("one kill", 50, g.mStatistic_Points);
		assertEquals(1, created.size());
		assertSame(spark, created.get(0));
		// The onKill object's (5,-5) is an offset from the death spot (100,200), giving (105,195).
		assertEquals(105, spark.x, 0f);
		assertEquals(195, spark.y, 0f);

		GameObject rock = obj(0, AIR, SQUARE, 10, 100, 100, -1);
		rock.hit(1000);
		// An hp of -1 marks an object that cannot die: it keeps -1 after any hit.
		assertFalse("hp -1 cannot die", rock.mDead || rock.mHP != -1);
		GameObject far = obj(0, AIR, SQUARE, 10, 100, -300, 1);
		far.mOnKillObjects.add(new GameObject());
		far.hit(5);
		assertEquals("far off screen: no spawn", 1, created.size());
		GameObject own = obj(1, AIR, SQUARE, 10, 100, 100, 1);
		own.hit(5);
		assertTrue(far.mDead && own.mDead);
		// 100 is two enemy kills, e and far; the team-1 kill adds nothing.
		assertEquals("only enemies score", 100, g.mStatistic_Points);
	}

	/** An item taken by the ship adds lives and shots up to the limits, and is used up. */
	@Test
	public void itemsGiveUpToTheLimit() throws Exception {
		p = gameWithLists();
		StateGame g = StateGame.singleton;
		// One below the limit, an item worth two lives gives only one.
		g.mLifes = StateGame.MAX_LIFES - 1;
		g.mShootActions = 0;
		GameObject ship = obj(1, AIR, SQUARE, 10, 100, 100, 10);
		GameObject item = obj(0, AIR, SQUARE, 10, 105, 100, -1);
		item.mCollisionDie = true;
		item.mCollisionExtraLifes = 2;
		item.mCollisionExtraShoots = 1;
		ship.collideWith(item);
		assertEquals(StateGame.MAX_LIFES, g.mLifes);
		assertEquals(1, g.mShootActions);
		assertTrue(item.mDead);
		// The dead item gives nothing on a second collision.
		ship.collideWith(item);
		assertEquals("used up", 1, g.mShootActions);
	}

	/** A copied forcefield AI keeps the ship inside its rectangle or oval instead of moving its object. */
	@Test
	public void forcefieldsKeepTheShipInside() throws Exception {
		p = game();
		GameObject ship = obj(1, AIR, SQUARE, 10, 300, 200, 10);
		StateGame.singleton.mPlayerShip = ship;
		GameObject field = obj(0, AIR, OFF, 0, 160, 200, -1);
		field.mSprite = new Sprite[] {new Sprite()};
		// Every waypoint is (50,30) and the field sits at (160,200); a ship at x 300 is clamped to
		// 210, which is 160 plus 50, so the path value acts as the half-width and half-height.
		AIMovingWaypoint template = MotionRulesTest.path(true, new float[] {50, 50, 50}, new float[] {30, 30, 30},
				new float[] {0, 100, 200});
		template.mObject = field;
		template.mType = AIMovingWaypoint.TYPE_FORCEFIELD_RECT;
		// The test runs the copy, not the template.
		AIMovingWaypoint ai = template.copy();
		ai.update();
		assertEquals(210, ship.x, 0.01f);
		assertEquals(200, ship.y, 0.01f);
		assertEquals("the field stays", 160, field.x, 0f);
		ai.mType = AIMovingWaypoint.TYPE_FORCEFIELD_OVAL;
		ship.y = 300;
		ai.update();
		float ex = (ship.x - 160) / 50, ey = (ship.y - 200) / 30;
		// For the oval, the ship must end up on the ellipse with half axes 50 and 30, on the same
		// side as it started.
		assertEquals("on the oval", 1, ex * ex + ey * ey, 0.001f);
		assertTrue(ex > 0 && ey > 0);
		assertEquals("sprite scaled to the width", 1.25f, field.mSprite[0].scale_x, 0.001f);
		ship.x = 170;
		ship.y = 205;
		ai.update();
		// (170,205) lies inside the oval, since 0.2² + (5/30)² < 1, so the ship is left untouched.
		assertTrue("inside: untouched", ship.x == 170 && ship.y == 205);
	}

	/** lifetime counts down 10 per update; die_out_of_screen applies only once the object was on screen. */
	@Test
	public void lifetimeAndLeavingTheScreen() {
		GameObject o = obj(0, AIR, OFF, 10, 100, 100, -1);
		o.mLifeTime = 25;
		// A lifetime of 25 goes to 15 and then 5, and the third update takes it below zero, so
		// that update returns false.
		assertTrue(o.update() & o.update());
		assertFalse("third update", o.update());

		GameObject d = obj(0, AIR, OFF, 10, 100, -50, -1);
		d.mDieWhenOutOfScreen = true;
		// y -50 is above the screen, but this object has not yet been on screen, so it survives.
		assertTrue("spawned above the screen", d.update());
		d.y = 100;
		assertTrue(d.update());
		d.y = -50;
		assertFalse("left the screen", d.update());
		GameObject stay = obj(0, AIR, OFF, 10, 100, 100, -1);
		assertTrue(stay.update());
		stay.y = -50;
		assertTrue("stays unless die_out_of_screen", stay.update());
		stay.y = 900;
		// Past y 800 an object is removed even without die_out_of_screen.
		assertFalse("always removed below 800", stay.update());
	}

	/** The pool hands out pre-made copies, then copies of the base; addObject queues, update files and removes. */
	@Test
	public void objectManagerPoolQueueAndRemoval() throws Exception {
		p = gameWithLists();
		ObjectManager om = ObjectManager.singleton;
		GameObject base = obj(0, GROUND, SQUARE, 10, 100, 100, 30);
		GameObject pre = base.copy();
		om.mBaseObjects.put("tank", base);
		om.mPreCreated.put("tank", new ArrayList<>(List.of(pre)));
		// The pre-made copy is handed out first; once that list is used up, loadObject makes a new
		// copy of the base, and an unknown name gives null.
		assertSame(pre, om.loadObject("tank"));
		GameObject tank = om.loadObject("tank");
		assertTrue(tank != base && tank != pre && tank.mHP == 30 && tank.mClass == GROUND);
		assertNull(om.loadObject("unknown"));

		GameObject shot = obj(1, SHOT, SQUARE, 4, 100, 100, -1);
		shot.mCollisionHit = 10;
		shot.mCollisionDie = true;
		om.addObject(tank);
		om.addObject(tank);
		om.addObject(shot);
		// Adding the same tank twice queues it only once.
		assertEquals("queued once each", 2, om.mObjectsToCreate.size());
		assertTrue(om.mObjectsEnemy.isEmpty());
		om.update();
		assertEquals(List.of(tank), om.mObjectsEnemy);
		assertEquals(List.of(tank), om.mObjectsGround);
		assertEquals(List.of(shot), om.mObjectsPlayer);
		assertEquals(List.of(shot), om.mObjectsShot);
		// update files each object by team and class, and in the same update the shot hits the
		// tank, taking it from 30 to 20 hp.
		assertEquals("the shot hit the tank", 20, tank.mHP);
		om.addObject(tank);
		om.update();
		// The re-added tank is not filed a second time, and the shot that died in the last update
		// is now gone from both of its lists.
		assertEquals("not filed twice; the dead shot removed", List.of(tank), om.mObjectsEnemy);
		assertTrue(om.mObjectsPlayer.isEmpty() && om.mObjectsShot.isEmpty() && om.mObjectsToCreate.isEmpty());
		// A lifetime of 5 runs out in one update, so the tank dies and leaves its lists.
		tank.mLifeTime = 5;
		om.update();
		assertTrue(om.mObjectsEnemy.isEmpty() && om.mObjectsGround.isEmpty() && tank.mDead);
	}

	/** Stage digits; objects spawn once the map passes creation_y; the stage is won when nothing is left. */
	@Test
	public void stageSpawnsByScrollAndIsWonWhenCleared() throws Exception {
		p = gameWithLists();
		ObjectManager om = ObjectManager.singleton;
		Stage st = new Stage();
		assertArrayEquals(new int[] {0, 1, 2, 3}, st.fromString("0123"));
		// Each digit becomes a tenth: "25" gives 0.2 and 0.5.
		assertArrayEquals(new float[] {0.2f, 0.5f}, st.getSpeed("25"), 1e-6f);
		Map map = new Map();
		map.mY = 500;
		GameObject e = obj(0, AIR, SQUARE, 10, 100, 100, 10);
		// e spawns once the map's mY passes its creation time of 1000: 500 is too early and 1001
		// is enough.
		e.mCreationTime = 1000;
		st.mObject.add(e);
		// A team-1 object sits in the player list to show that the player's side does not keep the
		// stage from being won.
		om.mObjectsPlayer.add(obj(1, AIR, OFF, 10, 160, 300, 10));
		assertEquals(Stage.STATUS_RUNNING, st.update());
		assertTrue("not yet", om.mObjectsToCreate.isEmpty());
		map.mY = 1001;
		assertEquals("spawned, queued", Stage.STATUS_RUNNING, st.update());
		assertEquals(List.of(e), om.mObjectsToCreate);
		assertTrue(st.mObject.isEmpty());
		om.update();
		assertEquals("enemy alive", Stage.STATUS_RUNNING, st.update());
		e.hit(10);
		om.update();
		assertEquals("won, the ship does not count", Stage.STATUS_WIN, st.update());
	}

	static AIShootingSimple turret(GameObject o) {
		o.mSprite = new Sprite[] {named("turret"), named("charge")};
		o.mSprite[1].mVisible = false;
		AIShootingSimple ai = new AIShootingSimple(o);
		ai.name_turret = "turret";
		ai.name_charge = "charge";
		ai.mShootType = "bullet";
		ai.mShootDelay = 50;
		ai.mChargeDelay = 30;
		// mPostChargeDelay is private, so it is set by reflection.
		ReflectionHelpers.setField(ai, "mPostChargeDelay", 20);
		ai.init();
		return ai;
	}

	/** The charge sprite shows while charging; one shot per cycle; check_for_enemy holds fire with no killable enemy; aiming allows for the offset. */
	@Test
	public void turretChargesAndFiresOncePerCycle() throws Exception {
		p = gameWithLists();
		ObjectManager om = ObjectManager.singleton;
		om.mBaseObjects.put("bullet", obj(0, SHOT, SQUARE, 2, 0, 0, -1));
		GameObject t = obj(0, GROUND, SQUARE, 10, 160, 100, 50);
		AIShootingSimple ai = turret(t);
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < 15; i++) {
			ai.update();
			log.append(t.mSprite[1].mVisible ? 'c' : '-').append(om.mObjectsToCreate.size());
		}
		// Each pair is the charge sprite's visibility and the queue size: three charging updates,
		// the shot queued on the fourth, eight updates without charge, three more charging, and
		// the second shot on the 15th.
		assertEquals("c0c0c0-1-1-1-1-1-1-1-1c1c1c1-2", log.toString());
		assertEquals("shot from the turret", 160, om.mObjectsToCreate.get(0).x, 0.01f);

		om.mObjectsToCreate.clear();
		GameObject ship = obj(1, AIR, SQUARE, 10, 160, 300, 10);
		AIShootingSimple auto = turret(ship);
		auto.mCheckForEnemy = true;
		om.mObjectsEnemy.add(obj(0, AIR, SQUARE, 10, 100, 100, -1));
		for (int i = 0; i < 10; i++) auto.update();
		// An enemy with hp -1 cannot be killed, so with check_for_enemy the ship neither charges
		// nor fires.
		assertTrue("only an indestructible enemy", om.mObjectsToCreate.isEmpty() && !ship.mSprite[1].mVisible);
		om.mObjectsEnemy.add(obj(0, AIR, SQUARE, 10, 100, 100, 10));
		auto.update();
		assertEquals("fires at a killable one", 1, om.mObjectsToCreate.size());

		GameObject gun = obj(0, GROUND, SQUARE, 10, 160, 100, 50);
		AIShootingSimple aim = turret(gun);
		gun.mSprite = new Sprite[] {named("turret"), named("charge"), named("base")};
		// init runs again because the sprite array was replaced after the first init.
		aim.init();
		aim.aim_on_player = true;
		aim.mRotOffset = 90;
		aim.mMaxRotChange = 5;
		// 40 updates of at most 5 degrees each allow up to 200 degrees of turning; time 1000 is
		// set before the loop starts.
		aim.time = 1000;
		StateGame.singleton.mPlayerShip = obj(1, AIR, SQUARE, 10, 160, 300, 10);
		for (int i = 0; i < 40; i++) aim.update();
		// The ship is straight below, and its direction of 90 degrees matches the laser test,
		// where a rotation of 90 points down.
		assertEquals("rotation plus offset points at the ship below", 90, gun.mSprite[0].rotation + aim.mRotOffset, 0.01f);
	}

	/** A guided object aims at the nearest living non-shot target in range, turns the short way and times out once active. */
	@Test
	public void guidedPicksNearestLivingTargetInRange() throws Exception {
		p = gameWithLists();
		ObjectManager om = ObjectManager.singleton;
		GameObject m = obj(1, AIR, SQUARE, 4, 100, 100, 1);
		m.mRotation = 350;
		AIMovingGuided ai = new AIMovingGuided(m);
		ai.mAimAtEnemyTeam = true;
		ai.mActivationDistanceSquared = 100 * 100;
		ai.mMaxRotChange = 5;
		ai.mAcceleration = 1;
		ai.mMaxSpeed = 2;
		ai.mActivationLifeTime = 20;
		ai.init();
		om.mObjectsEnemy.add(obj(0, AIR, SQUARE, 5, 300, 100, 10));
		for (int i = 0; i < 5; i++) ai.update();
		// The enemy at distance 200 is beyond the activation range of 100, so the AI takes no
		// target and its lifetime does not start to count down.
		assertTrue("out of range: inactive, no countdown", ai.mTarget == null && !ai.isActive && !m.mDead);

		// Of the new candidates, only near is a living, non-shot enemy in range, at distance 50
		// and angle 10; the others are dead (hp 0), a shot, or on the missile's own team.
		GameObject near = obj(0, AIR, SQUARE, 5, 100 + 50 * Helper.cos(10), 100 + 50 * Helper.sin(10), 10);
		om.mObjectsEnemy.add(obj(0, AIR, SQUARE, 5, 110, 100, 0));
		om.mObjectsEnemy.add(obj(0, SHOT, SQUARE, 5, 105, 100, 10));
		om.mObjectsEnemy.add(near);
		om.mObjectsPlayer.add(obj(1, AIR, SQUARE, 5, 102, 100, 10));
		ai.update();
		assertSame(near, ai.mTarget);
		// From 350 toward 10 the short way is +20 through 360, capped at 5 per update, which gives
		// 355.
		assertEquals("short way through 360", 355, m.mRotation, 0.01f);
		ai.update();
		assertFalse(m.mDead);
		ai.update();
		// With an activation lifetime of 20, the missile survives the next update after activation
		// and dies on the one after that; by then an acceleration of 1 has reached the speed cap
		// of 2.
		assertTrue("activation_lifetime over", m.mDead);
		assertEquals("speed capped", 2, ai.speed, 0f);
		near.mHP = 0;
		ai.update();
		// When the target's hp drops to 0, the next update drops the target.
		assertNull("dead targets are dropped", ai.mTarget);
	}

	/** The boss can only be hit while open; it cycles begin, closed, open (for open_time), closed, open. */
	@Test
	public void bossIsHittableOnlyWhileOpen() {
		GameObject b = obj(0, AIR, OFF, 20, 160, 100, 1000);
		Sprite s = new Sprite();
		s.mImageIndex = new int[4];
		s.mFrameTime = new int[] {10, 10, 10, 10};
		b.mSprite = new Sprite[] {s};
		AIBoss1 ai = new AIBoss1(b);
		ai.mBeginTime = 20;
		ai.mClosedTime = 50;
		ai.mOpenTime = 150;
		// The boss sprite's four frames last 10 ms each; mFrameClosed is 1, and a shoot delay of
		// 1000000 keeps the boss from firing during the 200 updates.
		ai.mFrameClosed = 1;
		ai.mShootDelay = 1000000;
		b.mAI = new AI[] {ai};
		StringBuilder states = new StringBuilder("B");
		int hits = 0, firstOpen = 0;
		for (int i = 0; i < 200; i++) {
			b.update();
			int hp = b.mHP;
			// A 1-point hit after every update must lower hp only while the state is open, and
			// then the collision type must be square.
			b.hit(1);
			if (b.mHP < hp) {
				hits++;
				assertEquals("hit at tick " + i, AIBoss1.STATE_OPEN, ai.state);
				assertEquals(SQUARE, b.mCollisionType);
			}
			char c = "BCO".charAt(ai.state);
			if (states.charAt(states.length() - 1) != c) states.append(c);
			// firstOpen counts the updates spent in the first open phase; more than 15 shows that
			// it lasts for open_time (150 ms) rather than closed_time (50 ms).
			if (states.toString().equals("BCO")) firstOpen++;
		}
		assertTrue(states.toString(), states.toString().startsWith("BCOCO"));
		assertTrue("open for open_time, not closed_time: " + firstOpen, firstOpen > 15);
		assertTrue(hits > 0);
	}
}
