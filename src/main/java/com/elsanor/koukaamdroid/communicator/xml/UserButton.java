/*
 * Asks the server to trigger one user button, identified by the id given to the constructor,
 * within the current login session. The reply carries no payload, so only the base class's error
 * handling applies, and callers check isError or getError.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import com.elsanor.koukaamdroid.IPCorderHome;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserButton extends ResponseParser implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer mButtonId;

	public UserButton(Integer buttonId) {
		super(null);
		mButtonId = buttonId;
	}

	@Override
	public void parse(String xmlResponse) throws XmlPullParserException, IOException {
		parseXML(xmlResponse);
	}

	@Override
	public String getXmlRequest() {
		// The button id goes into the request as given; parse does not read it back.
		return XMLRequest.getTriggerUserButtonRequest(IPCorderHome.getSessionDataManager().getLogin().getSessionId(),mButtonId);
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
		// Returning true ends delegation at the first end tag, so anything under result is
		// skipped.
		return true;
	}
}
