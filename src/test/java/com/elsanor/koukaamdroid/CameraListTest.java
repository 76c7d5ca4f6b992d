/*
 * Tests the camera list of a home-screen view against StubRecorder's data: row contents, snapshots
 * and status icons, reordering by checking rows, per-view codec and stream choices, and which
 * cameras a player is started with. Several tests restart the app to prove that choices are saved,
 * and they read the recorder's log to confirm the requests the list made.
 */
package com.elsanor.koukaamdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.elsanor.koukaamdroid.assets.InitBitmapAssets;
import com.elsanor.koukaamdroid.commonplayer.CameraSelection;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.MjpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;
import com.elsanor.koukaamdroid.sessiondatamanager.SessionDataManager;

import recorder.StubRecorder;

/** The camera list of a view, opened from the home screen's list button, against the stand-in recorder. */
public class CameraListTest extends AppTest {

	/** Taps the list button of a home screen row (admin: All devices, Entrance, Yard). */
	private void openView(int row) {
		phone.click("viewList", row, "view_list_item_list");
		phone.settle(3000);
	}

	/**
	 * getChildAt counts only the visible rows, so after scrolling, callers must subtract the first
	 * visible position.
	 */
	private View rowChild(int row, int id) {
		return ((ListView) phone.find("cameraList")).getChildAt(row).findViewById(id);
	}

	/**
	 * The bitmap is compared with sameAs against the placeholder asset to tell whether a snapshot
	 * has arrived.
	 */
	private Bitmap snapshot(int row) {
		return ((BitmapDrawable) ((ImageView) rowChild(row, R.id.camera_list_item_image)).getDrawable()).getBitmap();
	}

	/**
	 * Each message includes the whole screen dump, so a failure shows what was actually displayed.
	 */
	private void assertShows(String... texts) {
		String screen = phone.screen();
		for (String text : texts)
			assertTrue(text + " not in\n" + screen, screen.contains(text));
	}

	/** Leaves the app's process and starts it again with the saved entry. */
	private void restart() {
		phone.start();
		phone.click("button_ok");
		phone.item("ipcList", 0);
		phone.settle(3000);
	}

	/** Waits up to 10 s for a recorder log line (regular expression) after the first lines. */
	private void awaitLog(int from, String line) {
		// The log lines from index from onward are joined and matched with (?s), so . also crosses
		// line breaks; 50 polls of 200 ms give the 10 s limit, and the final 500 ms settle lets
		// the UI apply what the request triggered.
		String log = "";
		for (int i = 0; i < 50 && !log.matches("(?s).*" + line + ".*"); i++) {
			phone.settle(200);
			log = recorder.getLog().subList(from, recorder.getLog().size()).toString();
		}
		assertTrue(log, log.matches("(?s).*" + line + ".*"));
		phone.settle(500);
	}

	/**
	 * The camera selection is read from the foreground player's intent, so a test can see which
	 * device indices it was started with.
	 */
	private CameraSelection started() {
		assertEquals(MjpegPlayer.class, phone.activity().getClass());
		return (CameraSelection) phone.activity().getIntent().getSerializableExtra(CameraSelection.CAMERA_SELECTION);
	}

