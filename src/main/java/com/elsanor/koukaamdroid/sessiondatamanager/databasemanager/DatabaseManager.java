package com.elsanor.koukaamdroid.sessiondatamanager.databasemanager;

import android.content.Context;

import com.elsanor.koukaamdroid.database.IPCorderDbAdapter;

/**
 * Class which organises interface for accessing data stored in the database.
 * Takes care of all precautions needed to deal with data in multithread environment.
 * It has public method's which are entry points for any required content stored in the database.
 *
 * @see ICameraDatabaseManager
 */
public class DatabaseManager {
   /**
    * Every database access in CameraDatabaseManager holds this lock.
    */
   final Object lock = new Object();

   long ipcorderId;
   IPCorderDbAdapter mDbHelper;

   private CameraDatabaseManager cameraDBManager;

   /**
    * Constructor for a database manager.
    *
    * @param context context in which database have to be created
    * @param ipcorderId unique id number defining database
    */
   public DatabaseManager(Context context, long ipcorderId) {
      this.ipcorderId = ipcorderId;

      mDbHelper = new IPCorderDbAdapter(context);

      cameraDBManager = new CameraDatabaseManager(this);
   }

   /**
    * Returns entry point for a camera config manager accessible by this instance.
    *
    * @return entry point for camera config manager
    * @see ICameraDatabaseManager
    */
   public CameraDatabaseManager getCameraDatabaseManager() {
      return cameraDBManager;
   }

   /**
    * Currently does nothing.
    *
    * @see #saveAll()
    */
   public void loadAll() {
   }

   /**
    * Saves all changes into database.
    * This method should be called at application exit and is thread safe.
    *
    * @see #loadAll()
    */
   public void saveAll() {
      // flush takes the lock itself.
      cameraDBManager.flush();
   }

   /**
    * This method should be called when any of configuration manager can't work anymore.
    * This can be because you are going to exit application and want to free resources.
    */
   public synchronized void destroy() {
      // Takes lock too, so it waits for a flush in progress.
      synchronized (lock) {
         mDbHelper.close();
      }
   }

   /**
    * Opens the adapter lazily. The callers in CameraDatabaseManager hold lock, so two threads
    * cannot open it at once.
    */
   void assureOpen() {
      if (!mDbHelper.isOpen()) {
         mDbHelper.open();
      }
   }
}
