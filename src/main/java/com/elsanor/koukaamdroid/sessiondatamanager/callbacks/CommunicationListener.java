package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

/**
 * Interface for the listener returning communication state.
 */
public interface CommunicationListener {

	/**
	 * Called on communication state change.
	 * @param isActive if the communication is active right now.
	 */
	public void onCommunicationState(boolean isActive);
}
