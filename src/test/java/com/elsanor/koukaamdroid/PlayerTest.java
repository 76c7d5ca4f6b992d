/*
 * Tests the live MjpegPlayer by taking screenshots and locating the orange marker that the
 * rendered pictures carry, and by reading the recorder log after a saved mark. open logs in and
 * records that mark before opening a view, and logged only searches lines from the mark on. until
 * polls conditions for up to 10 s, while marker reduces a screenshot band to the centre of its
 * orange pixels; together these check tile layout, zoom, pan, PTZ moves, presets and stream
 * choice.
 */
package com.elsanor.koukaamdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The live player (MjpegPlayer) on the renderer stand-in: the stand-in's pictures carry an orange PTZ marker. */
public class PlayerTest extends AppTest {

	private int logFrom;

	/** Logs in and opens a view of the home screen (1 Entrance: cam1 above cam2; 2 Yard: cam3, cam4, cam5). */
	private void open(int view) {
		logIn("admin", "admin");
		// The mark is taken after login so that logged ignores the login's own requests.
		logFrom = recorder.getLog().size();
		phone.item("viewList", view);
		phone.settle(3000);
	}

	private boolean logged(String text) {
		List<String> log = recorder.getLog();
		for (String line : log.subList(Math.min(logFrom, log.size()), log.size()))
			if (line.contains(text))
				return true;
		return false;
	}

