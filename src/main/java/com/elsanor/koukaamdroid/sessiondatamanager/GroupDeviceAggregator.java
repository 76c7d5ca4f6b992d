/*
 * Collects one group-device response per listed device and merges them into one flat device list.
 * addIsAll is synchronized, so concurrent calls each add their response and decrement the count
 * once. It returns true only for the call that brings the count to zero, after which
 * getMergedDevices can build the list. In that list each device is followed by the members of the
 * group whose target matches its name.
 */
package com.elsanor.koukaamdroid.sessiondatamanager;

import com.elsanor.koukaamdroid.communicator.xml.DeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.GroupDeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupDeviceAggregator {
	private DeviceGet devices;
	private ArrayList<GroupDeviceGet> groupDevices;
	private int remaining;

	GroupDeviceAggregator(DeviceGet devices) {
		this.devices = devices;
		this.groupDevices = new ArrayList<GroupDeviceGet>(devices.getDeviceList().size());
		// One response is expected per device; with no devices, remaining starts at zero and
		// addIsAll never returns true.
		remaining = devices.getDeviceList().size();
	}
	
	synchronized boolean addIsAll(GroupDeviceGet gd) {
		groupDevices.add(gd);
		remaining--;
		return (remaining == 0);
	}

	DeviceGet getMergedDevices() {
		DeviceGet merged = DeviceGet.getNonparsingDeviceGet();
		List<ResponseParser.DeviceItem> list = merged.getDeviceList();

		for(int i = 0; i < devices.getDeviceList().size(); i++) {
			list.add(devices.getDeviceList().get(i));
			int groupIndex = getTargetIndex(devices.getDeviceList().get(i).name);

			if(groupIndex >= 0) {
				for(int j = 0; j < groupDevices.get(groupIndex).getDeviceList().size(); j++) {
					ResponseParser.DeviceItem memberItem = groupDevices.get(groupIndex).getDeviceList().get(j);
					// Member items are renamed in place; device "cam" with member "1" yields
					// "cam.1".
					memberItem.name = devices.getDeviceList().get(i).name + "."
							+ memberItem.name;
					memberItem.parentDeviceDescription = devices.getDeviceList().get(i).description;
					list.add(memberItem);
				}
			}
		}
		return merged;
	}

	/**
	 * Linear search returning the position of the first group whose target equals the name, or -1
	 * when none does.
	 */
	private int getTargetIndex(String target) {
		Iterator<GroupDeviceGet> iter = groupDevices.iterator();
		int index = 0;
		while (iter.hasNext()) {
			if(iter.next().getTarget().equals(target))
				return index;
			index++;
		}
		return -1;
	}

}
