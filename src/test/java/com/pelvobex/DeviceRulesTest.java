package com.pelvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Rules of what the game takes from the phone: keys and taps, sounds, the file download. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
	Play p;

	@After
	public void end() {
		if (p != null) p.end();
	}

	/** A key hit is read once per press, a tap counts for 100 ms of game time, disabled input reads nothing. */
	@Test
	public void keyHitsAndTapsAreConsumedOnce() throws Exception {
		p = ObjectRulesTest.game();
		InputManager game = InputManager.singleton;
		InputManager in = new InputManager();
		InputManager.singleton = game;
		int c = KeyEvent.KEYCODE_C, y = KeyEvent.KEYCODE_Y;
		in.onKeyDown(c, new KeyEvent(KeyEvent.ACTION_DOWN, c));
		assertTrue(in.isKeyHit(c));
		assertFalse("consumed", in.isKeyHit(c));
		assertTrue("still held", in.isKeyDown(c));
		in.onKeyUp(c, new KeyEvent(KeyEvent.ACTION_UP, c));
		assertFalse(in.isKeyDown(c) || in.isKeyHit(c));

		long now = ApplicationThread.T;
		in.setMouseClick(10, 20, now - 99);
		assertTrue("tap 99 ms ago", in.isMouseHit());
		assertFalse("consumed", in.isMouseHit());
		in.setMouseClick(10, 20, now - 100);
		assertFalse("tap 100 ms ago", in.isMouseHit());

		in.mDisabled = true;
		in.onKeyDown(y, new KeyEvent(KeyEvent.ACTION_DOWN, y));
		in.setMouseClick(30, 40, now);
		assertFalse(in.isKeyHit(y) || in.isMouseHit() || in.isMouseDown());
		in.mDisabled = false;
		assertFalse("nothing was recorded", in.isKeyHit(y) || in.isMouseHit() || in.MouseX() != 10);
	}

	/** Sounds off or an id not loaded play nothing; music does not start with sounds off. */
	@Test
	public void soundsOffOrUnknownPlayNothing() throws Exception {
		p = ObjectRulesTest.game();
		SoundManager s = SoundManager.singleton;
		s.setSoundsOn(true);
		assertTrue("a loaded sound", s.playSound(R.raw.fx_001));
		assertFalse("not loaded", s.playSound(R.raw.intro));
		s.setSoundsOn(false);
		assertFalse(SoundManager.play(R.raw.fx_001));
		s.stopMusic();
		s.playMusic("music_001.wav", true);
		assertNull("no music with sounds off", s.mMusic);
		s.setSoundsOn(true);
		s.playMusic("music_001.wav", true);
		assertTrue(s.mMusic.isPlaying());
	}

	/** A server that answers 404: each file fails, is logged, and the start button comes back. */
	@Test
	public void downloadOf404FilesStillEnablesStart() throws Exception {
		System.setProperty("play.files", Files.createTempDirectory("nofiles").toString());
		try {
			p = new Play();
			p.launch();
		} finally {
			System.clearProperty("play.files");
		}
		assertStartBack(p.intro);
		assertEquals("nothing written, so the next start fetches again", 0, new File(p.storage, "com.pelvobex").listFiles().length);
	}

	/** An unreachable server: the download is logged and the start button comes back, with no file written. */
	@Test
	public void unreachableServerStillEnablesStart() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		File dir = downloadAgainThrough(port);
		assertTrue("a download was tried", ShadowToast.showedToast("Downloading additional files"));
		assertEquals(0, dir.listFiles().length);
	}

	/** A server that resets the connection midway through each file: the part written is not kept. */
	@Test
	public void downloadCutOffMidwayKeepsNoPart() throws Exception {
		try (ServerSocket cut = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					while (true) {
						Socket s = cut.accept();
						BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
						for (String line; (line = request.readLine()) != null && !line.isEmpty(); ) { }
						OutputStream out = s.getOutputStream();
						out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
						out.write(new byte[1000]);
						out.flush();
						Thread.sleep(200);
						s.setSoLinger(true, 0);
						s.close();
					}
				} catch (Exception closed) {
				}
			}).start();
			File dir = downloadAgainThrough(cut.getLocalPort());
			assertEquals("the next start fetches them again", 0, dir.listFiles().length);
		}
	}

	/**
	 * Launches with the file server, empties the storage, then starts Intro again with the proxy at
	 * port until its start button is back; returns the storage folder.
	 */
	File downloadAgainThrough(int port) throws Exception {
		p = new Play();
		p.launch();
		File dir = new File(p.storage, p.intro.get().getPackageName());
		for (File f : dir.listFiles()) assertTrue(f.delete());
		System.setProperty("http.proxyPort", "" + port);
		ShadowToast.reset();
		ActivityController<Intro> again = Robolectric.buildActivity(Intro.class).setup();
		p.awaitStartButton(again);
		assertStartBack(again);
		again.pause().stop().destroy();
		return dir;
	}

	static void assertStartBack(ActivityController<Intro> intro) {
		android.widget.Button b = intro.get().button_start;
		assertTrue(b.isEnabled());
		assertEquals("Start Atomic Blaster", b.getText().toString());
		assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
	}
}
