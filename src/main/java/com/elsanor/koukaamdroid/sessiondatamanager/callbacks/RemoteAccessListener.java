package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

import com.elsanor.koukaamdroid.communicator.xml.RemoteAccess;

/**
 * Receives remote access data each time the server delivers it.
 */
public interface RemoteAccessListener {

	/**
	 * Called every time new remote access data arrives.
	 * @param remoteAccess remote access data
	 */
	public void onGotRemoteAccess(RemoteAccess remoteAccess);
}
