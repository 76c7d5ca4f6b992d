/*
 * Holds a PTZ request string built by the caller and ignores the reply's content; endTag returns
 * true for every end tag.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Ptz extends ResponseParser {

	private static final long serialVersionUID = 1L;

	private String xmlRequest;

	public Ptz() {
		super(null);
	}
	
	public void setRequest(String request) {
		xmlRequest = request;
	}
	
	@Override
	public void parse(String xml) throws XmlPullParserException, IOException {
		parseXML(xml);
	}

	@Override
	public String getXmlRequest() {
		// Null until setRequest has been called; otherwise the string is returned exactly as
		// given.
		return xmlRequest; 
	}

	@Override
	protected void startDocument(XmlPullParser xpp) {
	}

	@Override
	protected void endDocument(XmlPullParser xpp) {
	}

	@Override
	protected void startTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
	}

	@Override
	protected boolean endTag(XmlPullParser xpp) {
		return true;
	}
}
