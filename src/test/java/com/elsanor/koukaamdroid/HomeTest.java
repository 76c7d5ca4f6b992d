/*
 * Tests logging in and the home screen against StubRecorder: remote-access detection, password
 * prompts, missing rights, user buttons, views, retrying failed downloads, logout, group recorders
 * and renewing an expired session. Most tests note the log size as a mark, act, and then match the
 * recorder log lines written after the mark with regular expressions in the expected order.
 */
package com.elsanor.koukaamdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.elsanor.koukaamdroid.commonplayer.CameraSelection;

/** Logging in to a recorder and its home screen (issue 5), against the stand-in recorder. */
public class HomeTest extends AppTest {

	/** What the recorder logged from the given line on. */
	private static String logFrom(int line) {
		// Math.min keeps a mark beyond the end of the log from throwing; it gives an empty string
		// instead.
		List<String> log = recorder.getLog();
		return String.join("\n", log.subList(Math.min(line, log.size()), log.size()));
	}

	/** The device names of the camera selection the foreground player was started with. */
	private String selected() {
		// The selection indices are mapped to names through the session's device list, so the
		// result depends on the device order the app downloaded.
		CameraSelection selection = (CameraSelection) phone.activity().getIntent().getSerializableExtra("camera_selection");
		StringBuilder names = new StringBuilder();
		for (int i : selection.list)
			names.append(' ').append(IPCorderHome.getSessionDataManager().getDevices().getDeviceList().get(i).name);
		return names.toString().trim();
	}

	@Test
	public void remoteAccessDialogShowsTheAnswerAndLogsInForced() {
		startWithEntry("Office", "admin", "admin");
		// Only the first remoteAccess request fails, so the second dialog gets a real answer.
		recorder.failNext("remoteAccess", 1);
		phone.longPress("ipcList", 0);
		phone.pick("login_access");
		phone.settle(1000);
		String failed = phone.screen();
		// After the failure, the dialog shows the server's message and a disabled Log in button,
		// and it offers no force checkbox.
		assertTrue(failed, failed.contains("could not be detected: Recorder busy, try again") && failed.contains("\"Log in\" (disabled)"));
		assertFalse(failed, failed.contains("remote_access_checkbox_force"));
		phone.back();
		phone.longPress("ipcList", 0);
		phone.pick("login_access");
		phone.settle(1000);
		String detected = phone.screen();
		assertTrue(detected, detected.contains("Local access detected.") && detected.contains("\"Use remote access instead\" [ ]"));
		int mark = recorder.getLog().size();
		phone.click("remote_access_checkbox_force");
		phone.click("remote_access_login_button");
		phone.settle(3000);
		assertTrue(phone.activity() instanceof IPCorderHome);
		// With the force checkbox ticked, the login request carries remoteAccess=yes.
		assertTrue(logFrom(mark), logFrom(mark).matches("(?s).*kind=login .*remoteAccess=yes code=0.*"));
	}

	@Test
	public void logInAsksForTheMissingPasswordAndTellsOfTheMissingRight() {
		// An empty password makes the app ask for one before logging in; the norights account then
		// sees its views, but no All devices row, and a notice that it may not view cameras.
		startWithEntry("Office", "norights", "");
		phone.item("ipcList", 0);
		assertTrue(phone.screen().contains("Password for Office"));
		phone.type("password_dialog_password", "norights");
		phone.click("password_dialog_ok_button");
		phone.settle(3000);
		String home = phone.screen();
		assertTrue(home, home.contains("logo_message_text \"Office\"") && home.contains("[0] \"Entrance\"") && home.contains("[1] \"Yard\""));
		assertFalse(home, home.contains("All devices"));
		assertTrue(home, home.contains("This account may not view the cameras."));
	}

	@Test
	public void wrongPasswordReturnsToTheListWithTheServersMessage() {
		// A wrong password leads back to the recorder list and shows the message the server
		// returned.
		logIn("admin", "wrong");
		assertTrue(phone.activity() instanceof IPCorderList);
		assertTrue(phone.screen(), phone.screen().contains("Login failed. Bad username or password"));
	}

	@Test
	public void userButtonsTriggerRules() {
		logIn("admin", "admin");
		phone.click("control_user_buttons");
		// The trigger count of rule 1 is read first, so the test checks an increase of one and not
		// an absolute count.
		long before = recorder.getTriggerCount(1);
		phone.click("user_button_item_button");
		phone.settle(1000);
		assertEquals(before + 1, recorder.getTriggerCount(1));
		recorder.failNext("userButton", 1);
		phone.click("user_button_item_button");
		phone.settle(1000);
		assertTrue(phone.screen(), phone.screen().contains("The user button could not be triggered. Recorder busy, try again"));
	}

