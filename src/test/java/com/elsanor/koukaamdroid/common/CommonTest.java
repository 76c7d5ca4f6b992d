/*
 * Plain JUnit checks, without Robolectric, of helpers in common and crypto. They cover the
 * password hash, encryption of entry fields under an entry key, Base64 text decoding, XML
 * escaping, a blocking LIFO stack, and a stream whose skip keeps going when the inner skip returns
 * 0.
 */
package com.elsanor.koukaamdroid.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import com.elsanor.koukaamdroid.crypto.CryptoManager;

/** Rules of the classes the first commit used and lacked, that logins, lists and streams rest on. */
public class CommonTest {

	@Test
	public void cryptoHashIsStableAndKeysSeparateEntries() {
		String hash = CryptoManager.hash("secret");
		// The hash is 32 characters long, the same on each call, and sensitive to letter case.
		assertEquals(32, hash.length());
		assertEquals(hash, CryptoManager.hash("secret"));
		assertFalse(hash.equals(CryptoManager.hash("secreT")));

		CryptoManager manager = new CryptoManager(hash);
		manager.initIpcKey("key one");
		// Round trips must hold for empty text, plain ASCII, and non-ASCII text with XML-special
		// characters; the stored form is uppercase hex only.
		for (String text : new String[] { "", "192.168.1.10", "pässwörd & <x>" })
			assertEquals(text, manager.decrypt(manager.encrypt(text)));
		String stored = manager.encrypt("admin");
		assertTrue(stored.matches("[0-9A-F]+"));

		CryptoManager other = new CryptoManager(hash);
		other.initIpcKey("key two");
		// Text encrypted under one entry key must not decrypt to the same text under another key,
		// even with the same hash.
		assertFalse("admin".equals(other.decrypt(stored)));
	}

	@Test
	public void base64DecodesAndAnswersEmptyForBadText() {
		assertEquals("viewer", Base64.decodeString("dmlld2Vy"));
		assertEquals("", Base64.decodeString(""));
		// Text that is not Base64 gives an empty string instead of throwing.
		assertEquals("", Base64.decodeString("%%%"));
	}

	@Test
	public void xmlEscapesAmpersandOnce() {
		// The already escaped "&lt;" becomes "&amp;lt;", so each & is escaped once with no
		// exception for existing entities.
		assertEquals("a&amp;lt;&lt;b&gt;&quot;&apos;", XMLUtils.forXML("a&lt;<b>\"'"));
	}

	@Test
	public void stackIsLastInFirstOutAndTakeWakesOnInterrupt() throws Exception {
		final ArrayBlockingStack<Integer> stack = new ArrayBlockingStack<Integer>();
		stack.put(1);
		stack.put(2);
		assertTrue(stack.contains(1));
		assertEquals(Integer.valueOf(2), stack.take());
		assertEquals(Integer.valueOf(1), stack.take());

		// A one-element array lets the anonymous thread report back. The interrupt may land before
		// take starts waiting, and the test expects take to throw either way. The join is bounded
		// to 5 s.
		final boolean[] interrupted = new boolean[1];
		Thread taker = new Thread() {
			public void run() {
				try {
					stack.take();
				} catch (InterruptedException e) {
					interrupted[0] = true;
				}
			}
		};
		taker.start();
		taker.interrupt();
		taker.join(5000);
		assertTrue(interrupted[0]);
	}

	@Test
	public void flushedStreamSkipsAllBytesWhenTheInnerSkipStalls() throws Exception {
		InputStream stalling = new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 }) {
			@Override
			public synchronized long skip(long n) {
				return 0;
			}
		};
		FlushedInputStream in = new FlushedInputStream(stalling);
		// The inner skip always returns 0, so FlushedInputStream must skip by reading. skip(3)
		// drops 1, 2 and 3, read gives 4, skip(10) finds only 5 left and returns 1, and then read
		// gives -1.
		assertEquals(3, in.skip(3));
		assertEquals(4, in.read());
		assertEquals(1, in.skip(10));
		assertEquals(-1, in.read());
	}
}
