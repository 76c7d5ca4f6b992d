/*
 * Sends a logout request for the stored session id and ignores the reply's content: startTag does
 * nothing, and endTag returns true for every end tag.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Logout extends ResponseParser implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String sessionId;
		
	public Logout(String sessionId) {
		super(null);
		this.sessionId = sessionId;
	}
	
	/**
	 * Same as the other constructor, but hands contextPackage to ResponseParser instead of null.
	 */
	public Logout(String sessionId, ContextPackage contextPackage) {
		super(contextPackage);
		this.sessionId = sessionId;
	}	
	
	@Override
	public void parse(String xml) throws XmlPullParserException, IOException {
		// No reset is needed because nothing is collected from the reply.
		parseXML(xml);
	}

	@Override
	public String getXmlRequest() {
		return XMLRequest.getLogoutRequest(sessionId);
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
