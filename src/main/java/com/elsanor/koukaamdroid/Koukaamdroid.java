/*
 * Holds one DatabaseManager for the whole process. It is created lazily for the recorder currently
 * selected in IPCorderList and loaded at once, and destroyDatabaseManager releases it so that the
 * next call builds a new one.
 */
package com.elsanor.koukaamdroid;

import android.app.Application;
import android.content.Context;

import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.sessiondatamanager.databasemanager.DatabaseManager;

public class Koukaamdroid extends Application
{
	private static DatabaseManager dbm = null;
	
	public static synchronized DatabaseManager getDatabaseManager(Context context)
	{
		if(dbm == null)
		{
			if(context == null)
				Messenger.error("Koukaamdroid:getDatabaseManager", "Context not provided. " +
						"DatabaseManager will be corrupted!");
			// The recorder id is read only at creation, so switching recorders needs
			// destroyDatabaseManager first.
			dbm = new DatabaseManager(context, IPCorderList.getSessionManager().getActualIPCorderId());
			dbm.loadAll();
		}
		return dbm;
	}
	public static synchronized void destroyDatabaseManager()
	{
		if(dbm != null)
			dbm.destroy();
		dbm = null;
	}
}