	@Test
	public void rowsShowDevicesSnapshotsAndStatus() {
		// Group mode adds sub-recorder cameras such as nvr1.cam7 and an NVR row; it is switched
		// off in finally because the recorder is shared.
		recorder.setGroupMode(true);
		try {
			logIn("admin", "admin");
			openView(2);
			Bitmap placeholder = InitBitmapAssets.IC_UNKNOWN.getBmp();
			// The snapshots of rows 0 and 3 load asynchronously, so this polls for up to 10 s
			// until both differ from the placeholder.
			for (int i = 0; i < 50 && (snapshot(0).sameAs(placeholder) || snapshot(3).sameAs(placeholder)); i++)
				phone.settle(200);
			assertShows("Cameras - Yard", "[0] [x] \"Garage\"", "[3] [x] \"Branch lobby\"", "[4] [ ] \"Front door\"");
			assertFalse(snapshot(0).sameAs(placeholder) || snapshot(3).sameAs(placeholder));
			assertTrue(snapshot(2).sameAs(placeholder));
			String log = recorder.getLog().toString();
			// cam3 logs both a 401 and a 200 for the same snapshot path, so the snapshot request
			// was repeated after the 401.
			assertTrue(log, log.contains("/cam/cam3/0.jpg code=401") && log.contains("/cam/cam3/0.jpg code=200")
					&& log.contains("/cam/nvr1.cam7/0.jpg code=200"));
			// The drawable levels select the icon shown; only their values are checked here.
			assertEquals(1, ((ImageView) rowChild(1, R.id.camera_list_stream_state)).getDrawable().getLevel());
			assertEquals(3, ((ImageView) rowChild(2, R.id.camera_list_status)).getDrawable().getLevel());
			phone.click("cameraList", 2, "camera_list_status");
			assertShows("-- dialog", "Status icons");
			phone.back();
			((ListView) phone.find("cameraList")).setSelection(8);
			phone.settle(300);
			assertShows("[7] \"Branch office\"");
			View nvr = rowChild(7 - ((ListView) phone.find("cameraList")).getFirstVisiblePosition(), R.id.camera_list_item);
			Bitmap nvrBackground = ((BitmapDrawable) phone.activity().getDrawable(R.drawable.camera_list_nvr_background)).getBitmap();
			assertTrue(((BitmapDrawable) nvr.getBackground()).getBitmap().sameAs(nvrBackground));
			// The NVR row uses its own background and hides the image layout, since it has no
			// snapshot.
			assertEquals(View.GONE, nvr.findViewById(R.id.camera_list_image_layout).getVisibility());
		} finally {
			recorder.setGroupMode(false);
		}
	}

	@Test
	public void presenceMovesRowsActivatesAndIsKeptPerView() {
		logIn("admin", "admin");
		openView(2);
		int from = recorder.getLog().size();
		// Checking a row reorders the list, so the second click targets row 1 of the reordered
		// list; the log wait confirms that cam2 was activated and its MJPEG stream fetched.
		phone.click("cameraList", 4, "camera_list_item_check");
		phone.click("cameraList", 1, "camera_list_item_check");
		awaitLog(from, "kind=device:activate session=\\S+ device=cam2 .*device=cam2 action=GET /cam/cam2/0.mjpg code=200");
		assertShows("[0] [x] \"Garden\"", "[1] [x] \"Street\"", "[4] [ ] \"Garage\"");
		phone.back();
		// After a restart, view 2 keeps the changed order, which proves the order is saved;
		// restore_view then brings back the recorder's order.
		restart();
		openView(2);
		assertShows("[0] [x] \"Garden\"", "[4] [ ] \"Garage\"");
		phone.menu();
		phone.pick("restore_view");
		assertShows("Forget the changes to this view?");
		phone.click("button_yes");
		openView(2);
		assertShows("[0] [x] \"Garage\"", "[3] [ ] \"Front door\"", "[4] [ ] \"Garden\"");
	}

