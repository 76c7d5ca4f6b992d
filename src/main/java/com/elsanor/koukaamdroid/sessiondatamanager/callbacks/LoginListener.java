package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

import com.elsanor.koukaamdroid.communicator.xml.Login;

/**
 * Interface for the listener returning information about current user (privileges).
 */
public interface LoginListener {

	/**
	 * Called every time new login data arrives.
	 * @param login login data
	 */
	public void onUpdateLogin(Login login);
}
