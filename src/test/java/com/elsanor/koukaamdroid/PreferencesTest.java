/*
 * Checks three player preferences end to end, using the phone helper and recorder log inherited
 * from AppTest. Each test logs in, plays a view, and opens the preferences from the player's menu.
 * It changes one choice and checks the screen text for the ticked option and the icon level. It
 * then goes back and checks the player's effect: either the MJPEG path last requested for cam1, or
 * whether screenshot pixels are black. The same effect is checked again after restart, which
 * relaunches on the same database, showing the choice was saved and not only held in memory.
 */
package com.elsanor.koukaamdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;

import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * Preferences from the live player's settings control: each choice moves its icon, is saved when
 * the screen is left, is used by the player when it comes back and again after the next start.
 */
public class PreferencesTest extends AppTest {

	/** Opens a view of the home screen live. */
	private void play(int view) {
		// The 2 s settle gives the chosen view time to start before callers look at requests or
		// pixels.
		phone.item("viewList", view);
		phone.settle(2000);
	}

	private void openPreferences() {
		phone.menu();
		phone.click("control_settings");
		// Checking the dump's first text ensures later clicks land on the preferences screen and
		// not on the player behind it.
		assertTrue(phone.screen().startsWith("== Preferences"));
	}

	/** Leaves the app (disconnecting), starts it again on the same database and logs in. */
	private void restart() {
		phone.back();
		phone.back();
		// The yes click must come after the second back, when the test expects the disconnect
		// question to be showing.
		phone.click("button_yes");
		phone.back();
		// A null activity means the app has fully closed, so the start below is a fresh launch and
		// anything the player shows afterwards must come from what was stored.
		assertEquals(null, phone.activity());
		phone.start();
		phone.click("button_ok"); // the licence stays accepted
		// The 3 s settle covers the login to the first entry before callers play a view.
		phone.item("ipcList", 0);
		phone.settle(3000);
	}

	/** The stream of cam1 that the app last asked the recorder for since its last login. */
	private static String cam1Stream() {
		// Each login line resets the result, so only requests after the latest login count. For
		// example, a log of "GET /cam/cam1/3.mjpg code=200" then "kind=login" gives null, so a
		// request made before restart cannot pass a check made after it. Only lines with code=200
		// are kept, and the regex keeps the path token after "GET".
		String stream = null;
		for (String line : recorder.getLog())
			if (line.startsWith("kind=login"))
				stream = null;
			else if (line.contains("GET /cam/cam1/") && line.contains("code=200"))
				stream = line.replaceAll(".*GET (\\S+).*", "$1");
		return stream;
	}

	/** Waits up to 10 s for the app to ask for that stream of cam1; returns the one it asked for. */
	private String cam1Stream(String expected) {
		// At most 20 polls of 500 ms. The wait stops early once the latest path matches, and it
		// returns the latest path either way, so a timeout shows the actual path (or null) in the
		// failed assertEquals.
		for (int i = 0; i < 20 && !expected.equals(cam1Stream()); i++)
			phone.settle(500);
		return cam1Stream();
	}

	/** Whether the screen is black at x, y (no picture there). */
	private boolean black(int x, int y) throws Exception {
		// The screenshot goes through a temporary PNG file. The finally block deletes it even when
		// decoding or getPixel throws.
		File file = File.createTempFile("screen", ".png");
		try {
			phone.shot(file.getPath());
			byte[] png = Files.readAllBytes(file.toPath());
			int pixel = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(x, y);
			// A pixel counts as black when its RGB sum is under 30; for example (10,10,9) sums to
			// 29 and is black, while (10,10,10) is not.
			return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 30;
		} finally {
			file.delete();
		}
	}

	/** Waits up to 10 s for a picture at x, y. */
	private boolean pictureAt(int x, int y) throws Exception {
		// Same 10 s bound as cam1Stream; the final check decides the result, so a late picture
		// still passes.
		for (int i = 0; i < 20 && black(x, y); i++)
			phone.settle(500);
		return !black(x, y);
	}

	/** Half resolution: cam1's tile (640x468 on this screen) gets the 320x240 stream, not 640x480. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void autoResolutionChoosesTheStream() throws Exception {
		logIn("admin", "admin");
		play(1);
		// Asserting the path before the change proves that the different path requested later
		// comes from the new choice.
		assertEquals("/cam/cam1/3.mjpg", cam1Stream("/cam/cam1/3.mjpg"));
		openPreferences();
		phone.click("auto_resolution_group", 1);
		String screen = phone.screen();
		assertTrue(screen, screen.contains("\"Half\" [x]") && screen.contains("\"Full\" [ ]"));
		assertTrue(screen, screen.contains("auto_resolution_icon image level 1"));

		phone.back();
		// Checked right after back, with no restart, so the running player must switch streams on
		// its own.
		assertEquals("/cam/cam1/2.mjpg", cam1Stream("/cam/cam1/2.mjpg"));

		restart();
		play(1);
		assertEquals("/cam/cam1/2.mjpg", cam1Stream("/cam/cam1/2.mjpg"));
	}

	/** Crop edges: the 4:3 picture fills the wide tile of "Yard" (320x155) instead of leaving side bars. */
	@Test
	public void zoomingCropEdgesFillsTheTile() throws Exception {
		logIn("admin", "admin");
		play(2);
		assertTrue(pictureAt(160, 77));
		// Before the change, the tile's centre has a picture but x=20 is a black side bar; after
		// cropping, the same x=20 must show picture.
		assertTrue(black(20, 77));
		openPreferences();
		phone.click("zooming_group", 2);
		String screen = phone.screen();
		assertTrue(screen, screen.contains("\"Crop edges\" [x]") && screen.contains("\"Full format\" [ ]"));
		assertTrue(screen, screen.contains("zooming_icon image level 2"));

		phone.back();
		assertTrue(pictureAt(20, 77));

		restart();
		play(2);
		assertTrue(pictureAt(20, 77));
	}

	/** 16:9 with inverted sides: the two cameras of "Entrance" stand side by side, not one above the other. */
	@Test
	public void gridRatioInvertedPutsTilesSideBySide() throws Exception {
		logIn("admin", "admin");
		play(1);
		// Before the change, the test expects a picture near the top left at (80,60). After the
		// change it expects pictures at two x positions on y=235 and black at the old spot.
		assertTrue(pictureAt(80, 60));
		openPreferences();
		phone.click("grid_ratio_group", 3);
		phone.click("grid_ratio_invert");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("\"16:9\" [x]") && screen.contains("\"4:3\" [ ]"));
		assertTrue(screen, screen.contains("grid_ratio_invert \"Invert sides\" [x]"));
		assertTrue(screen, screen.contains("grid_ratio_icon image level 7"));

		phone.back();
		assertTrue(pictureAt(80, 235) && pictureAt(240, 235));
		assertTrue(black(80, 60));

		restart();
		play(1);
		assertTrue(pictureAt(80, 235) && pictureAt(240, 235));
		assertTrue(black(80, 60));
	}
}
