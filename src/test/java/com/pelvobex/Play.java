package com.pelvobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import fileserver.FileServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Play launcher: starts the game the way its users do, with Robolectric playing the phone
 * (screen, clock, touches and keys, orientation sensor, storage, sound decoding, network), and
 * runs commands separated by ';' (see the README). Not a test of its own:
 * mvn -B test -Dtest=Play -Dplay="start; wait 1500; shot title" [-Dplay.size=WxH] [-Dplay.files=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	static int width = 320, height = 480;
	/** Game time that one step of 'wait' lets pass, and that a key or a tap is held. */
	static final int STEP = 40;

	/** The phone's screen behind every SurfaceView (robolectric.properties registers it). */
	@Implements(SurfaceView.class)
	public static class PlaySurfaceView extends ShadowSurfaceView {
		final Screen screen = new Screen();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return screen;
		}
	}

	/** Keeps the callbacks, draws into a bitmap of the play size and notes each posted frame. */
	public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int posts;
		long postedAt = -1;

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return new Canvas(bitmap);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			posts++;
			ApplicationThread thread = ApplicationThread.singleton;
			postedAt = thread == null ? -1 : thread.last_time;
			notifyAll();
		}

		void show() {
			for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) {
				c.surfaceCreated(this);
				c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		void hide() {
			for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceDestroyed(this);
		}

		/** Waits until the game thread has posted the frame for the current time. */
		synchronized void awaitFrame(Thread game) throws InterruptedException {
			long now = SystemClock.currentThreadTimeMillis(), end = System.currentTimeMillis() + 20000;
			while (postedAt != now && game.isAlive() && System.currentTimeMillis() < end) wait(50);
		}
	}

	public ActivityController<Intro> intro;
	public ActivityController<Application> game;
	public Screen screen;
	public File storage;
	FileServer server;
	Sensor orientation;
	final List<String> music = Collections.synchronizedList(new ArrayList<>());
	final List<String> events = new ArrayList<>();
	int toasts;
	AlertDialog dialog;
	CharSequence buttonText;
	boolean ended;

	/** Runs -Dplay, printing a line for the launch and one for each command. */
	@Test
	public void play() throws Exception {
		String[] size = System.getProperty("play.size", "320x480").split("x");
		width = Integer.parseInt(size[0]);
		height = Integer.parseInt(size[1]);
		System.out.println(launch());
		System.out.print(run(System.getProperty("play", "")));
	}

	/** The phone: storage, sound decoding, sensor and network; then Intro, until its download ends. */
	public String launch() throws Exception {
		storage = Files.createTempDirectory("sdcard").toFile();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			music.add((String) ReflectionHelpers.getField(source, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		server = new FileServer(new File(System.getProperty("play.files", "stubs/files")));
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", "" + server.getPort());
		// The button as Intro.onCreate leaves it is noted before the main looper runs the download's messages.
		intro = Robolectric.buildActivity(Intro.class).create();
		collect();
		intro.start().postCreate(null).resume().visible();
		awaitStartButton(intro);
		return "launch" + report();
	}

	/** Lets an Intro's download run until its start button is enabled again. */
	public void awaitStartButton(ActivityController<Intro> intro) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!intro.get().button_start.isEnabled() && System.currentTimeMillis() < end) {
			collect();
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the commands, returns their lines; stops when the game activity finishes. */
	public String run(String commands) throws Exception {
		StringBuilder out = new StringBuilder();
		for (String command : commands.split(";")) {
			if (ended || command.trim().isEmpty()) continue;
			command(command.trim().split("\\s+"));
			out.append(command.trim()).append(report()).append('\n');
			if (game != null && game.get().isFinishing()) end();
		}
		return out.toString();
	}

	void command(String[] c) throws Exception {
		switch (c[0]) {
			case "start":
				intro.get().button_start.performClick();
				Intent intent = shadowOf(intro.get()).getNextStartedActivity();
				events.add("intent " + intent.getComponent().getShortClassName());
				intro.pause().stop().destroy();
				show(intent);
				break;
			case "wait":
				for (int t = Integer.parseInt(c[1]); t > 0; t -= STEP) step(Math.min(STEP, t));
				break;
			case "tap":
				touch(MotionEvent.ACTION_DOWN, c);
				step(STEP);
				touch(MotionEvent.ACTION_UP, c);
				break;
			case "down": touch(MotionEvent.ACTION_DOWN, c); break;
			case "move": touch(MotionEvent.ACTION_MOVE, c); break;
			case "up": touch(MotionEvent.ACTION_UP, new String[] {"up", "0", "0"}); break;
			case "key":
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + c[1]);
				activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				step(STEP);
				activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "ball":
				view().onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
						Float.parseFloat(c[1]), Float.parseFloat(c[2]), 0));
				break;
			case "tilt":
				shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
						.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
								.setValues(new float[] {Float.parseFloat(c[1]), Float.parseFloat(c[2]), Float.parseFloat(c[3])})
								.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
				break;
			case "menu":
				Menu menu = new RoboMenu(game.get());
				game.get().onCreateOptionsMenu(menu);
				game.get().onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (item.getTitle().toString().equalsIgnoreCase(c[1])) game.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				}
				game.get().onPanelClosed(Window.FEATURE_OPTIONS_PANEL, menu);
				step(STEP);
				break;
			case "away":
				game.pause().stop();
				screen.hide();
				game.restart().start().resume();
				showSurface();
				break;
			case "restart":
				Intent again = game.getIntent();
				stopGame();
				show(again);
				break;
			case "shot":
				File file = new File("target/play/" + c[1] + ".png");
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				throw new IllegalArgumentException("unknown command " + c[0]);
		}
	}

	void show(Intent intent) {
		game = Robolectric.buildActivity(Application.class, intent).setup();
		screen = ((PlaySurfaceView) Shadow.extract(view())).screen;
		showSurface();
	}

	void showSurface() {
		screen.show();
		// The clock may move on only once the game thread has read it for its first pass.
		while (view().mThread.isAlive() && view().mThread.last_time == 0) Thread.yield();
	}

	public android.app.Activity activity() {
		return game != null ? game.get() : intro.get();
	}

	public ApplicationView view() {
		return (ApplicationView) game.get().findViewById(R.id.Gamespiel);
	}

	/** Lets ms of game time pass: the clock moves on, the game thread posts its frame, then the main looper runs. */
	public void step(int ms) throws InterruptedException {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		if (screen != null && view().mThread.isAlive()) screen.awaitFrame(view().mThread);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, String[] c) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, Float.parseFloat(c[1]), Float.parseFloat(c[2]), 0);
		view().dispatchTouchEvent(e);
	}

	public Bitmap screenshot() {
		if (screen != null) return screen.bitmap;
		View root = intro.get().getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	/** The state, the game's figures in StateGame, then what happened since the last line. */
	String report() {
		StringBuilder r = new StringBuilder(" | ");
		State state = StateManager.singleton == null ? null : StateManager.singleton.mCurrentState;
		r.append(state == null ? activity().getClass().getSimpleName() : state.getClass().getSimpleName());
		if (state instanceof StateGame) {
			StateGame g = (StateGame) state;
			r.append(String.format(" | lives=%d points=%d shots=%d shields=%d enemies=%d ship=%.0f,%.0f map=%d mY=%.0f",
					g.mLifes, g.mStatistic_Points, g.mShootActions, g.mShieldActions,
					ObjectManager.singleton.mObjectsEnemy.size(), g.mPlayerShip.x, g.mPlayerShip.y, g.mMapIndex, g.mMap.mY));
		}
		collect();
		if (game != null && game.get().isFinishing()) events.add("finishing");
		for (String e : events) r.append(" | ").append(e);
		events.clear();
		return r.toString();
	}

	/** Notes what happened: toasts, dialogs, the start button's text, started intents, music. */
	void collect() {
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++) events.add("toast " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		if (latest != dialog && latest != null) events.add("dialog " + shadowOf(dialog = latest).getMessage());
		if (game == null && !intro.get().button_start.getText().equals(buttonText)) {
			buttonText = intro.get().button_start.getText();
			events.add("button \"" + buttonText + "\"" + (intro.get().button_start.isEnabled() ? "" : " disabled"));
		}
		for (Intent i; game != null && (i = shadowOf(game.get()).getNextStartedActivity()) != null; ) {
			events.add("intent " + i.getAction() + " " + i.getData());
		}
		synchronized (music) {
			for (String m : music) {
				events.add("music " + (m.startsWith("android.resource:") ? "raw/" + RuntimeEnvironment.getApplication()
						.getResources().getResourceEntryName(Integer.parseInt(m.replaceAll(".*/", ""))) : m.replace(storage.getPath(), "sdcard")));
			}
			music.clear();
		}
	}

	/** Takes the surface away and ends the game activity's lifecycle. */
	void stopGame() {
		screen.hide();
		game.pause().stop().destroy();
		screen = null;
	}

	@After
	public void end() {
		if (ended) return;
		ended = true;
		if (game != null) stopGame();
		if (server != null) server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		width = 320;
		height = 480;
	}
}
