package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

import com.elsanor.koukaamdroid.communicator.xml.UserButton;

/**
 * Interface for the listener returning User Button results from server.
 */
public interface UserButtonListener {

	/**
	 * Called every time new User Button data arrives.
	 * @param userButton user buttons structure
	 */
	public void onUserButtonResult(UserButton userButton);
}
