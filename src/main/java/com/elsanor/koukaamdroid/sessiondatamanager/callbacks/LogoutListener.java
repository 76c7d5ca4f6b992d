package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

import com.elsanor.koukaamdroid.communicator.xml.Logout;

/**
 * Interface for the listener returning logout response from server.
 */
public interface LogoutListener {

	/**
	 * Called every time new logout data arrives.
	 * @param logout logout data
	 */
	public void onUpdateLogout(Logout logout);
}