	private boolean until(BooleanSupplier condition) {
		// 40 polls of 250 ms give about 10 s; the condition is evaluated once more so the caller
		// gets the final state and not the loop's last check.
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++)
			phone.settle(250);
		return condition.getAsBoolean();
	}

	/** The screen as shown, surfaces included. */
	private Bitmap picture() {
		// The shot goes through a temporary PNG because phone.shot writes to a path; it is deleted
		// as soon as it has been read.
		try {
			File file = File.createTempFile("player", ".png");
			phone.shot(file.getPath());
			byte[] png = Files.readAllBytes(file.toPath());
			file.delete();
			return BitmapFactory.decodeByteArray(png, 0, png.length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The marker once it shows between rows top and bottom, or null if it does not within the wait. */
	private Point markerShown(int top, int bottom) {
		// The screenshot is taken again after the wait, so the point returned comes from a fresh
		// frame.
		until(() -> marker(picture(), top, bottom) != null);
		return marker(picture(), top, bottom);
	}

	/** The centre of the orange pixels (PTZ marker, status icon) between rows top and bottom, or null. */
	private static Point marker(Bitmap b, int top, int bottom) {
		long x = 0, y = 0, n = 0;
		for (int j = top; j < bottom; j++)
			for (int i = 0; i < b.getWidth(); i++) {
				int c = b.getPixel(i, j);
				// A pixel counts when it is strongly red, has moderate green and little blue;
				// fewer than 20 such pixels count as no marker, so stray pixels are ignored. For
				// example, 20 matching pixels whose x values sum to 2000 give a centre x of 100.
				if (Color.red(c) > 220 && Color.green(c) > 120 && Color.green(c) < 180 && Color.blue(c) < 70) {
					x += i;
					y += j;
					n++;
				}
			}
		return n < 20 ? null : new Point((int) (x / n), (int) (y / n));
	}

	private void tapRow(String list, int position) {
		View row = ((ViewGroup) phone.find(list)).getChildAt(position);
		// The touch goes to the centre of the visible child at that position, in the list's own
		// coordinates.
		phone.touch(list, row.getLeft() + row.getWidth() / 2, row.getTop() + row.getHeight() / 2);
	}

	private static int pan(String ptz) {
		// The pan value is taken from the start of the PTZ string: "pan=-150 tilt=30 zoom=6" gives
		// -150.
		return Integer.parseInt(ptz.replaceAll("pan=(-?\\d+) .*", "$1"));
	}

	@Test
	public void gridShowsLivePicturesPlaceholderAndStatusIcon() {
		List<Integer> bar = new ArrayList<>();
		logIn("admin", "admin");
		logFrom = recorder.getLog().size();
		// The callback records the logo bar's visibility each time a player resumes; the last
		// entry shows the bar was visible then, and it is hidden once both tiles show pictures.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Callbacks() {
			@Override
			public void onActivityPostResumed(Activity activity) {
				if (activity instanceof MjpegPlayer)
					bar.add(activity.findViewById(R.id.logo_bar).getVisibility());
			}
		});
		phone.item("viewList", 1);
		assertEquals("the logo bar shows while the cameras are activated", View.VISIBLE, (int) bar.get(bar.size() - 1));
		// Rows 0 to 233 and 237 to 470 are the upper and lower tiles, with cam1 above cam2.
		assertTrue(until(() -> marker(picture(), 0, 233) != null && marker(picture(), 237, 470) != null));
		assertEquals(View.GONE, phone.find("logo_bar").getVisibility());
		// cam1's 320x240 MJPEG stream suits its tile; its 640x480 one is not fetched.
		assertTrue(logged("/cam/cam1/2.mjpg code=200") && logged("/cam/cam2/0.mjpg code=200"));
		assertTrue(!logged("/cam/cam1/3.mjpg"));

		phone.back();
		phone.item("viewList", 2);
		// cam5's stream is answered with 503, so the wait ends once that is logged and the first
		// tile shows its marker.
		assertTrue(until(() -> logged("device=cam5 action=GET /cam/cam5/1.mjpg code=503") && marker(picture(), 0, 155) != null));
		phone.settle(1000);
		Bitmap yard = picture();
		// cam5 (unreachable) keeps the placeholder and shows the no-connection icon at its bottom left.
		int placeholder = yard.getPixel(160, 392);
		// The pixel at (160, 392) must be within a summed colour distance of 20 of the placeholder
		// colour, and the orange status icon must be found near the left edge of the bottom band.
		assertTrue(Math.abs(Color.red(placeholder) - 0x54) + Math.abs(Color.green(placeholder) - 0x6E) + Math.abs(Color.blue(placeholder) - 0x7A) < 20);
		Point icon = marker(yard, 400, 470);
		assertTrue(icon != null && icon.x < 40);
	}

	@Test
	public void touchSelectsDoubleTapShowsAloneGesturesZoomAndPan() {
		open(1);
		// A single touch on the upper tile selects cam1, which the panel shows through its PTZ
		// controls; the second menu press closes the panel again.
		phone.touch("surface", 160, 100);
		phone.menu();
		assertTrue("cam1 selected: its PTZ controls show", phone.screen().contains("controlPtzMoveLeft"));
		phone.menu();
		// A double tap shows cam1 alone, so its marker moves to the middle band and no marker
		// remains where cam2's tile was.
		phone.doubleTap("surface", 160, 100);
		phone.settle(1000);
		Bitmap alone = picture();
		assertNotNull(marker(alone, 200, 270));
		assertNull("cam2 is not shown", marker(alone, 330, 380));

		// Zooming in makes the player fetch cam1's larger stream, number 3; dragging then moves
		// the marker at least 30 px both left and up.
		phone.pinch("surface", 160, 235, 60, 200);
		assertTrue("a larger stream for the zoomed picture", until(() -> logged("/cam/cam1/3.mjpg code=200")));
		Point zoomed = markerShown(0, 470);
		phone.drag("surface", 160, 235, 100, 185);
		Point panned = markerShown(0, 470);
		assertTrue(zoomed + " -> " + panned, panned.x < zoomed.x - 30 && panned.y < zoomed.y - 30);

		// Back leaves the single-camera display but stays in the same MjpegPlayer, which shows the
		// grid again.
		phone.back();
		assertEquals(MjpegPlayer.class, phone.activity().getClass());
		assertNotNull("the grid again", markerShown(330, 380));
	}

	@Test
	public void panelMovesAndZoomsPtzCamerasAndTogglesInfo() {
		open(1);
		phone.menu();
		// The touch on the lower tile selects cam2, whose moves are sent as PushMove with a stop
		// afterwards; cam1's Move left lowers the pan by exactly 15.
		phone.touch("surface", 160, 300);
		phone.click("controlPtzMoveLeft");
		assertTrue(until(() -> logged("device=cam2 action=PushMove direction=left") && logged("device=cam2 action=PushMove direction=stop")));

		phone.touch("surface", 160, 100);
		int x = markerShown(0, 233).x, pan = pan(recorder.getPtz("cam1"));
		phone.click("controlPtzMoveLeft");
		assertTrue(until(() -> logged("device=cam1 action=Move direction=left")));
		assertEquals(pan - 15, pan(recorder.getPtz("cam1")));
		// The marker must shift left by more than 5 px, which proves the picture follows the
		// recorder's new position.
		assertTrue("the picture shows the new position", until(() -> {
			Point moved = marker(picture(), 0, 233);
			return moved != null && moved.x < x - 5;
		}));
		// The panel is dragged sideways before the following buttons are clicked, and again before
		// zoom out; the log must then contain both zoom directions.
		phone.drag("menuPanel", 300, 20, 140, 20);
		phone.click("controlPtzMoveRight");
		phone.click("controlPtzZoomIn");
		phone.drag("menuPanel", 300, 20, 140, 20);
		phone.click("controlPtzZoomOut");
		assertTrue(until(() -> logged("device=cam1 action=Zoom direction=tele") && logged("device=cam1 action=Zoom direction=wide")));
		// The first click on control_info shows its image at level 1, and the second click removes
		// that level.
		phone.click("control_info");
		assertTrue(phone.screen().contains("control_info image level 1"));
		phone.click("control_info");
		assertTrue(!phone.screen().contains("control_info image level"));
	}

	@Test
	public void failedPtzCommandShowsToast() {
		open(2);
		phone.touch("surface", 160, 390);
		phone.menu();
		phone.click("controlPtzMoveLeft");
		StringBuilder seen = new StringBuilder();
		// Every screen sampled is appended to seen, so a toast that appears and disappears between
		// polls still counts.
		assertTrue(until(() -> seen.append(phone.screen()).indexOf("toast: The PTZ command failed. Device cam5 is unreachable") >= 0));
	}

	@Test
	public void presetsListHomeAndRecorderPresetsAndRecallThem() {
		open(1);
		phone.touch("surface", 160, 100);
		phone.menu();
		phone.click("control_presets");
		// The list starts with Home followed by the recorder's presets, so row 3 recalls preset 3
		// and row 0 sends a home move.
		assertTrue(phone.screen().contains("[0] \"Home\"\n    [1] \"Door\"\n    [2] \"Parking\"\n    [3] \"Gate\""));
		tapRow("presetList", 3);
		assertTrue(until(() -> logged("device=cam1 action=Recall preset=3")));
		assertEquals("pan=-150 tilt=30 zoom=6", recorder.getPtz("cam1"));
		phone.click("control_presets");
		phone.settle(500);
		tapRow("presetList", 0);
		assertTrue(until(() -> logged("device=cam1 action=Move direction=home")));
		assertEquals("pan=0 tilt=0 zoom=1", recorder.getPtz("cam1"));
	}

	@Test
	public void userButtonsFromThePanelTriggerTheirRules() {
		open(1);
		// The count of rule 2 is read first, so the check is for an increase of one from the
		// panel's second button.
		long before = recorder.getTriggerCount(2);
		phone.menu();
		phone.click("control_user_buttons");
		assertTrue(phone.screen().contains("[0] \"Open gate\"\n    [1] \"Lights on\""));
		tapRow("userButtonList", 1);
		assertTrue(until(() -> recorder.getTriggerCount(2) == before + 1));
	}

	@Test
	public void settingsOpensPreferencesAndBackResumesPictures() {
		open(1);
		phone.menu();
		phone.click("control_settings");
		assertEquals(Preferences.class, phone.activity().getClass());
		phone.back();
		assertEquals(MjpegPlayer.class, phone.activity().getClass());
		// After returning from Preferences, the player must show pictures again within the wait.
		assertTrue(until(() -> marker(picture(), 0, 233) != null));
	}

	/** Gap 5: the activation reply, late after an automatic re-login, still comes before the render thread's first init. */
	@Test
	public void deviceReplyBeforeFirstInitDoesNotCrash() {
		// The session expires before the view opens, so the activation first fails with code 1000
		// and succeeds after the automatic re-login; both tiles must still show pictures.
		logIn("admin", "admin");
		recorder.expireSessions();
		logFrom = recorder.getLog().size();
		phone.item("viewList", 1);
		assertTrue(until(() -> logged("kind=device:activate") && marker(picture(), 0, 233) != null && marker(picture(), 237, 470) != null));
		assertTrue(logged("code=1000") && logged("device=cam1,cam2 action=- code=0"));
	}

	/**
	 * Empty bodies for the other lifecycle methods let the anonymous subclass above override only
	 * onActivityPostResumed.
	 */
	private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
		public void onActivityCreated(Activity a, Bundle b) {}
		public void onActivityStarted(Activity a) {}
		public void onActivityResumed(Activity a) {}
		public void onActivityPaused(Activity a) {}
		public void onActivityStopped(Activity a) {}
		public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		public void onActivityDestroyed(Activity a) {}
	}
}
