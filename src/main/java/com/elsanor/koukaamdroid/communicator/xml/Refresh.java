/*
 * Builds a session refresh request from the current login's session id and parses the reply for
 * its error element only. After each parse it records whether the server answered with the
 * not-authorized code, which callers read through isConnectionLost.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import com.elsanor.koukaamdroid.IPCorderHome;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Refresh extends ResponseParser implements Serializable{
	private static final long serialVersionUID = 1L;
	private boolean connectionLost = false;
	
	public Refresh(){
		super(null);
	}
	
	public boolean isConnectionLost(){
		return connectionLost;
	}
	
	@Override
	public void parse(String xmlResponse) throws XmlPullParserException, IOException {
		parseXML(xmlResponse);
		// parseXML always installs a new error item, so getError is non-null here. Only code 1000
		// sets the flag; any other error code leaves it false.
		connectionLost = getError().code == ErrorCode.notAuthorized.getCode();
	}

	@Override
	public String getXmlRequest() {
		return XMLRequest.getRefresh(IPCorderHome.getSessionDataManager().getLogin().getSessionId());
	}

	@Override
	protected void startDocument(XmlPullParser xpp) {
	}

	@Override
	protected void endDocument(XmlPullParser xpp) {
	}

	@Override
	protected void startTag(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
	}

	@Override
	protected boolean endTag(XmlPullParser xpp) {
		// Returning true ends delegation at the first end tag, so any payload under result is
		// skipped.
		return true;
	}
}
