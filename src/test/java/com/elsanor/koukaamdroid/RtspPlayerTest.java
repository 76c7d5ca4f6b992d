/*
 * Starts the RTSP player activity directly through phone.startActivity, with a camera index or
 * null. It checks the result through MediaDecoder's recorded sources, Robolectric's
 * ShadowMediaPlayer, the screen dump and the recorder's log. Most tests open the camera list first
 * so that streams are loaded before the player starts. logAfter waits only on log lines newer than
 * a mark taken before the action, so requests made earlier can never satisfy a check.
 */
package com.elsanor.koukaamdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import device.MediaDecoder;

/** The RTSP player, started as the activity manager would with a camera of the recorder's device list. */
public class RtspPlayerTest extends AppTest {

	/** What the recorder logged since the given log size, once it holds the text (bounded wait). */
	private String logAfter(int mark, String text) {
		// At most 50 polls of 200 ms, about 10 s. The slice is returned even if the text never
		// appears, leaving the caller's contains check to fail. A mark larger than the log size
		// makes subList throw.
		for (int i = 0; i < 50 && !String.join("\n", recorder.getLog().subList(mark, recorder.getLog().size())).contains(text); i++)
			phone.settle(200);
		return String.join("\n", recorder.getLog().subList(mark, recorder.getLog().size()));
	}

	/** Logs in and opens the camera list, which loads the cameras' streams before a player opens. */
	private void openCameraList() {
		// The mark is taken before login, so the wait below looks only at requests made by this
		// login and list.
		int mark = recorder.getLog().size();
		logIn("admin", "admin");
		phone.click("view_list_item_list");
		logAfter(mark, "device:activate");
		phone.settle(1000);
	}

	@Test
	public void playsTheRtspStreamForTheSurfaceSizeUntilItEnds() {
		openCameraList();
		phone.startActivity("RtspPlayer", 3);
		// Camera index 3 must have given the decoder exactly one source, this address, so no other
		// stream was tried first.
		assertEquals("[rtsp://127.0.0.1:8554/street-sd]", MediaDecoder.sources.toString());
		assertEquals("prepared and started: the logo bar is gone", View.GONE, phone.find("logo_bar").getVisibility());
		// Waits up to 10 s for a dialog, which the test expects to be the end-of-stream message.
		for (int i = 0; i < 50 && phone.dialog() == null; i++)
			phone.settle(200);
		assertTrue(phone.screen(), phone.screen().contains("\"Stream completed.\""));
		phone.click("button_ok");
		assertEquals("CameraList", phone.activity().getClass().getSimpleName());
	}

	@Test
	public void unreachableStreamLeavesThePlayerOpen() {
		openCameraList();
		// The decoder refuses the address, and as a device's it throws when prepared without a source.
		ShadowMediaPlayer.addException(DataSource.toDataSource("rtsp://127.0.0.1:8554/street-sd"), new IOException("unreachable"));
		// The create listener applies to players created after it is set, so it must come before
		// the activity starts.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		phone.startActivity("RtspPlayer", 3);
		// A failed prepare must leave the player activity in front rather than closing it.
		assertTrue(phone.screen(), phone.activity() instanceof RtspPlayer);
	}

	@Test
	public void panelPtzControlsMoveTheCamera() {
		openCameraList();
		phone.startActivity("RtspPlayer", 0);
		phone.menu();
		String panel = phone.screen();
		assertTrue(panel, panel.contains("controlPtzMoveLeft") && panel.contains("controlPtzZoomIn"));
		// cam1's PTZ state is read before the moves, and the test expects it unchanged after a
		// left move and a right move.
		String ptz = recorder.getPtz("cam1");
		int mark = recorder.getLog().size();
		phone.click("control_user_buttons");
		phone.click("controlPtzMoveLeft");
		assertTrue(logAfter(mark, "direction=left").contains("device=cam1 action=Move direction=left"));
		phone.click("controlPtzMoveRight");
		assertTrue(logAfter(mark, "direction=right").contains("device=cam1 action=Move direction=right"));
		assertEquals(ptz, recorder.getPtz("cam1"));
	}

	@Test
	public void panelUserButtonsAndPresetsTriggerRulesAndRecallPresets() {
		logIn("admin", "admin");
		int mark = recorder.getLog().size();
		phone.item("viewList", 1);
		phone.settle(3000);
		phone.touch("surface", 160, 100);
		// Waits until the recorder logs a presets request after the surface touch, before the view
		// is left and the player opens.
		logAfter(mark, "device:presets");
		phone.back();
		phone.click("view_list_item_list");
		logAfter(mark, "device:activate");
		phone.settle(1000);
		phone.startActivity("RtspPlayer", 0);
		phone.menu();
		// The trigger count for 2 is read before the click, and the poll waits up to 10 s for it
		// to rise; exactly one more trigger is expected.
		long before = recorder.getTriggerCount(2);
		phone.click("control_user_buttons");
		assertTrue(phone.screen(), phone.screen().contains("[0] \"Open gate\"\n    [1] \"Lights on\""));
		phone.click("userButtonList", 1, "user_button_item_button");
		for (int i = 0; i < 50 && recorder.getTriggerCount(2) == before; i++)
			phone.settle(200);
		assertEquals(before + 1, recorder.getTriggerCount(2));
		phone.click("control_presets");
		assertTrue(phone.screen(), phone.screen().contains("[0] \"Home\"\n    [1] \"Door\"\n    [2] \"Parking\"\n    [3] \"Gate\""));
		phone.click("presetList", 3, "preset_item");
		// Row 3, "Gate", must send preset=3, so the row index is expected to equal the preset
		// number sent.
		assertTrue(logAfter(mark, "Recall").contains("device=cam1 action=Recall preset=3"));
	}

	@Test
	public void withoutCameraSelectionShowsMissingConfiguration() {
		logIn("admin", "admin");
		// A null camera index must give the missing-configuration message, and confirming it must
		// close the player.
		phone.startActivity("RtspPlayer", null);
		assertTrue(phone.screen(), phone.screen().contains("\"Missing configuration.\""));
		phone.click("button_ok");
		assertFalse(phone.activity() instanceof RtspPlayer);
	}
}
