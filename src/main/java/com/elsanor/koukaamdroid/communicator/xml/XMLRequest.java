/*
 * Builds the XML request bodies sent to the server as plain strings: login, logout, remote access,
 * device and layout queries, rules, user buttons, PTZ actions and session refresh. Apart from
 * login and remote access, every builder takes a session ID and inserts it into the sessionID
 * attribute as given. Names and other free text are escaped with XMLUtils.forXML, mostly through
 * escapeText. The methods are static and keep no state between calls.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import com.elsanor.koukaamdroid.common.XMLUtils;

import java.util.List;

public class XMLRequest {

	public static String getLoginRequest(String username, String password, String usedAddress,
			RemoteAccess.ERemoteAccess remoteAccess) {
		// The ampersand must be replaced first, or the entities added by the later replacements
		// get escaped again. For example, "a<b" becomes "a&lt;b"; with & replaced last it would
		// become "a&amp;lt;b".
		password = password.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		StringBuilder sb = new StringBuilder();
		// Unlike the other builders, the login request begins at <request> with no XML
		// declaration, and only username and usedAddress go through escapeText here.
		sb.append("<request><session action=\"login\">" + "<credentials><username>" + escapeText(username) + "</username>"
				+ "<password>" + password + "</password></credentials>" + "<usedAddress>" + escapeText(usedAddress)
				+ "</usedAddress>");
		// Only YES and NO add a remoteAccess element; with null the element is left out.
		if (remoteAccess != null) {
			if (remoteAccess == RemoteAccess.ERemoteAccess.YES)
				sb.append("<remoteAccess>yes</remoteAccess>");
			if (remoteAccess == RemoteAccess.ERemoteAccess.NO)
				sb.append("<remoteAccess>no</remoteAccess>");
		}
		// getRefresh sends the same timeout value of 900.
		sb.append("<timeout>900</timeout>" + "</session></request>");
		return sb.toString();
	}

	public static String getLogoutRequest(String sessionID) {
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<request sessionID=\"%s\"><session action=\"logout\"></session></request>";
		// String.format inserts sessionID verbatim, so getLogoutRequest("abc") yields <request
		// sessionID="abc"><session action="logout">… after the declaration.
		return String.format(xmlStr, sessionID);
	}

	public static String getRemoteAccessRequest() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<request><system action=\"remoteAccess\"/></request>";
	}

	/**
	 * deviceNames must not be null, because the for-each throws NullPointerException. An empty list
	 * produces an empty selector.
	 */
	public static String getDevicesRequest(String sessionID, List<String> deviceNames) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<request sessionID=\"" + sessionID
				+ "\"><device action=\"get\"><selector>");

		// Each name becomes its own element in list order, so ["cam1","cam2"] gives
		// <name>cam1</name><name>cam2</name>.
		for (String deviceName : deviceNames) {
			sb.append("<name>" + escapeText(deviceName) + "</name>");
		}

		// Requests all six sections, including streams with the showConnections and withConnection
		// attributes.
		sb.append("</selector>"
				+ "<sections><identification/><driver/><credentials/><streams showConnections=\"all\" withConnection=\"true\" /><status/><ptz/>"
				+ "</sections></device></request>");
		return sb.toString();
	}
	
	public static String getDeviceNoStreamRequest(String sessionID) {
		// Uses an empty selector and asks only for the identification, driver and status sections,
		// without the streams, credentials and ptz sections that getDevicesRequest requests.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<request sessionID=\""
				+ sessionID
				+ "\"><device action=\"get\"><selector></selector>"
				+ "<sections><identification/><driver/><status/>"
				+ "</sections></device></request>";
	}

	public static String getGroupDeviceRequest(String sessionID, String group) {
		// Same body as getDeviceNoStreamRequest, plus a target attribute holding the escaped group
		// name.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<request sessionID=\""
				+ sessionID
				+ "\" target=\""
				+ escapeText(group)
				+ "\"><device action=\"get\"><selector></selector>"
				+ "<sections><identification/><driver/><status/>"
				+ "</sections></device></request>";
	}

	public static String getLayoutsRequest(String sessionID) {
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><request sessionID=\"%s\">"
				+ "<layout action=\"get\"/></request>";
		return String.format(xmlStr, sessionID);
	}

	public static String getRulesRequest(String sessionID) {
		// The selector limits rules to the button trigger, and only their name section is
		// requested.
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><request sessionID=\"%s\">"
				+ "<rule action=\"get\"><selector><trigger>button</trigger></selector>"
				+ "<sections><name/></sections></rule></request>";
		return String.format(xmlStr, sessionID);
	}

	public static String getTriggerUserButtonRequest(String sessionID, Integer userButtonId) {
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><request sessionID=\"%s\">"
				+ "<system action=\"triggerUserButton\"><id>%s</id></system></request>";
		// %s renders the Integer with toString, so 3 gives <id>3</id> and null gives
		// <id>null</id>.
		return String.format(xmlStr, sessionID, userButtonId);
	}

	public static String getPtzCommand(String sessionID, String deviceName, String optionName, String paramName,
			String paramValue) {
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><request sessionID=\"%s\"><device action=\"doAction\" deviceName=\"%s\""
				+ " actionName=\"%s\"><param name=\"%s\" type=\"string\">%s</param><string>%s</string></device></request>";
		// paramValue fills two slots, the param element and the string element after it;
		// deviceName goes to XMLUtils.forXML directly, without escapeText's null check.
		return String.format(xmlStr, sessionID, XMLUtils.forXML(deviceName), escapeText(optionName),
				escapeText(paramName), escapeText(paramValue), escapeText(paramValue));
	}
	public static String getRecallPresets(String sessionID, String deviceName) {
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><request sessionID=\"%s\"><device action=\"get\">"
				+ "<selector><name>%s</name></selector>"
				+ "<sections><ptz/><ptzPresets/></sections></device></request>";
		// The selector names one device and requests its ptz and ptzPresets sections.
		return String.format(xmlStr, sessionID, escapeText(deviceName));
	}

	public static String getRefresh(String sessionID) {
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><request sessionID=\"%s\">"
				+ "<session action=\"refresh\"><timeout>900</timeout></session></request>";
		return String.format(xmlStr, sessionID);
	}

	/**
	 * Null is returned unchanged instead of being passed to XMLUtils.forXML; concatenation and
	 * String.format then render it as the text null.
	 */
	private static String escapeText(String value) {
		return value == null ? null : XMLUtils.forXML(value);
	}
}
