/*
 * Watches the phone's data connection state through TelephonyManager and notifies every registered
 * ConnectionListener when it becomes connected. Callbacks arrive between startListening and
 * stopListening. Listeners can be added or removed at any time, and the list changes and the
 * notification loop all lock this instance.
 */
package com.elsanor.koukaamdroid.connectionnotiffier;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class ConnectionNotiffier implements IConnectionNotiffier {

	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;

	private ArrayList<ConnectionListener> connectionListeners;

	public ConnectionNotiffier(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		phoneStateListener = new MyPhoneStateListener();
		connectionListeners = new ArrayList<ConnectionListener>();
	}

	public void startListening() {
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	public void stopListening() {
		// LISTEN_NONE stops all callbacks to this listener.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void registerConnectionListener(ConnectionListener connectionListener) {
		synchronized (this) {
			connectionListeners.add(connectionListener);
		}
	}

	@Override
	public void unregisterConnectionListener(ConnectionListener connectionListener) {
		synchronized (this) {
			connectionListeners.remove(connectionListener);
		}
	}

	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onDataConnectionStateChanged(int state) {

			// Only DATA_CONNECTED triggers a notification; every other state is ignored.
			switch (state) {
			case TelephonyManager.DATA_CONNECTED:
				// Listeners must not register or unregister from inside onConnected: the lock is
				// reentrant, so the list would change mid-loop and the for-each would throw
				// ConcurrentModificationException.
				synchronized (ConnectionNotiffier.this) {
					for (ConnectionListener listener : connectionListeners)
						listener.onConnected();
				}
				break;
			}
		}
	};

}
