package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

import com.elsanor.koukaamdroid.communicator.xml.Ptz;

/**
 * Interface for the listener returning PTZ commands response from server.
 */
public interface PtzCommandListener {

	/**
	 * Called every time new ptz commands data arrives.
	 * @param ptz ptz commands structure
	 */
	public void onPtzCommandResult(Ptz ptz);
}
