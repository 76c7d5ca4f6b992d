/*
 * Holds the verify key given at construction and the IPC key set later by initIpcKey. encrypt and
 * decrypt use whatever IPC key was last set, and isInitialized reports whether both keys are
 * present. SimpleCrypto failures are logged and returned as null.
 */
package com.elsanor.koukaamdroid.crypto;

import com.elsanor.koukaamdroid.common.Messenger;

public class CryptoManager implements ICryptoModule {

	/**
	 * ICryptoModule extends Serializable, hence the version field.
	 */
	private static final long serialVersionUID = 1L;

	private static final String BASIC_HASH_KEY = "BASIC_HASH_KEY";
	private static final int hashLength = 32;

	private String verifyKey;
	private String ipcKey;

	public CryptoManager(String verifyKey) {
		this.verifyKey = verifyKey;
	}

	public void initIpcKey(String ipcKey) {
		this.ipcKey = ipcKey;
	}

	public boolean isInitialized() {
		return verifyKey != null && ipcKey != null;
	}
	
	public boolean isValidMasterKey(String keyHash) {
		// Throws NullPointerException if the manager was built with a null verifyKey.
		return verifyKey.equals(keyHash);
	}

	@Override
	public String encrypt(String plainText) {
		try {
			return SimpleCrypto.encrypt(ipcKey, plainText);
		} catch (Exception e) {
			Messenger.error("CryptoManager:encrypt", "Error during data encryption: " + e.getMessage());
			return null;
		}
	}

	@Override
	public String decrypt(String encryptExt) {
		try {
			return SimpleCrypto.decrypt(ipcKey, encryptExt);
		} catch (Exception e) {
			Messenger.error("CryptoManager:decrypt", "Error during data decryption: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Encrypts with the fixed BASIC_HASH_KEY and keeps at most the first 32 characters; shorter
	 * output is returned whole.
	 */
	public static String hash(String cleanText) {
		try {
			String encrypt = SimpleCrypto.encrypt(BASIC_HASH_KEY, cleanText);
			if (encrypt.length() > hashLength)
				encrypt = encrypt.substring(0, hashLength);
			return encrypt;
		} catch (Exception e) {
			Messenger.error("CryptoManager:hash", "Error during data hashing: " + e.getMessage());
			return null;
		}
	}

}