	@Test
	public void viewsOpenLiveAndTheirCameraList() {
		// The layout change makes view row 2 empty, and finally restores it because the recorder
		// is shared.
		recorder.setLayout(9, "Empty");
		try {
			logIn("guest", "guest");   // without the config-view right: no "All devices" row, and no user buttons either
			assertFalse(phone.screen(), phone.screen().contains("All devices") || phone.screen().contains("control_user_buttons"));
			phone.item("viewList", 0);
			assertTrue(phone.screen(), phone.activity() instanceof MjpegPlayer);
			assertEquals("cam1 cam2", selected());
			phone.back();
			// The row's list button opens the camera list, while tapping the row itself opens the
			// live player.
			phone.click("view_list_item_list");
			assertTrue(phone.activity() instanceof CameraList);
			assertTrue(phone.screen(), phone.screen().contains("Cameras - Entrance"));
			phone.back();
			phone.item("viewList", 2);
			assertTrue(phone.screen(), phone.screen().contains("This view has no camera."));
		} finally {
			recorder.setLayout(9, null);
		}
	}

	@Test
	public void failedDownloadsOfferRetry() {
		// Two failures for each download leave the home screen offering a retry; finally clears
		// any failures that were not used.
		recorder.failNext("rules", 2);
		recorder.failNext("device:list", 2);
		try {
			logIn("admin", "admin");
			assertTrue(phone.screen(), phone.screen().contains("retry_download_button"));
			phone.item("viewList", 1);
			// While the downloads are missing, opening a view gives a still-loading message and no
			// player.
			assertTrue(phone.screen(), phone.screen().contains("The data is still loading."));
			phone.click("button_ok");
			int mark = recorder.getLog().size();
			phone.click("retry_download_button");
			phone.settle(2000);
			assertFalse(phone.screen(), phone.screen().contains("retry_download_button"));
			// Retrying repeats both downloads, which succeed with code 0, and then the view opens
			// a player.
			assertTrue(logFrom(mark), logFrom(mark).matches("(?s).*kind=rules .*code=0.*") && logFrom(mark).matches("(?s).*kind=device:list .*code=0.*"));
			phone.item("viewList", 1);
			assertTrue(phone.activity() instanceof MjpegPlayer);
		} finally {
			recorder.failNext("rules", 0);
			recorder.failNext("device:list", 0);
		}
	}

	@Test
	public void backAsksBeforeDisconnecting() {
		logIn("admin", "admin");
		phone.back();
		assertTrue(phone.screen(), phone.screen().contains("Disconnect from Office?"));
		phone.click("button_no");
		// Answering No keeps the home screen and closes the dialog; Yes sends a logout and returns
		// to the list.
		assertTrue(phone.activity() instanceof IPCorderHome && phone.dialog() == null);
		int mark = recorder.getLog().size();
		phone.back();
		phone.click("button_yes");
		phone.settle(1000);
		assertTrue(phone.activity() instanceof IPCorderList);
		assertTrue(logFrom(mark), logFrom(mark).matches("(?s).*kind=logout .*code=0.*"));
	}

	@Test
	public void groupRecorderMergesTheSubRecordersCameras() {
		recorder.setGroupMode(true);
		try {
			logIn("admin", "admin");
			assertTrue(phone.screen(), phone.screen().contains("logo_icon_group"));
			phone.item("viewList", 0);
			// In group mode the selection ends with the cameras of sub-recorder nvr1, named with
			// its prefix.
			assertTrue(selected(), selected().endsWith("nvr1.cam7 nvr1.cam8"));
		} finally {
			recorder.setGroupMode(false);
		}
	}

	@Test
	public void expiredSessionIsLoggedInAgainAndTheNotifierOutlivesHome() {
		logIn("admin", "admin");
		// The sequence logs out, logs in again and opens a player under the second home, so the
		// check shows that the data-connection listener started under the first home is still
		// registered.
		phone.item("viewList", 1);   // a player under the first home starts the connection notifier
		phone.back();
		phone.back();
		phone.click("button_yes");
		phone.item("ipcList", 0);
		phone.settle(3000);
		phone.item("viewList", 1);
		assertTrue("nothing listens to the data connection", phone.dataConnected() > 0);
		phone.back();
		int mark = recorder.getLog().size();
		// After the sessions expire, the user button first fails with code 1000; the regex then
		// requires a new login and a successful repeat of the same request, in that order.
		recorder.expireSessions();
		phone.click("control_user_buttons");
		phone.click("user_button_item_button");
		phone.settle(1000);
		assertTrue(logFrom(mark), logFrom(mark).matches("(?s).*kind=userButton .*code=1000.*kind=login .*code=0.*kind=userButton .*code=0.*"));
	}

	/** The refresh timer is a Java scheduled executor on the wall clock, which the phone cannot drive: this waits about 180 s. */
	@Test
	public void sessionIsRefreshedWhileAPlayerIsOpen() {
		logIn("admin", "admin");
		phone.item("viewList", 1);
		// The refresh timer runs on the wall clock, so this loops up to 200 one-second settles,
		// and the regex requires a failed refresh, a new login and a new activation of cam1 and
		// cam2.
		int mark = recorder.getLog().size();
		recorder.expireSessions();
		String expected = "(?s).*kind=refresh .*code=1000.*kind=login .*code=0.*kind=device:activate .*device=cam1,cam2 .*code=0.*";
		for (int waited = 0; waited < 200 && !logFrom(mark).matches(expected); waited++)
			phone.settle(1000);
		assertTrue(logFrom(mark), logFrom(mark).matches(expected));
	}
}
