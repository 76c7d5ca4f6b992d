package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

/**
 * Interface for the listener notified when a group is selected.
 */
public interface GroupListener {

	/**
	 * Called whenever this group is selected. If this group is not a user's layout then client should go back to (any) layout.
	 * If your layout is a user's layout then you don't have to do anything.
	 */
	public void onIsGroup();
}
