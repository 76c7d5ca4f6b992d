/*
 * Checks that SnapshotUpdaterMT, stopped and then started again, works with cameras added after
 * the stop. Each adapter gets a provider with no streams, and the listener records which camera
 * ids report a status. After the restart, the test waits for reports from ids 0 and 1.
 */
package com.elsanor.koukaamdroid.snapshots.snapshotupdater;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elsanor.koukaamdroid.cameraconfig.CameraFrame;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;
import com.elsanor.koukaamdroid.commonplayer.streamselection.IRenderSizeTransformer;
import com.elsanor.koukaamdroid.commonplayer.streamselection.ISortedStreamsProvider;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus;
import com.elsanor.koukaamdroid.snapshots.frameprovider.FrameProviderAdapter;

/** The snapshot updaters' camera lists across a stop and a new start. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotUpdaterTest {

	/** A camera without streams: its adapter reports NO_SUPPORTED_STREAM on each init. */
	private static class NoStreams implements ISortedStreamsProvider {
		public void setRenderRect(int renderWidth, int renderHeight, IRenderSizeTransformer renderSizeTransformer) {}
		public int getStreamsNum() { return 0; }
		public StreamInfoBase getStream(int index) { return null; }
	}

	private static class Listener implements ISnapshotUpdaterListener {
		final List<Integer> reported = new ArrayList<Integer>();
		public void updateSnapshot(int cameraId) {}
		/**
		 * This is synchronized because updater threads call it. reported() and the clearing read
		 * the list under the same lock.
		 */
		public synchronized void updateStatus(int cameraId, SDEStatus.EStatus status) { reported.add(cameraId); }
		public void updateVisibleRange() {}
		synchronized boolean reported(int cameraId) { return reported.contains(cameraId); }
	}

	private void addCamera(SnapshotUpdaterMT updater) {
		// The delegate is taken from the updater and given both to the adapter and to add, so the
		// adapter's reports go through the updater to the listener.
		SnapshotUpdaterMT.FrameProviderAdapterListenerDelegate delegate = updater.getNextFrameProviderAdapterListener();
		updater.add(new FrameProviderAdapter(delegate, new NoStreams()), delegate, new CameraFrame(null, 100));
	}

	@Test
	public void multiThreadedUpdaterStartsAgainWithCamerasAddedAfterStop() throws Exception {
		Listener listener = new Listener();
		SnapshotUpdaterMT updater = new SnapshotUpdaterMT(listener);
		addCamera(updater);
		updater.start();
		updater.stop();

		addCamera(updater);
		addCamera(updater);
		// Reports from the first run are cleared, so only reports made after the second start
		// count.
		synchronized (listener) {
			listener.reported.clear();
		}
		updater.start();
		// At most 50 waits of 100 ms, about 5 s.
		for (int i = 0; i < 50 && !(listener.reported(0) && listener.reported(1)); i++)
			Thread.sleep(100);
		updater.stop();
		// The message lists the ids that did report, if either is missing.
		assertTrue(listener.reported.toString(), listener.reported(0) && listener.reported(1));
	}
}
