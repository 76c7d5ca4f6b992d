/*
 * Builds the device-list request for one named target. The session id is read from the session
 * data manager on every call, so the request carries whichever session is current at that moment.
 */
package com.elsanor.koukaamdroid.communicator.xml;

import com.elsanor.koukaamdroid.IPCorderHome;

/**
 * Device list of one sub-recorder of a group, asked for through the target attribute.
 */
@SuppressWarnings("serial")
public class GroupDeviceGet extends DeviceGet {

	private final String target;

	public GroupDeviceGet(String target) {
		super(null);
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	@Override
	public String getXmlRequest() {
		return XMLRequest.getGroupDeviceRequest(IPCorderHome.getSessionDataManager().getLogin().getSessionId(), target);
	}
}
