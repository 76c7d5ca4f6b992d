package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

import com.elsanor.koukaamdroid.communicator.xml.DeviceGet;

/**
 * Receives device tree updates. onPreUpdateDevice comes before onUpdateDevice, so screen states
 * cached in it can be restored once the new tree arrives.
 */
public interface DeviceListener {

	/**
	 * Newest device list must be fetched from the server
	 */
	public void onDevicesRefreshRequired();

	/**
	 * Called just before device tree related to this object mark it's configuration
	 * as outdated. If you have any fragments connected to the tree then obtain access
	 * to this tree and cache "current" states (for example current screens). You will get them
	 * back after {@link #onUpdateDevice(DeviceGet)} is called.
	 */
	public void onPreUpdateDevice();

	/**
	 * Here a new {@link DeviceGet} object is delivered.
	 * @param devices The newest device tree.
	 */
	public void onUpdateDevice(DeviceGet devices);
}
