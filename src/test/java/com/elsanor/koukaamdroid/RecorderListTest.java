/*
 * Checks the recorder list screen that the launcher opens, using the phone helper and helpers
 * inherited from AppTest. Several tests depend on state surviving a new phone.start within one
 * test: the accepted licence and never-show flag, the application password, and the debug level.
 * Each is checked by launching again and reading the screen dump. Local helpers open the password
 * dialog from the menu, read a field's text, and read the first entry's user name by opening its
 * edit screen and leaving it.
 */
package com.elsanor.koukaamdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** The recorder list's jobs from the launcher start: welcome dialog, entries, application password, debug level. */
public class RecorderListTest extends AppTest {

	@Test
	public void welcomeDialogRollsOutSectionsAndNeverShowKeepsItAway() {
		phone.start();
		// Each rollout click toggles its section, so the pair of clicks checks both opening and
		// closing and leaves every section hidden.
		for (String section : new String[] { "recomendations", "safety", "licence" }) {
			phone.click(section + "_rollout");
			assertEquals(section, View.VISIBLE, phone.find(section).getVisibility());
			phone.click(section + "_rollout");
			assertEquals(section, View.GONE, phone.find(section).getVisibility());
		}
		// OK stays disabled until the licence box is ticked, so the dialog cannot be dismissed
		// without accepting.
		assertFalse(phone.find("button_ok").isEnabled());
		phone.click("checkbox_licence");
		assertTrue(phone.find("button_ok").isEnabled());
		phone.click("button_ok");
		assertNull(phone.dialog());
		phone.back();
		phone.start();
		// Never-show is not set yet, so the dialog comes back on this start, with the licence
		// still ticked from before.
		assertTrue(phone.screen(), phone.screen().contains("checkbox_licence \"I accept the licence\" [x]"));
		phone.click("checkbox_never_show");
		phone.click("button_ok");
		phone.back();
		phone.start();
		// With never-show ticked, the start shows no dialog and lands on the empty list's button.
		assertNull(phone.dialog());
		assertTrue(phone.screen(), phone.screen().contains("ipcList_empty_button"));
	}

	@Test
	public void entriesAreAddedEditedAndDeleted() {
		startWithEntry("", "admin", "admin");
		phone.menu();
		phone.pick("add_ipcorder");
		phone.type("ipcEdit_corderName", "Office");
		phone.type("ipcEdit_corderIp", "127.0.0.9");
		// The text "x1" is typed as the port; reading it back expects 80, so a non-numeric port
		// must end up stored as 80.
		phone.type("ipcEdit_corderPort", "x1");
		phone.type("ipcEdit_corderUsername", "guest");
		phone.type("ipcEdit_corderPassword", "pw");
		phone.click("ipcEdit_save");
		// The dump names the list, counts its rows, then gives one indented row per entry in
		// order. The entry started with an empty name is expected to show as "IPCorder", and the
		// new entry is appended after it.
		assertTrue(phone.screen(), phone.screen().contains("ipcList list (2 rows)\n    [0] \"IPCorder\"\n    [1] \"Office\""));
		phone.longPress("ipcList", 1);
		phone.pick("edit");
		assertEquals("127.0.0.9 80 guest pw", text("ipcEdit_corderIp") + " " + text("ipcEdit_corderPort") + " "
				+ text("ipcEdit_corderUsername") + " " + text("ipcEdit_corderPassword"));
		phone.type("ipcEdit_corderName", "Depot");
		phone.click("ipcEdit_save");
		// Row 1 is renamed and then row 0 is deleted. The single remaining row must therefore read
		// "Depot", which shows that editing replaced the entry rather than adding one.
		phone.longPress("ipcList", 0);
		phone.pick("delete");
		assertTrue(phone.screen(), phone.screen().contains("ipcList list (1 rows)\n    [0] \"Depot\""));
	}

	@Test
	public void applicationPasswordIsAskedCheckedChangedAndRemoved() {
		startWithEntry("Office", "admin", "admin");
		// The old password is empty because none is set yet.
		changePassword("", "secret", "secret");
		assertTrue(phone.screen(), phone.screen().contains("Password changed"));
		phone.click("button_ok");
		// The test expects the app to close once the password change is confirmed.
		assertNull(phone.activity());

		phone.start();
		phone.type("password_dialog_password", "wrong");
		phone.click("password_dialog_ok_button");
		// A wrong password gives an error, and confirming it closes the app again.
		assertTrue(phone.screen(), phone.screen().contains("Wrong password"));
		phone.click("button_ok");
		assertNull(phone.activity());

		phone.start();
		// Rotating before typing checks that the password dialog is still there after the
		// configuration change.
		phone.rotate();
		assertTrue(phone.screen(), phone.screen().contains("password_dialog_password"));
		phone.type("password_dialog_password", "secret");
		phone.click("password_dialog_ok_button");
		phone.click("button_ok");
		// With the right password given, the stored entry must still read back with user "admin".
		assertEquals("admin", firstEntryUser());
		// A wrong old password is rejected before the new password and its confirmation are
		// compared.
		changePassword("bad", "", "");
		assertTrue(phone.screen(), phone.screen().contains("The old password is not correct."));
		phone.click("button_ok");
		// The dialog fields keep their text between attempts, so the new password is still empty
		// while the confirmation becomes "other", which is a mismatch. Clearing the confirmation
		// then leaves both empty, which the next start shows removes the password.
		phone.type("ipcList_password_old", "secret");
		phone.type("ipcList_password_confirm", "other");
		phone.click("ipcList_ok_button");
		assertTrue(phone.screen(), phone.screen().contains("The new password and its confirmation differ."));
		phone.click("button_ok");
		phone.type("ipcList_password_confirm", "");
		phone.click("ipcList_ok_button");
		phone.click("button_ok");

		phone.start();
		assertFalse(phone.screen().contains("password_dialog_password"));
		phone.click("button_ok");
		assertEquals("admin", firstEntryUser());
	}

	@Test
	public void debugLevelIsStoredAndAnnouncedOnTheNextStart() {
		phone.start();
		phone.click("checkbox_licence");
		phone.click("checkbox_never_show");
		phone.click("button_ok");
		// The old-password field "debug" with "level" and the level name sets the debug level
		// instead of changing a password; "error" brings the Debug mode message and a toast on the
		// next start, while "none" leaves no toast.
		changePassword("debug", "level", "error");
		assertTrue(phone.screen(), phone.screen().contains("Debug mode"));
		phone.click("button_ok");
		phone.start();
		assertTrue(phone.screen().contains("toast: Debug mode enabled."));
		changePassword("debug", "level", "none");
		phone.click("button_ok");
		phone.start();
		assertFalse(phone.screen().contains("toast:"));
	}

	private void changePassword(String old, String password, String confirmation) {
		phone.menu();
		phone.pick("application_password");
		phone.type("ipcList_password_old", old);
		phone.type("ipcList_password_new", password);
		phone.type("ipcList_password_confirm", confirmation);
		phone.click("ipcList_ok_button");
	}

	/** The user name of the first entry as its edit screen shows it, then back to the list. */
	private String firstEntryUser() {
		phone.longPress("ipcList", 0);
		phone.pick("edit");
		String user = text("ipcEdit_corderUsername");
		// The back press returns to the list, so callers can go on long-pressing rows.
		phone.back();
		return user;
	}

	private String text(String id) {
		// The cast assumes the id belongs to a TextView or subclass; any other view throws
		// ClassCastException.
		return ((TextView) phone.find(id)).getText().toString();
	}
}
