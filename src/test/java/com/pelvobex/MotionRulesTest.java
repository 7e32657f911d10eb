/*
 * Builds waypoint AIs, sprites, the median filter and the simple mover by hand, without launching
 * the game, and steps them one update at a time. Each update advances 10 ms of the object's
 * timeline. path() builds an AIMovingWaypoint from raw arrays, and ObjectRulesTest also uses it
 * for forcefields; at() and assertAt() read positions along that path.
 */
package com.pelvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Rules of movement and animation: waypoint paths, sprite frames, the tilt filter, bouncing. */
@RunWith(RobolectricTestRunner.class)
public class MotionRulesTest {

	/**
	 * The waypoint arrays are set directly. The spline flag is private, so it is set by
	 * reflection, and reCalculateSpline runs only for spline paths, after the arrays are in place.
	 */
	static AIMovingWaypoint path(boolean spline, float[] x, float[] y, float[] t) {
		AIMovingWaypoint ai = new AIMovingWaypoint(new GameObject());
		ai.x = x;
		ai.y = y;
		ai.t = t;
		ReflectionHelpers.setField(ai, "mUseSpline", spline);
		if (spline) ai.reCalculateSpline();
		return ai;
	}

	static PointF at(AIMovingWaypoint ai, float time) {
		PointF p = ai.getPosition(time);
		// The point is copied so that several results can be held at once even if getPosition
		// reuses its point.
		return new PointF(p.x, p.y);
	}

	static void assertAt(String what, PointF p, float x, float y, float delta) {
		assertEquals(what + " x", x, p.x, delta);
		assertEquals(what + " y", y, p.y, delta);
	}

	/** The spline passes every waypoint at its (cumulative) time, with no kink at inner waypoints. */
	@Test
	public void splinePathPassesEachWaypointAtItsTimeSmoothly() {
		// Times are cumulative milliseconds from the start of the path, not the lengths of the
		// segments.
		float[] x = {0, 100, 50, 200}, y = {0, 50, 150, 100}, t = {0, 500, 800, 1300};
		AIMovingWaypoint ai = path(true, x, y, t);
		for (int i = 0; i < t.length; i++) assertAt("waypoint " + i, at(ai, t[i]), x[i], y[i], 0.01f);
		for (int i = 1; i < t.length - 1; i++) {
			// A central difference 1 ms on each side of an inner waypoint must give equal steps
			// within 0.01, which means the slope is continuous there.
			PointF before = at(ai, t[i] - 1), here = at(ai, t[i]), after = at(ai, t[i] + 1);
			assertEquals("x slope at " + i, here.x - before.x, after.x - here.x, 0.01f);
			assertEquals("y slope at " + i, here.y - before.y, after.y - here.y, 0.01f);
		}
		// the copy a spawned object gets follows the same path
		assertAt("copy", at(ai.copy(), 650), at(ai, 650).x, at(ai, 650).y, 0.001f);
	}

	/** Without spline each segment is interpolated between its own two waypoints. */
	@Test
	public void straightPathTakesEachSegmentInTurn() {
		AIMovingWaypoint ai = path(false, new float[] {0, 100, 100, 40}, new float[] {0, 0, 100, 100},
				new float[] {0, 100, 300, 400});
		assertAt("segment 0", at(ai, 50), 50, 0, 0.01f);
		assertAt("waypoint 1", at(ai, 100), 100, 0, 0.01f);
		// At 200 ms, halfway between (100,0) at 100 ms and (100,100) at 300 ms, the point is
		// (100,50); at 350 ms, halfway from (100,100) to (40,100), x is 70.
		assertAt("segment 1", at(ai, 200), 100, 50, 0.01f);
		assertAt("segment 2", at(ai, 350), 70, 100, 0.01f);
		assertAt("end", at(ai, 400), 40, 100, 0.01f);
		AIMovingWaypoint off = path(false, new float[] {20, 100}, new float[] {10, 0}, new float[] {0, 100});
		assertAt("start at the first waypoint", at(off, 0), 20, 10, 0.01f);
	}

	/** update() moves the object 10 ms along the path: loop wraps to the start, ping-pong turns back. */
	@Test
	public void waypointTimelineLoopsAndPingPongs() {
		// x runs 100 px per 100 ms, so x equals the elapsed milliseconds, which makes every
		// expected position easy to read.
		float[] x = {0, 100, 200}, y = {0, 0, 0}, t = {0, 100, 200};
		AIMovingWaypoint loop = path(false, x, y, t);
		loop.setAnimMode(AIMovingWaypoint.MODE_LOOP);
		// Twenty updates are 200 ms, which reaches the end; the 21st wraps to 10 ms.
		for (int i = 0; i < 20; i++) loop.update();
		assertEquals("end after 200 ms", 200, loop.mObject.x, 0.01f);
		loop.update();
		assertEquals("wrapped to 10 ms", 10, loop.mObject.x, 0.01f);

		AIMovingWaypoint ping = path(false, x, y, t);
		ping.setAnimMode(AIMovingWaypoint.MODE_PINGPONG);
		// Ping-pong holds at the end for one extra update, so the 22nd update is the first to step
		// back, to 190; 25 updates later it has passed the start and switched to forward mode.
		for (int i = 0; i < 21; i++) ping.update();
		assertEquals("held at the end", 200, ping.mObject.x, 0.01f);
		ping.update();
		assertEquals("turned back", 190, ping.mObject.x, 0.01f);
		for (int i = 0; i < 25; i++) ping.update();
		assertEquals("forward again after the start", AIMovingWaypoint.MODE_FORWARD, ping.getAnimMode());

		AIMovingWaypoint off = path(false, x, y, t);
		off.setAnimMode(AIMovingWaypoint.MODE_FORWARD);
		// A disabled time of 30 blocks three updates; the fourth starts the timeline and moves the
		// object to 10.
		off.mDisabledTime = 30;
		off.mObject.x = -5;
		for (int i = 0; i < 3; i++) off.update();
		assertEquals("does not move while disabled", -5, off.mObject.x, 0f);
		off.update();
		assertEquals("then starts", 10, off.mObject.x, 0.01f);
	}

