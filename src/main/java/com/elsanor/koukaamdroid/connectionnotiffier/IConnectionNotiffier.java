package com.elsanor.koukaamdroid.connectionnotiffier;

/**
 * 
 * IConnectionNotiffier provides events notifications about internet
 * connectivity changes
 * 
 */
public interface IConnectionNotiffier {
	/**
	 * 
	 * This method add ConnectionListener to listeners table
	 * 
	 * @param connectionListener
	 *            implicated listener.
	 */
	public void registerConnectionListener(ConnectionListener connectionListener);

	/**
	 * 
	 * This method deletes connectionListener from listener table
	 * 
	 * @param connectionListener
	 *            implicated listener.
	 */
	public void unregisterConnectionListener(ConnectionListener connectionListener);
}
