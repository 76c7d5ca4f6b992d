/*
 * Encrypts UTF-8 text with AES and returns uppercase hex, and decrypts that hex back to text. Both
 * directions build their cipher the same way from the key string. Because ECB mode uses no random
 * IV, the output depends only on the key and the text, and its length is a multiple of 32 hex
 * characters.
 */
package com.elsanor.koukaamdroid.crypto;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key derived from the key string by SHA-256. The same key and text always give the
 * same hex text.
 */
class SimpleCrypto {

	private static final String HEX = "0123456789ABCDEF";

	static String encrypt(String key, String cleartext) throws Exception {
		return toHex(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(cleartext.getBytes("UTF-8")));
	}

	static String decrypt(String key, String encrypted) throws Exception {
		return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(toByte(encrypted)), "UTF-8");
	}

	private static Cipher getCipher(int mode, String key) throws Exception {
		// The key is the first 16 bytes of the SHA-256 digest of the key string, so any key string
		// gives a 128-bit AES key; the key and mode must match between encrypt and decrypt.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return cipher;
	}

	private static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (byte b : buf)
			result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		return result.toString();
	}

	private static byte[] toByte(String hexString) {
		// An odd-length string drops its last character, and a non-hex pair throws a
		// NumberFormatException; decrypting input that was not produced by encrypt fails in
		// doFinal.
		byte[] result = new byte[hexString.length() / 2];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		return result;
	}

}
