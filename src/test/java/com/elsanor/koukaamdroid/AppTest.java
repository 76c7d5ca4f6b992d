/*
 * Base of the app-level tests: a single StubRecorder is started once on a free loopback port and
 * shared by every test class, and each test gets a fresh Phone. The helpers drive the UI in the
 * order the screens appear.
 */
package com.elsanor.koukaamdroid;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import device.Phone;
import device.RendererSurface;
import recorder.StubRecorder;

/** What the job tests share: the stand-in recorder on a free loopback port and a phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RendererSurface.class)
public abstract class AppTest {

	/**
	 * This is static and never stopped here, so the data it logs and any mode switched on by a
	 * test persist into later tests; tests that change it switch it back in finally.
	 */
	protected static StubRecorder recorder;
	protected Phone phone;

	@Before
	public void startRecorder() {
		if (recorder == null) {
			recorder = new StubRecorder(new File("stubs/recorder-data.xml"));
			recorder.start(0);
		}
		phone = new Phone();
	}

	/** What a test left open is closed, so its players and timers do not run into the next test. */
	@After
	public void closeApp() {
		// Closing the phone here ensures that a failing test does not leave players or timers
		// running.
		phone.close();
	}

	/** Starts the app, accepts the licence and adds a recorder entry for the stand-in. */
	protected void startWithEntry(String name, String user, String password) {
		phone.start();
		phone.click("checkbox_licence");
		phone.click("button_ok");
		phone.click("ipcList_empty_button");
		phone.type("ipcEdit_corderName", name);
		phone.type("ipcEdit_corderIp", "127.0.0.1");
		phone.type("ipcEdit_corderPort", "" + recorder.getPort());
		phone.type("ipcEdit_corderUsername", user);
		phone.type("ipcEdit_corderPassword", password);
		phone.click("ipcEdit_save");
	}

	/** Logs in with the first entry and waits for the home screen's views. */
	protected void logIn(String user, String password) {
		// The entry is always named Office, and it is always the first row; the 3 s settle gives
		// the home screen time to load its data.
		startWithEntry("Office", user, password);
		phone.item("ipcList", 0);
		phone.settle(3000);
	}
}
