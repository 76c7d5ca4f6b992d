/*
 * Sends a login request built from the stored username, password, host name and remote access
 * mode, then reads the session id and the permission flags from the reply. parse resets every
 * result before parsing, so values from an earlier reply never carry over. sessionID is taken only
 * at the top level, and rights only inside permissions.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("serial")
public class Login extends ResponseParser implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private enum ParserState {
		result,
		permissions
	};

	private ParserState state;
	private RemoteAccess.ERemoteAccess remoteAccess;
	private String username;
	private String password;
	private String hostName;
	private String sessionId;
	private boolean canControlUserButtons;
	private boolean canConfigView;
	private boolean canView;
		
	public Login(String username, String password, String hostName, RemoteAccess.ERemoteAccess remoteAccess) {
		super(null);
		this.username = username;
		this.password = password;
		this.hostName = hostName;
		this.remoteAccess = remoteAccess;
		this.reset();
	}
	
	@Override
	public void parse(String xml) throws XmlPullParserException, IOException {
		reset();
		parseXML(xml);
	}

	@Override
	public String getXmlRequest() {
		return XMLRequest.getLoginRequest(username, password, hostName, remoteAccess);
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public boolean isRightCanControlUserButtons() {
		return canControlUserButtons;
	}

	public boolean isRightCanConfigView() {
		return canConfigView;
	}

	public boolean isRightCanView() {
		return canView;
	}

	/**
	 * Leaves sessionId empty and all three rights false until a reply sets them.
	 */
	private void reset() {
		sessionId = "";
		canControlUserButtons = false;
		canConfigView = false;
		canView = false;
		state = ParserState.result;
	}

	@Override
	protected void startDocument(XmlPullParser xpp) {
	}

	@Override
	protected void endDocument(XmlPullParser xpp) {
	}
	
	@Override
	protected void startTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String name = xpp.getName();
		switch (state) {
		case result:
			if (name.equals("sessionID"))
				sessionId = getText(xpp);
			if (name.equals("permissions"))
				state = ParserState.permissions;
			break;
		case permissions:
			// A right is granted by a name attribute equal to one of the three known values.
			// Unknown names are ignored, and a flag is only ever set to true during a parse, so a
			// repeated right changes nothing.
			if (name.equals("right"))
				for (int i = 0; i < xpp.getAttributeCount(); ++i) {
					if (xpp.getAttributeName(i).equals("name")) {
						if ("can_control_user_buttons".equals(xpp.getAttributeValue(i)))
							canControlUserButtons =  true; 
						if ("can_config_view".equals(xpp.getAttributeValue(i)))
							canConfigView =  true; 
						if ("can_view".equals(xpp.getAttributeValue(i)))
							canView =  true; 
					}
				}
		break;
		default:
			break;
		}
	}
		
	@Override
	protected boolean endTag(XmlPullParser xpp) {
		String name = xpp.getName();
		switch (state) {
		case permissions:
			if (name.equals("permissions"))
				state = ParserState.result;
			break;
		default:
			break;
		}
		// Returns true at the top level, including right after permissions closes.
		return state == ParserState.result;
	}

}
