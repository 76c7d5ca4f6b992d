/*
 * Device stand-in: starts the stand-in recorder and a phone session that runs the app under
 * Robolectric. Not the app, not a real device. Run: mvn -q test-compile exec:java
 * Options (system properties): -Drecorder.port=N (0 = any free port).
 */
package device;

import java.io.File;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import recorder.StubRecorder;

public class Device {

	public static void main(String[] args) {
		StubRecorder recorder = new StubRecorder(new File("stubs/recorder-data.xml"));
		int port = recorder.start(Integer.getInteger("recorder.port", 0));
		System.out.println("Stand-in recorder at IP 127.0.0.1, port " + port + " (enter these in a recorder entry)");
		Result result = JUnitCore.runClasses(DeviceSession.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		recorder.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
