/*
 * Builds an in-memory multipart MJPEG stream of two identical 16x8 red JPEG frames, the first
 * behind a header padded past 300 characters. It checks that readMjpegFrame decodes both at the
 * right size. Native graphics mode makes Robolectric compress and decode real JPEG bytes.
 */
package com.elsanor.koukaamdroid.mjpegplayer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** MJPEG parts read from a byte stream. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegInputStreamTest {

	@Test
	public void framesAfterAHeaderLongerThan200BytesAreRead() throws Exception {
		Bitmap picture = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		StringBuilder longHeader = new StringBuilder("--frame\r\nContent-Type: image/jpeg\r\n");
		// The start is 35 characters and each added line is 48, so six lines are appended for 323
		// characters, before Content-Length is added.
		while (longHeader.length() < 300)
			longHeader.append("X-Comment: a camera may send more header lines\r\n");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (String header : new String[] { longHeader.toString(), "--frame\r\nContent-Type: image/jpeg\r\n" }) {
			// Each part has its header, a Content-Length equal to the real JPEG size, a blank
			// line, the JPEG bytes, and a closing CRLF.
			stream.write((header + "Content-Length: " + jpeg.size() + "\r\n\r\n").getBytes("US-ASCII"));
			jpeg.writeTo(stream);
			stream.write("\r\n".getBytes("US-ASCII"));
		}

		MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(stream.toByteArray()));
		// Reading the second frame correctly shows the reader stayed aligned after skipping the
		// long first header.
		for (int frame = 0; frame < 2; frame++) {
			Bitmap read = in.readMjpegFrame();
			assertEquals(16, read.getWidth());
			assertEquals(8, read.getHeight());
		}
	}
}
