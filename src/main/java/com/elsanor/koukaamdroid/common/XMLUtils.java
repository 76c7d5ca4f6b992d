/*
 * Escapes the five XML special characters in text; null text throws a NullPointerException.
 */
package com.elsanor.koukaamdroid.common;

public class XMLUtils
{
	//Escapes text for XML element content and double-quoted attributes
	public static String forXML(String text)
	{
		// The ampersand must be replaced first, or the ampersands added by the later replacements
		// would be escaped again: "a<b" gives "a&lt;b" and not "a&amp;lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
