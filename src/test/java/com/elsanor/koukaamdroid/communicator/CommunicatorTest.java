/*
 * Checks the recorder communication classes without Robolectric. Connection is tested against a
 * local JDK HttpServer on a free port, PushPtzCommandBuffer on the order it hands back commands,
 * and the XML parsers UserButton and LayoutGet on parsing a second reply and skipping empty layout
 * cells.
 */
package com.elsanor.koukaamdroid.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

import com.elsanor.koukaamdroid.communicator.dataclass.PtzCommandItem;
import com.elsanor.koukaamdroid.communicator.xml.LayoutGet;
import com.elsanor.koukaamdroid.communicator.xml.UserButton;
import com.sun.net.httpserver.HttpServer;

/** Rules of the recorder's communication: replies read whole and parsed anew, PTZ commands kept per device, a layout's cells parsed one by one. */
public class CommunicatorTest {

	@Test
	public void replyWithoutLengthHeaderIsReadWhole() throws Exception {
		// Port 0 picks a free port, which is read back from getAddress when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/xml", exchange -> {
			// A length of 0 makes the reply chunked, with no Content-Length header.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("<result>\n<error code=\"0\"/>\n</result>".getBytes("UTF-8"));
			}
		});
		server.start();
		try {
			URL url = new URL("http", "127.0.0.1", server.getAddress().getPort(), "/xml");
			// The body is sent with two newlines, but the expected reply has none, so Connection
			// must read to the end and drop the line breaks.
			assertEquals("<result><error code=\"0\"/></result>", new Connection(false).getResponseForRequest(url, "<request/>"));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server bound.
			server.stop(0);
		}
	}

	@Test
	public void pushPtzKeepsQueuedCommandsOfTheSameDevice() {
		PushPtzCommandBuffer buffer = new PushPtzCommandBuffer();
		// new String gives two device ids that are equal but are separate objects, so the buffer
		// has to compare device ids by content.
		PtzCommandItem left = new PtzCommandItem(new String("cam1"), "Move", "direction", "left", true);
		PtzCommandItem stop = new PtzCommandItem(new String("cam1"), "Move", "direction", "stop", true, true);
		buffer.push(left);
		buffer.push(stop);
		// assertSame requires the very objects pushed, in push order, so the stop does not replace
		// the queued left of the same device.
		assertSame(left, buffer.pop());
		assertSame(stop, buffer.pop());
	}

	@Test
	public void parserParsedAgainReadsTheNewReply() throws Exception {
		// As the retried request after an automatic re-login.
		UserButton trigger = new UserButton(2);
		trigger.parse("<result><error code=\"1000\"><message>Not authorized</message></error></result>");
		// The second parse must replace the error from the first, so code 1000 becomes 0.
		trigger.parse("<result><error code=\"0\"/></result>");
		assertEquals(0, trigger.getError().code);
	}

	@Test
	public void layoutCellWithoutDeviceAddsNoEntry() throws Exception {
		LayoutGet layouts = new LayoutGet();
		layouts.parse("<result><error code=\"0\"/><account><layoutData id=\"4\"><cell><deviceID>cam1</deviceID></cell><cell></cell>"
				+ "<cell><deviceID>cam2</deviceID></cell></layoutData></account></result>");
		// Of three cells, the empty one is dropped, so two remain and cam2 moves to index 1.
		assertEquals(1, layouts.getLayoutList().size());
		assertEquals(2, layouts.getLayoutList().get(0).cells.size());
		assertEquals("cam2", layouts.getLayoutList().get(0).cells.get(1).deviceId);
	}
}
