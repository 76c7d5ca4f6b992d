/*
 * Decodes Base64 text into a UTF-8 string and maps malformed input to an empty string after
 * logging a warning, so callers get a String back and no exception.
 */
package com.elsanor.koukaamdroid.common;

import java.io.UnsupportedEncodingException;

//Decoding of Base64 text (standard alphabet with padding) sent by the IPCorder
public class Base64
{
	//Returns the decoded UTF-8 text, or "" when the input is not valid Base64
	public static String decodeString(String encoded)
	{
		try
		{
			return new String(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT), "UTF-8");
		}
		catch(IllegalArgumentException e)
		{
			Messenger.warning("Base64:decodeString", "Invalid Base64 text.");
			return "";
		}
		catch(UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this branch is not reached in practice.
			return "";
		}
	}
}
