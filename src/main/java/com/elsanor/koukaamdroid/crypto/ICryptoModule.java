/*
 * Serializable pair of string encrypt and decrypt operations.
 */
package com.elsanor.koukaamdroid.crypto;

import java.io.Serializable;

public interface ICryptoModule extends Serializable {

	public String encrypt(String plainText);

	public String decrypt(String cypherText);

}