	static String frames(Sprite s, int ticks) {
		StringBuilder b = new StringBuilder();
		// The frame is recorded after each update, so the first character is already the result of
		// one tick.
		for (int i = 0; i < ticks; i++) {
			s.update();
			b.append(s.frame);
		}
		return b.toString();
	}

	static Sprite sprite(int mode, int frame) {
		Sprite s = new Sprite();
		s.mImageIndex = new int[3];
		// The frames last 10, 30 and 10 ms, against 10 ms per update.
		s.mFrameTime = new int[] {10, 30, 10};
		s.setAnimMode(mode);
		s.frame = frame;
		return s;
	}

	/** Each frame is shown for its own time; the modes differ at the ends of the frame list. */
	@Test
	public void spriteAnimationModes() {
		assertEquals("loop", "0111122001", frames(sprite(Sprite.MODE_LOOP, 0), 10));
		assertEquals("forward stops", "0111122222", frames(sprite(Sprite.MODE_FORWARD, 0), 10));
		assertEquals("backward stops", "2111100000", frames(sprite(Sprite.MODE_BACKWARD, 2), 10));
		assertEquals("ping-pong", "01111221111001", frames(sprite(Sprite.MODE_PINGPONG, 0), 14));
		Sprite hidden = sprite(Sprite.MODE_LOOP, 0);
		hidden.mVisible = false;
		assertEquals("hidden sprites hold", "0000", frames(hidden, 4));
	}

	/** The tilt filter gives the running median: a single spike never gets through. */
	@Test
	public void medianFilterGivesRunningMedian() {
		// Lengths 3 and 4 cover an odd window and an even one; the reference median sorts a ring
		// buffer of the last len samples, which starts as zeros, and averages the two middle
		// values for an even length.
		for (int len : new int[] {3, 4}) {
			MedianMeanFilter f = new MedianMeanFilter(len, 1);
			float[] window = new float[len];
			// Seeding with len makes the samples, in -100..99, the same on every run.
			Random r = new Random(len);
			for (int i = 0; i < 60; i++) {
				float v = r.nextInt(200) - 100;
				window[i % len] = v;
				float[] sorted = window.clone();
				Arrays.sort(sorted);
				float median = len % 2 == 1 ? sorted[len / 2] : (sorted[len / 2 - 1] + sorted[len / 2]) / 2;
				assertEquals("sample " + i + " of median " + len, median, f.filter(v), 0.001f);
			}
		}
		MedianMeanFilter tilt = new MedianMeanFilter(3, 1);
		tilt.filter(10);
		// After two 10s, the 90 and the -80 each fall in a three-sample window with two 10s, so
		// the median stays 10.
		for (float v : new float[] {10, 10, 90, 10, -80, 10}) assertEquals(10, tilt.filter(v), 0.001f);
	}

	/** A moving object bounces off the widened screen edge only after it was once on screen. */
	@Test
	public void movingSimpleBouncesOnlyOnceOnScreen() {
		GameObject o = new GameObject();
		o.mHalfSize = 10;
		o.x = 300;
		o.y = 100;
		o.was_once_on_screen = true;
		AIMovingSimple ai = new AIMovingSimple(o);
		ai.xspeed = 20;
		ai.bounce = 1;
		ai.update();
		ai.update();
		// From 300, a speed of 20 gives 320 and then would give 340, but the object is pushed back
		// to 330; the next update reverses the speed to -20, giving 310.
		assertEquals("pushed back to the edge", 330, o.x, 0.01f);
		ai.update();
		assertEquals("x speed reversed", 310, o.x, 0.01f);
		// The speed is set positive again, and with the single bounce used up, three updates carry
		// the object past 330.
		ai.xspeed = 40;
		for (int i = 0; i < 3; i++) ai.update();
		assertTrue("no bounce left: leaves the screen", o.x > 330);

		GameObject entering = new GameObject();
		entering.mHalfSize = 10;
		entering.x = 400;
		// This object was never on screen, so moving left from 400 it passes without bouncing.
		AIMovingSimple in = new AIMovingSimple(entering);
		in.xspeed = -20;
		in.bounce = 1;
		in.update();
		assertEquals("not yet on screen: no bounce", 380, entering.x, 0.01f);

		ai.move_to_center = true;
		ai.xspeed = 3;
		o.x = 250;
		ai.init();
		// With move_to_center, init keeps the size of the speed but points it toward the centre:
		// from x 250 a speed of 3 becomes -3.
		assertEquals("right of centre heads left", -3, ai.xspeed, 0f);
	}
}