	@Test
	public void preferredCodecAndStreamAreKeptPerViewAndUsed() {
		logIn("admin", "admin");
		openView(1);
		phone.longPress("cameraList", 0);
		Spinner codecs = (Spinner) phone.find("camera_list_codec_spinner");
		String[] entries = new String[codecs.getCount()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = codecs.getItemAtPosition(i).toString();
			// Only entry 1 of the codec list is disabled; every other entry must be enabled.
			assertEquals(i != 1, codecs.getAdapter().getDropDownView(i, null, codecs).isEnabled());
		}
		assertEquals("[Automatic, H.264 / MPEG-4 (1), M-JPEG (2), JPEG (2)]", Arrays.toString(entries));
		phone.item("camera_list_codec_spinner", 2);
		Spinner streams = (Spinner) phone.find("camera_list_stream_spinner");
		assertEquals("M-JPEG 640 x 480", streams.getItemAtPosition(2).toString());
		phone.item("camera_list_stream_spinner", 2);
		phone.click("camera_list_ok_button");
		phone.back();
		restart();
		openView(1);
		phone.longPress("cameraList", 0);
		// The codec and stream chosen at position 2 are still selected after a restart.
		assertShows("title \"Front door\"", "[2] \"M-JPEG (2)\"", "[2] \"M-JPEG 640 x 480\"");
		phone.back();
		phone.item("cameraList", 0);
		SessionDataManager session = IPCorderHome.getSessionDataManager();
		int camera = started().list.get(0);
		// The player resolves the forced stream id of the camera's preference and uses a 640-wide
		// MJPEG stream.
		StreamInfoBase stream = session.getConfig(camera).cameraStreams.getStreamFromDbId(session.getConfig(camera).cameraPreference.forcedStreamDbId);
		assertTrue(stream instanceof MjpegStreamInfo && stream.resolutionItem.width == 640);
		phone.back();
		phone.back();
		openView(0);
		phone.longPress("cameraList", 0);
		// The same camera seen through view 0 still shows Automatic, so the preference is stored
		// per view.
		assertShows("title \"Front door\"", "[0] \"Automatic\"");
	}

	@Test
	public void openOneOrTheCheckedCamerasOrExplain() {
		logIn("admin", "admin");
		openView(1);
		// Tapping a row opens only that camera, while grid_view opens every checked camera, here
		// indices 0 and 1.
		phone.item("cameraList", 0);
		assertEquals(Arrays.asList(0), started().list);
		phone.back();
		phone.menu();
		phone.pick("grid_view");
		assertEquals(Arrays.asList(0, 1), started().list);
		phone.back();
		int from = recorder.getLog().size();
		phone.click("cameraList", 3, "camera_list_item_check");
		// Checking row 3 activates cam4; tapping row 2, Street, then shows the Unsupported stream
		// message.
		awaitLog(from, "kind=device:activate session=\\S+ device=cam4 ");
		phone.item("cameraList", 2);
		assertShows("[2] [x] \"Street\"", "Unsupported stream");
		phone.click("button_ok");
		// Checked rows stay at the top, so three taps on row 0 uncheck the three checked cameras
		// one after another, and grid_view then reports that no camera is selected.
		for (int i = 0; i < 3; i++)
			phone.click("cameraList", 0, "camera_list_item_check");
		phone.menu();
		phone.pick("grid_view");
		assertShows("No camera selected");
	}

	@Test
	public void guestCannotOpenCameraOutsideView() {
		logIn("guest", "guest");
		openView(0);
		phone.item("cameraList", 2);
		// A guest tapping a camera outside the view's rights gets the Missing right message.
		assertShows("Cameras - Entrance", "Missing right");
	}

	@Test
	public void gridTakesAtMostFiftyCameras() throws Exception {
		// A separate recorder is built from a temporary file with 51 devices, one more than the
		// grid's limit, and swapped into the static field so logIn points at its port.
		File data = File.createTempFile("recorder", ".xml");
		data.deleteOnExit();
		StringBuilder xml = new StringBuilder("<recorder><user name='admin' password='admin' rights='can_view can_config_view'/>");
		for (int i = 0; i < 51; i++)
			xml.append("<device name='cam").append(i).append("'/>");
		Files.write(data.toPath(), (xml + "</recorder>").getBytes("UTF-8"));
		StubRecorder shared = recorder;
		recorder = new StubRecorder(data);
		recorder.start(0);
		try {
			logIn("admin", "admin");
			openView(0);
			phone.menu();
			phone.pick("grid_view");
			assertShows("Too many cameras");
		} finally {
			recorder.stop();
			recorder = shared;
		}
	}

	@Test
	public void titleNamesTheView() {
		logIn("admin", "admin");
		openView(1);
		assertShows("logo_title_text \"Cameras - Entrance\"");
	}
}
