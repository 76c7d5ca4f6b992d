package com.elsanor.koukaamdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import device.MediaDecoder;

/** The RTSP player, started as the activity manager would with a camera of the recorder's device list. */
public class RtspPlayerTest extends AppTest {

	/** What the recorder logged since the given log size, once it holds the text (bounded wait). */
	private String logAfter(int mark, String text) {
		for (int i = 0; i < 50 && !String.join("\n", recorder.getLog().subList(mark, recorder.getLog().size())).contains(text); i++)
			phone.settle(200);
		return String.join("\n", recorder.getLog().subList(mark, recorder.getLog().size()));
	}

	/** Logs in and opens the camera list, which loads the cameras' streams before a player opens. */
	private void openCameraList() {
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
		assertEquals("[rtsp://127.0.0.1:8554/street-sd]", MediaDecoder.sources.toString());
		assertEquals("prepared and started: the logo bar is gone", View.GONE, phone.find("logo_bar").getVisibility());
		for (int i = 0; i < 50 && phone.dialog() == null; i++)
			phone.settle(200);
		assertTrue(phone.screen(), phone.screen().contains("\"Stream completed.\""));
		phone.click("button_ok");
		assertEquals("CameraList", phone.activity().getClass().getSimpleName());
	}

	@Test
	public void panelPtzControlsMoveTheCamera() {
		openCameraList();
		phone.startActivity("RtspPlayer", 0);
		phone.menu();
		String panel = phone.screen();
		assertTrue(panel, panel.contains("controlPtzMoveLeft") && panel.contains("controlPtzZoomIn"));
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
	public void withoutCameraSelectionShowsMissingConfiguration() {
		logIn("admin", "admin");
		phone.startActivity("RtspPlayer", null);
		assertTrue(phone.screen(), phone.screen().contains("\"Missing configuration.\""));
		phone.click("button_ok");
		assertFalse(phone.activity() instanceof RtspPlayer);
	}
}
