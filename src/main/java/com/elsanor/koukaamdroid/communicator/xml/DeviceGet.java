/*
 * Builds the device-list request and parses the reply into DeviceItem objects, using startTag and
 * endTag to walk a ParserState machine. Each device is assembled in actualDevice, together with
 * its view account and its streams, and is added to devices only when its closing tag is seen.
 * parse clears the earlier list and state first, so one instance can be reused for later replies.
 * When tunneled device ids are given, the request names those devices; otherwise
 * getDeviceNoStreamRequest is used. isTheSame and adaptTo compare or merge a parsed list against
 * another DeviceGet.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.common.Base64;
import com.elsanor.koukaamdroid.common.Messenger;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("serial")
public class DeviceGet extends ResponseParser implements Serializable {

	protected static final long serialVersionUID = 1L;
	private static final String MODEL_IPCORDER = "IPCorder";
	private static final String MODEL_NETIO_230 = "NETIO-230";

	/**
	 * Nesting level in the reply: result is the top level, and each other value marks whose child
	 * elements are being read.
	 */
	private enum ParserState {
		result,

		device, identification, driver, credentials, account, streams, live, snapshot, stream, connection
	};

	/**
	 * Completed devices; reset and adaptTo replace the whole list, so a caller holding the old
	 * list does not see later changes.
	 */
	protected ArrayList<DeviceItem> devices = new ArrayList<DeviceItem>();

	/**
	 * Device, view account and stream under construction; each is attached to its parent only when
	 * its own end tag arrives.
	 */
	protected DeviceItem actualDevice;
	protected AccountItem actualAccount;

	protected StreamItem actualStream;
	protected ParserState state = ParserState.result;

	/**
	 * Device ids for getDevicesRequest; null or empty selects getDeviceNoStreamRequest instead.
	 */
	private final List<String> tunneledDevices;

	public DeviceGet(List<String> tunneledDevices) {
		super(null);

		reset();
		this.tunneledDevices = tunneledDevices;
	}
	
	/**
	 * Makes an instance that is never parsed but carries an error code of noerr. ErrorItem is an
	 * inner class, so it is created with devGet as its enclosing instance.
	 */
	public static DeviceGet getNonparsingDeviceGet() {
		DeviceGet devGet = new DeviceGet(null);
		devGet.error = devGet.new ErrorItem();
		devGet.error.code = ErrorCode.noerr.getCode();
		
		return devGet;
	}
	
	/**
	 * Equal only when the error flags match and both lists hold pairwise-equal devices in the same
	 * order, so [A, B] against [B, A] gives false.
	 */
	public boolean isTheSame(DeviceGet other) {
		if (other == null)
			return false;
		
		if (isError() != other.isError())
			return false;
		
		if (getDeviceList().size() != other.getDeviceList().size())
			return false;
		
		List<DeviceItem> otherDevices = other.getDeviceList();
		for (int i=0; i<devices.size(); ++i)
			if (!devices.get(i).isTheSame(otherDevices.get(i))) {
				devices.get(i).isTheSame(otherDevices.get(i));
				return false;
			}
			
		return true;
	}
	
	/**
	 * Takes a shallow clone of deviceOrig's list, so its items are shared, and makes that the new
	 * list. Each device held before is then put back wherever a device with the same name has
	 * different content; the new entry's non-null parentDeviceDescription is kept. Example: own
	 * [A', B] and orig [A, B, C], where A' differs from A, gives [A' carrying A's description, B,
	 * C] and returns true. Devices with no name match in orig are only logged.
	 */
	@SuppressWarnings("unchecked")
	public boolean adaptTo(DeviceGet deviceOrig) {
		boolean updated = false;
		ArrayList<DeviceItem> myDevices = devices;
		devices = (ArrayList<DeviceItem>) deviceOrig.getDeviceList().clone();
		for (int i=0; i<myDevices.size(); ++i) { 
			boolean found = false;
			for (int j=0; j<devices.size(); ++j) {
				if (myDevices.get(i).name.equals(devices.get(j).name)) {
					found = true;
					if (!devices.get(j).isTheSame(myDevices.get(i))) {
						String nvrDesc = devices.get(j).parentDeviceDescription;  
						devices.set(j, myDevices.get(i));
						if (nvrDesc != null)
							devices.get(j).parentDeviceDescription = nvrDesc;
						updated = true;
						// Stops at the first replacement; a name match whose content is unchanged
						// lets the scan go on.
						break;
					}
				}
			}
			if (!found)
				Messenger.warning("DeviceGet:merge", "Missing device " + myDevices.get(i).name + ".");
		}
		
		return updated;
	}

	/**
	 * An insideErrors code is rewritten to noerr with a null message and severity fatal, so the
	 * reply reports no error code while the severity still records fatal.
	 */
	@Override
	public void parse(String xml) throws XmlPullParserException, IOException {
		reset();
		parseXML(xml);
		
		if (error != null && error.code == ErrorCode.insideErrors.getCode()) {
			error.code = ErrorCode.noerr.getCode();
			error.message = null;
			error.severity = "fatal";
		}
	}

	@Override
	public String getXmlRequest() {
		String sessionId = IPCorderHome.getSessionDataManager().getLogin().getSessionId();
		if (tunneledDevices == null || tunneledDevices.isEmpty())
			return XMLRequest.getDeviceNoStreamRequest(sessionId);
		else
			return XMLRequest.getDevicesRequest(sessionId, tunneledDevices);
	}

	public ArrayList<DeviceItem> getDeviceList() {
		return devices;
	}

	/**
	 * Leaves actualDevice, actualAccount and actualStream alone; startTag sets each of them afresh
	 * when its opening tag is met.
	 */
	private void reset() {
		devices = new ArrayList<DeviceItem>();
		state = ParserState.result;
	}

	@Override
	protected void startDocument(XmlPullParser xpp) {
	}

	@Override
	protected void endDocument(XmlPullParser xpp) {
	}

	/**
	 * Acts only on tags that mean something in the current state; any other tag is ignored and
	 * leaves the state unchanged.
	 */
	@Override
	protected void startTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String name = xpp.getName();
		switch (state) {
		case result:
			// The name attribute gives the device name; without one, that field of the new
			// DeviceItem is left untouched.
			if (name.equals("device")) {
				actualDevice = new DeviceItem();
				for (int i = 0; i < xpp.getAttributeCount(); ++i) {
					if (xpp.getAttributeName(i).equals("name")) {
						actualDevice.name = xpp.getAttributeValue(i);
			}
		}
				state = ParserState.device;
			}
			break;
		case device:
			if (name.equals("identification")) {
				state = ParserState.identification;
			}
			if (name.equals("driver")) {
				state = ParserState.driver;
			}
			if (name.equals("credentials")) {
				state = ParserState.credentials;
			}
			if (name.equals("streams")) {
				state = ParserState.streams;
			}
			// status and ptz carry only attributes, so they are read in place without a state
			// change.
			if (name.equals("status")) {
				for (int i = 0; i < xpp.getAttributeCount(); ++i) {
					if (xpp.getAttributeName(i).equals("type")) {
						actualDevice.status = StatusType.fromString(xpp.getAttributeValue(i));
					}
				}
			}
			if (name.equals("ptz")) {
				for (int i = 0; i < xpp.getAttributeCount(); ++i) {
					// Any value other than the exact string true sets the flag to false.
					Boolean value = xpp.getAttributeValue(i).equals("true");
					if (xpp.getAttributeName(i).equals("move"))
						actualDevice.ptz.move = value;
					if (xpp.getAttributeName(i).equals("zoom"))
						actualDevice.ptz.zoom = value;
					if (xpp.getAttributeName(i).equals("moveHome"))
						actualDevice.ptz.moveHome = value;
					if (xpp.getAttributeName(i).equals("pushPtz"))
						actualDevice.ptz.pushPtz = value;
				}
			}
			// An error element drops the device under construction and returns to result, so the
			// later closing device tag is ignored and this device never reaches devices.
			if (name.equals("error")) {
				actualDevice = null;
				state = ParserState.result;
			}
			break;
		case identification:
			if (name.equals("description")) {
				actualDevice.description = getText(xpp);
			}
			break;
		case driver:
			if (name.equals("vendor")) {
				actualDevice.vendor = getText(xpp);
			}
			if (name.equals("model")) {
				actualDevice.model = getText(xpp);
				
				// Derive the device type from the reported model name
				if (MODEL_IPCORDER.equals(actualDevice.model)) 
					actualDevice.deviceType = EDeviceType.IPCORDER;

				// A substring match, so a model of NETIO-230B also gives NETIO; a model matching
				// neither rule keeps the deviceType the new DeviceItem already had.
				if (actualDevice.model.contains(MODEL_NETIO_230)) 
					actualDevice.deviceType = EDeviceType.NETIO;
			}
			break;
		case credentials:
			// Only an account of type view is read; other accounts leave the state at credentials,
			// so their child elements are skipped.
			if (name.equals("account")) {
				for (int i = 0; i < xpp.getAttributeCount(); ++i) {
					if (xpp.getAttributeName(i).equals("type") && xpp.getAttributeValue(i).equals("view")) {
						actualAccount = null;
						state = ParserState.account;
						break;
					}
				}
			}
			break;
		case account:
			// Created on the first child tag, so an empty account element leaves it null and
			// endTag then adds nothing.
			if (actualAccount == null)
				actualAccount = new AccountItem();
			if (name.equals("username")) {
				actualAccount.username = getText(xpp);
			}
			if (name.equals("password")) {
				// The password arrives Base64-encoded and is stored decoded.
				actualAccount.password = Base64.decodeString((getText(xpp)));
			}
			break;
		case streams:
			if (name.equals("live")) {
				state = ParserState.live;
			}
			if (name.equals("snapshot")) {
				state = ParserState.snapshot;
			}
			// A stream can also sit directly under streams; only the classes live and snapshot are
			// read, and any other stream stays in streams state with its children skipped.
			if (name.equals("stream")) {
				for (int i = 0; i < xpp.getAttributeCount(); ++i) {
					if (xpp.getAttributeName(i).equals("class") && 
					   ("live".equals(xpp.getAttributeValue(i)) || "snapshot".equals(xpp.getAttributeValue(i)))) {
						actualStream = new StreamItem();
						state = ParserState.stream;
						break;
		}
		}
			}
			break;
		case live:
		case snapshot:
			// streamsLoaded is set as soon as one stream appears inside live or snapshot.
			if (name.equals("stream")) {
				actualStream = new StreamItem();
				actualDevice.streamsLoaded = true;
				state = ParserState.stream;
	}
			break;
		case stream:
			if (name.equals("address")) {
				actualStream.address = getText(xpp);
			}
			if (name.equals("port")) {
				// Integer.parseInt throws NumberFormatException on a non-numeric port, and that
				// unchecked exception propagates out of startTag.
				actualStream.port = Integer.parseInt(getText(xpp));
			}
			if (name.equals("streamType")) {
				actualStream.streamType = StreamType.fromString(getText(xpp));
			}
			if (name.equals("path")) {
				actualStream.path = getText(xpp);
			}
			if (name.equals("username")) {
				actualStream.credentials.username = getText(xpp);
			}
			if (name.equals("password")) {
				actualStream.credentials.password = Base64.decodeString(getText(xpp));
			}
			if (name.equals("resolution")) {
				// A new ResolutionItem is made for each resolution element; any attribute that is
				// absent keeps its default value.
				actualStream.resolution = new ResolutionItem();
				for (int i = 0; i < xpp.getAttributeCount(); ++i) {
					if (xpp.getAttributeName(i).equals("height"))
						actualStream.resolution.height = Integer.parseInt(xpp.getAttributeValue(i));
					if (xpp.getAttributeName(i).equals("width"))
						actualStream.resolution.width = Integer.parseInt(xpp.getAttributeValue(i));
		if (xpp.getAttributeName(i).equals("unknown"))
			actualStream.resolution.unknown = xpp.getAttributeValue(i).equals("true");
				}
			}
			if (name.equals("sessionId")) {
				actualStream.sessionId = getText(xpp);
			}
			break;  
		default:
			break;
		}
	}

	/**
	 * Closes the element that matches the current state and moves one level up. Returns true
	 * whenever the state is at result afterwards, including for end tags met while it was already
	 * there.
	 */
	@Override
	protected boolean endTag(XmlPullParser xpp) {
		String name = xpp.getName();
		switch (state) {
		case device:
			if (name.equals("device")) {
				devices.add(actualDevice);
				state = ParserState.result;
			}
			break;
		case identification:
			if (name.equals("identification"))
				state = ParserState.device;
			break;
		case driver:
			if (name.equals("driver"))
				state = ParserState.device;
			break;
		case credentials:
			if (name.equals("credentials"))
				state = ParserState.device;
			break;
		case account:
			if (name.equals("account")) {
				if (actualAccount != null) // WORKAROUND: handle an element with no child elements
					actualDevice.credentials.add(actualAccount);
				state = ParserState.credentials;
			}
			break;
		case streams:
			if (name.equals("streams")) {
				// Set on closing streams even if the element held no stream.
				actualDevice.streamsLoaded = true;
				state = ParserState.device;
			}
			break;
		case live:
			if (name.equals("live"))
				state = ParserState.streams;
			break;
		case snapshot:
			if (name.equals("snapshot"))
				state = ParserState.streams;
			break;
		case stream:
			// A closed stream always goes back to streams, not to live or snapshot. A following
			// closing live or snapshot tag is therefore met in streams state and ignored.
			if (name.equals("stream")) {
				actualDevice.streams.add(actualStream);
				state = ParserState.streams;
			}
			break;
		default:
			break;
		}
		return state == ParserState.result;
	}

}
