/*
 * Callback that ConnectionNotiffier invokes when the data connection reaches the connected state.
 */
package com.elsanor.koukaamdroid.connectionnotiffier;

public interface ConnectionListener {
	public void onConnected();
}
