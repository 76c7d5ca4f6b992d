/*
 * Base for XML request/response pairs: each subclass supplies its request string and hooks that
 * parseXML calls while walking the reply with an XmlPullParser. parseXML waits for the result
 * element and reads any error element under it into an ErrorItem. Every other tag under result
 * goes to the subclass's startTag until its endTag returns true. The error item starts as a format
 * error, so a reply lacking an error element still reports isError. The enums map protocol strings
 * to types, and the nested items are records that subclasses fill and compare with isTheSame.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

abstract public class ResponseParser implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Numeric values of the error element's code attribute. isError treats only noerr as success,
	 * and parseXML presets xmlFormatError before reading.
	 */
	public enum ErrorCode {
		noerr(0), insideErrors(626), notAuthorized(1000), badUsernameOrPassword(1004), xmlFormatError(10000);

		private final int code;

		ErrorCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	// Names used in xml
	protected static final String RESULT = "result";
	protected static final String REMOTE_ACCESS = "remoteAccess";
	protected static final String ERROR = "error";
	protected static final String MESSAGE = "message";
	protected static final String STATUS = "status";
	protected static final String CONNECTION = "connection";
	protected static final String SESSIONID_CONNECTION = "sessionId";
	protected static final String CREDENTIALS = "credentials";
	protected static final String USERNAME = "username";
	protected static final String PASSWORD = "password";
	protected static final String IDENTIFICATION = "identification";
	protected static final String DEVICE = "device";
	protected static final String NAME = "name";
	protected static final String VENDOR = "vendor";
	protected static final String MODEL = "model";
	protected static final String DESCRIPTION = "description";
	protected static final String STREAMS = "streams";
	protected static final String STREAM_TYPE = "streamType";
	protected static final String ADDRESS = "address";
	protected static final String PORT = "port";
	protected static final String PATH = "path";
	protected static final String ACCOUNT = "account";
	protected static final String RESOLUTION = "resolution";
	protected static final String STREAM = "stream";
	protected static final String PTZ = "ptz";
	protected static final String RIGHT = "right";
	protected static final String PRESET = "preset";
	protected static final String RULE = "rule";
	protected static final String CAN_CONFIG_VIEW = "can_config_view";
	protected static final String CAN_VIEW = "can_view";
	protected static final String CAN_CONTROL_USER_BUTTONS = "can_control_user_buttons";
	protected static final String SESSION_ID = "sessionID";
	protected static final String PERMISSIONS = "permissions";
	protected static final String LIVE = "live";
	protected static final String SNAPSHOT = "snapshot";
	protected static final String LAYOUT_DATA = "layoutData";
	protected static final String CELL = "cell";
	protected static final String DRIVER = "driver";
	protected static final String DEVICE_ID = "deviceID";

	/**
	 * Attribute names, matched against XmlPullParser.getAttributeName rather than against element
	 * names.
	 */
	protected static final String ATTR_VALUE = "value";
	protected static final String ATTR_CODE = "code";
	protected static final String ATTR_SEVERITY = "severity";
	protected static final String ATTR_NAME = "name";
	protected static final String ATTR_TYPE = "type";
	protected static final String ATTR_ID = "id";
	protected static final String ATTR_UNKNOWN = "unknown";
	protected static final String ATTR_WIDTH = "width";
	protected static final String ATTR_HEIGHT = "height";
	protected static final String ATTR_TRUE = "true";
	protected static final String ATTR_PUSHPTZ = "pushPtz";
	protected static final String ATTR_MOVEHOME = "moveHome";
	protected static final String ATTR_ZOOM = "zoom";
	protected static final String ATTR_IRIS = "iris";
	protected static final String ATTR_FOCUS = "focus";
	protected static final String ATTR_MOVE = "move";
	protected static final String ATTR_CLASS = "class";
	protected static final String ATTR_YES = "yes";
	protected static final String ATTR_NO = "no";
	protected static final String ATTR_LIVE = "live";
	protected static final String ATTR_SNAPSHOT = "snapshot";
	protected static final String ATTR_VIEW = "view";
	protected static final String ATTR_AUTOZOOM = "autoZoom";
	protected static final String ATTR_DISABLED = "disabled";

	public enum StreamType {
		unknown("unknown"), rtspcam("rtspcam"), mpeg4("mpeg4"), h264("h264"), actitcp("actitcp"), actisnapshot("actisnapshot"), vivo6k("vivo6k"), mjpeg("mjpeg"), snapshot(
				"snapshot"), recorded("recorded");

		private String stringType;

		StreamType(String type) {
			stringType = type;
		}

		/**
		 * Matches the protocol string case-insensitively, so "H264" gives h264. Text with no match
		 * falls back to unknown.
		 */
		public static StreamType fromString(String text) {
			for (StreamType t : StreamType.values()) {
				if (text.equalsIgnoreCase(t.stringType))
					return t;
			}
			return StreamType.unknown;
		}

		public boolean isRtsp() {
			return this == StreamType.rtspcam || this == StreamType.mpeg4 || this == StreamType.h264 || this == StreamType.actitcp || this == StreamType.vivo6k;
		}

		public boolean isMjpeg() {
			return this == StreamType.mjpeg;
		}

		public boolean isJpeg() {
			return this == StreamType.snapshot || this == StreamType.actisnapshot;
		}
	}

	public enum StatusType {
		ok("ok"), unreachable("unreachable"), unauthorized("unauthorized"), initializing("initializing"), error("error");

		private String stringType;

		StatusType(String type) {
			stringType = type;
		}

		/**
		 * Unmatched status strings fall back to error, the same value a new DeviceItem starts
		 * with.
		 */
		public static StatusType fromString(String text) {
			for (StatusType t : StatusType.values()) {
				if (text.equalsIgnoreCase(t.stringType))
					return t;
			}
			return StatusType.error;
		}
	}

	public enum EDeviceType {
		CAMERA, IPCORDER, NETIO
	};

	// The parser part of Response *******************************************
	private enum ParserState {
		start, result, delegated, error
	}

	protected ErrorItem error;

	/**
	 * Transient, so a deserialized parser holds null here until parseXML assigns it.
	 */
	private transient ParserState state = ParserState.start;

	protected ContextPackage contextPackage;
	
	/**
	 * Several subclasses pass null, so getContextPackage can return null.
	 */
	public ResponseParser(ContextPackage contextPackage)
	{
		this.contextPackage = contextPackage;
	}
	
	public ErrorItem getError() {
		return error;
	}

	public boolean isError() {
		// Before the first parse, error is null, so a fresh parser reports an error. After
		// parsing, only code 0 counts as success.
		return error == null || error.code != ErrorCode.noerr.getCode();
	}

	public ContextPackage getContextPackage() {
		return contextPackage;
	};

	public abstract void parse(String xmlResponse) throws XmlPullParserException, IOException;

	public abstract String getXmlRequest();

	protected abstract void startDocument(XmlPullParser xpp);

	protected abstract void endDocument(XmlPullParser xpp);

	protected abstract void startTag(XmlPullParser xpp) throws XmlPullParserException, IOException;

	protected abstract boolean endTag(XmlPullParser xpp);

	/**
	 * Each call replaces the error item, so an ErrorItem obtained earlier from getError keeps the
	 * previous reply's values.
	 */
	protected void parseXML(String xmlResponse) throws XmlPullParserException, IOException {
		error = new ErrorItem();
		error.code = ErrorCode.xmlFormatError.getCode();
		error.severity = "fatal";
		error.message = "Missing error element.";
		// A parser that is parsed again (as after a re-login) or deserialized starts anew.
		state = ParserState.start;

		// An empty reply skips parsing but keeps the format-error code, so isError is true with
		// this message.
		if (xmlResponse.length() == 0) {
			error.message = "No response received.";
			return;
		}

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness on, getName returns the local name, so prefixed tags still
		// match the name constants.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(xmlResponse));
		int eventType = xpp.getEventType();

		do {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				startDocument(xpp);
				break;
			case XmlPullParser.END_DOCUMENT:
				endDocument(xpp);
				break;
			case XmlPullParser.START_TAG:
				switch (state) {
				case start:
					// Tags before result are ignored. A reply whose root is not result never
					// leaves start and keeps the default format error.
					if (xpp.getName().equals(RESULT))
						state = ParserState.result;
					break;
				case result:
					if (xpp.getName().equals(ERROR)) {
						state = ParserState.error;
						for (int ii = 0; ii < xpp.getAttributeCount(); ++ii) {
							if (xpp.getAttributeName(ii).equals(ATTR_CODE)) {
								// A non-numeric code throws NumberFormatException out of parseXML.
								// A missing code keeps the format-error value set above.
								error.code = Integer.parseInt(xpp.getAttributeValue(ii));
							}
							if (xpp.getAttributeName(ii).equals(ATTR_SEVERITY))
								error.severity = xpp.getAttributeValue(ii);
						}
					} else {
						// The first non-error tag under result is itself passed to startTag, so
						// subclasses see their own opening tag.
						state = ParserState.delegated;
						startTag(xpp);
					}
					break;
				case delegated:
					startTag(xpp);
					break;
				case error:
					if (xpp.getName().equals(MESSAGE)) {
						// getText advances the parser past the message text; see its note on
						// consumed events.
						error.message = getText(xpp);
					}
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				switch (state) {
				case delegated:
					// End tags in start or result state are not acted on. Only the subclass
					// decides when its delegated section ends.
					if (endTag(xpp))
						state = ParserState.result;
					break;
				case error:
					// Closing tags of children such as message are ignored; only the error
					// element's own end tag returns to result.
					if (xpp.getName().equals(ERROR))
						state = ParserState.result;
					break;
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Moves one event forward and returns that event's text if it is TEXT, otherwise an empty
	 * string. The event read is consumed, and parseXML's next call moves past it. For an empty
	 * element the element's own END_TAG is therefore never dispatched.
	 */
	protected String getText(XmlPullParser xpp) throws XmlPullParserException, IOException {
		if (xpp.next() == XmlPullParser.TEXT) {
			return xpp.getText();
		} else {
			return "";
		}
	}

	// **************************************************************************

	// The items of a Response ************************************************

	public class ErrorItem implements Serializable {
		/**
		 * Holds the xmlFormatError value until an error element's code attribute overwrites it.
		 */
		public int code;
		public String severity;
		public String message;

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Like every item class here, this is a non-static inner class. Each instance holds a
	 * reference to the ResponseParser that created it, so serializing an item serializes that
	 * parser too.
	 */
	public class AccountItem implements Serializable {
		public String username;
		public String password;

		private static final long serialVersionUID = 1L;

		public boolean isTheSame(AccountItem oa) {
			// Each field matches when both are null or both are equal. The first two clauses
			// reject this side null while the other is set, and equals rejects the reverse.
			// Example: username "a" against null fails on equals; null against null passes.
			return (username != null || oa.username == null) && (password != null || oa.password == null)
					&& (username == null || username.equals(oa.username)) && (password == null || password.equals(oa.password));
		}
	}

	public class PtzItem implements Serializable {
		public boolean move = false;
		public boolean zoom = false;
		public boolean moveHome = false;
		public boolean pushPtz = false;

		private static final long serialVersionUID = 1L;

		public boolean isTheSame(PtzItem other) {
			return move == other.move && zoom == other.zoom && moveHome == other.moveHome && other.pushPtz == pushPtz;
		}
	}

	public class ResolutionItem implements Serializable {
		public int width;
		public int height;
		public boolean unknown = false;

		private static final long serialVersionUID = 1L;

		public boolean isTheSame(ResolutionItem other) {
			return width == other.width && height == other.height && unknown == other.unknown;
		}
	}

	public class StreamItem implements Serializable {
		public StreamType streamType;
		public String address;
		public Integer port;
		public String path;
		public AccountItem credentials;
		public String sessionId;
		public ResolutionItem resolution;

		private static final long serialVersionUID = 1L;

		public StreamItem() {
			credentials = new AccountItem();
		}

		public String getUrl()
		{
			StringBuilder sb = new StringBuilder();
			if(streamType == StreamType.rtspcam || streamType == StreamType.mpeg4 || streamType == StreamType.h264)
			{
				sb.append("rtsp://");
			}
			else
			{
				sb.append("http://");
			}
			sb.append(address);
			sb.append(":");
			sb.append(port);
			sb.append(path);

			return sb.toString();
		}

		public boolean isTheSame(StreamItem other) {
			// Uses the same both-null-or-equal rule as AccountItem for address, port, type, path
			// and resolution, and always compares credentials. sessionId is not compared.
			return (address != null || other.address == null) && (port != null || other.port == null) && (streamType != null || other.streamType == null)
					&& (path != null || other.path == null) && (resolution != null || other.resolution == null)

					&& (address == null || address.equals(other.address)) && (port == null || port.equals(other.port))
					&& (streamType == null || streamType.equals(other.streamType)) && (path == null || path.equals(other.path))
					&& (resolution == null || resolution.isTheSame(other.resolution)) && credentials.isTheSame(other.credentials);
		}
	}

	public class DeviceItem implements Serializable {
		public String name;
		public String vendor;
		public String model;
		public String description;
		public List<AccountItem> credentials;
		public List<StreamItem> streams;

		public PtzItem ptz;
		public StatusType status;
		public boolean streamsLoaded = false;
		public EDeviceType deviceType = EDeviceType.CAMERA;
		public String parentDeviceDescription = null;

		private static final long serialVersionUID = 1L;

		public DeviceItem() {
			// Creating the lists and ptz here lets isTheSame call size and isTheSame on them
			// without null checks. status stays error until assigned.
			credentials = new ArrayList<AccountItem>();
			streams = new ArrayList<StreamItem>();
			ptz = new PtzItem();
			status = StatusType.error;
		}

		public boolean isTheSame(DeviceItem other) {
			// First rejects cheap mismatches: a null string field against a set one, differing
			// list sizes, status, streamsLoaded or deviceType. parentDeviceDescription is not
			// compared.
			if ((name == null && other.name != null) || (description == null && other.description != null) || (vendor == null && other.vendor != null)
					|| (model == null && other.model != null) || (credentials.size() != other.credentials.size()) || (streams.size() != other.streams.size())
					|| (status != other.status) || (streamsLoaded != other.streamsLoaded) || (deviceType != other.deviceType)) {
				return false;
			}
			if ((name != null && !name.equals(other.name)) || (description != null && !description.equals(other.description))
					|| (vendor != null && !vendor.equals(other.vendor)) || (model != null && !model.equals(other.model))) {
				return false;
			}
			// Lists are compared position by position, so the same items in another order count as
			// different.
			for (int i = 0; i < credentials.size(); ++i) {
				if (!credentials.get(i).isTheSame(other.credentials.get(i)))
					return false;
			}
			for (int i = 0; i < streams.size(); ++i) {
				if (!streams.get(i).isTheSame(other.streams.get(i))) {
					streams.get(i).isTheSame(other.streams.get(i));
					return false;
				}
			}
			return ptz.isTheSame(other.ptz);
		}
	}

	public class CellItem implements Serializable {
		public String deviceId;

		private static final long serialVersionUID = 1L;
	}

	public class LayoutItem implements Serializable {
		public String description;
		public int id;
		/**
		 * Not created by the item; it stays null until assigned.
		 */
		public ArrayList<CellItem> cells;

		private static final long serialVersionUID = 1L;
	}

	public class RuleItem implements Serializable {
		public int id;
		public String name;

		private static final long serialVersionUID = 1L;
	}
	// **************************************************************************

}
