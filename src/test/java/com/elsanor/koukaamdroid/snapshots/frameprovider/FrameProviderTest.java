/*
 * Drives FrameProviderAdapter by hand, calling init, setRenderRect, doWork and run on the test
 * thread instead of a worker. A one-stream provider lets the test swap the offered stream between
 * an RTSP address and a JPEG snapshot served by a local HttpServer. A counting listener records
 * delivered frames and worker-thread requests, so each assertion shows what a switch did.
 */
package com.elsanor.koukaamdroid.snapshots.frameprovider;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elsanor.koukaamdroid.commonplayer.streaminfo.JpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.RtspStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;
import com.elsanor.koukaamdroid.commonplayer.streamselection.IRenderSizeTransformer;
import com.elsanor.koukaamdroid.commonplayer.streamselection.ISortedStreamsProvider;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus.EStatus;
import com.sun.net.httpserver.HttpServer;

/** The frame provider adapter's stream switches and muted callback, against a local JPEG source. */
@RunWith(RobolectricTestRunner.class)
public class FrameProviderTest {

	/** One stream, the one the test puts on top. */
	private static class Streams implements ISortedStreamsProvider {
		/**
		 * The same stream is returned for any index, and setRenderRect is ignored, so only the
		 * swaps of top change what the adapter sees.
		 */
		StreamInfoBase top;
		public void setRenderRect(int renderWidth, int renderHeight, IRenderSizeTransformer renderSizeTransformer) {}
		public int getStreamsNum() { return 1; }
		public StreamInfoBase getStream(int index) { return top; }
	}

	private static class Listener implements IFrameProviderAdapterListener {
		/**
		 * frames counts onSuccess calls; requests counts onWorkerThreadRequest calls.
		 */
		int frames, requests;
		public void reportProblem(EStatus status) {}
		public void onFail() {}
		public void onSuccess(Bitmap bmp) { frames++; }
		public void onWorkerThreadRequest() { requests++; }
	}

	private HttpServer server;
	private JpegStreamInfo jpeg;
	private RtspStreamInfo rtsp = new RtspStreamInfo("rtsp://127.0.0.1/live", null);

	@Before
	public void serveJpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 32x24 black JPEG is made with ImageIO and served with its exact length on a free port.
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", out);
		final byte[] picture = out.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/snapshot.jpg", exchange -> {
			exchange.sendResponseHeaders(200, picture.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(picture);
			}
		});
		server.start();
		jpeg = new JpegStreamInfo("http://127.0.0.1:" + server.getAddress().getPort() + "/snapshot.jpg", null, null);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void switchesFromAndToAStreamOfAnotherType() {
		Streams streams = new Streams();
		Listener listener = new Listener();
		FrameProviderAdapter adapter = new FrameProviderAdapter(listener, streams);
		streams.top = rtsp;
		// The adapter starts on the RTSP stream, so the switch that follows is to a stream of
		// another type.
		adapter.init();

		streams.top = jpeg;
		adapter.setRenderRect(320, 240, null);
		adapter.doWork();
		adapter.run();
		// After a doWork and run on the JPEG stream, exactly one frame has been delivered.
		assertEquals(1, listener.frames);

		streams.top = rtsp;
		adapter.setRenderRect(640, 480, null);
		adapter.doWork();
		adapter.run();
		// After switching back to RTSP, the test expects two worker requests in total and the
		// frame count at 2.
		assertEquals(2, listener.requests);
		assertEquals(2, listener.frames);
		adapter.finish();
	}

	@Test
	public void mutedAdapterDropsFrames() {
		Streams streams = new Streams();
		Listener listener = new Listener();
		FrameProviderAdapter adapter = new FrameProviderAdapter(listener, streams);
		streams.top = jpeg;
		adapter.init();
		// With the callback set to null, run must deliver no frame to the listener.
		adapter.setCallback(null);
		adapter.run();
		assertEquals(0, listener.frames);
		adapter.finish();
	}
}
