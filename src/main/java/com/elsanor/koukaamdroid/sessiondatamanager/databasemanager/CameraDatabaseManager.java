/*
 * Every public method takes dbMan.lock and calls assureOpen before touching the map, so the cache,
 * the current layout id and the dirty flag are all guarded by the lock that
 * DatabaseManager.destroy also takes. getCamera, setCamera and deleteCamera first call loadLayout,
 * which switches the cache to the requested layout. setCamera and deleteCamera only mark entries
 * with an EState, and flush turns each mark into a create, update or delete call on the adapter
 * and then resets it to SYNC. DatabaseManager.saveAll reaches the database through flush.
 */
package com.elsanor.koukaamdroid.sessiondatamanager.databasemanager;

import android.database.Cursor;

import com.elsanor.koukaamdroid.cameraconfig.CameraPreference;
import com.elsanor.koukaamdroid.communicator.xml.LayoutGet;
import com.elsanor.koukaamdroid.dataconfig.CameraDataItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Write-back cache of the camera entries of one layout at a time. Changes reach the database only
 * on flush, when another layout is loaded or when a layout is deleted.
 */
public class CameraDatabaseManager implements ICameraDatabaseManager {

   // nested enums and classes declaration

   private enum EState{
      /**
       * Entry matches its database row, so flush skips it.
       */
      SYNC,
      /**
       * Row already exists but the item changed, so flush writes it with updateCameraEntry.
       */
      DIRTY,
      /**
       * No row exists yet, so flush inserts it with createCameraEntry.
       */
      NEW,
      /**
       * Marked for removal; getCamera already reports it as absent, and flush deletes the row and
       * drops the entry from the map.
       */
      DELETE
   }

   /**
    * Pairs a cached item with its pending state; the map key is the item's _name.
    */
   private class CameraDataItemHolder{
      private CameraDataItem camera;
      private EState state;

      private CameraDataItemHolder(CameraDataItem camera, EState state) {
         this.camera = camera;
         this.state = state;
      }
   }

   // fields

   private DatabaseManager dbMan;
   /**
    * Start value, so the first loadLayout call with any other id always reads from the database.
    */
   private long layoutId = Long.MIN_VALUE;
   /**
    * Keyed by camera name and holds only the entries of the layout in layoutId.
    */
   private HashMap<String, CameraDataItemHolder> cameras;
   /**
    * Set by every setCamera and deleteCamera call, even one naming an unknown camera; cleared only
    * by flush.
    */
   private boolean dirty;

   /*
    * Default constructor uses DatabaseManager as an entry point to database.
    * @param dbMan - entry point to the database
    */
   CameraDatabaseManager(DatabaseManager dbMan) {
      this.dbMan = dbMan;
      dirty = false;
      cameras = new HashMap<String, CameraDataItemHolder>();
   }

   @Override
   public void updateLayoutDatabase(LayoutGet layouts) {
      // Works on the database only and leaves the cache as it is; the given list names the layouts
      // to keep.
      synchronized (dbMan.lock) {
         dbMan.assureOpen();
         dbMan.mDbHelper.deleteUnusedLayouts(dbMan.ipcorderId, layouts.getLayoutList());
      }
   }

   @Override
   public void deleteLayout(long layoutId) {
      synchronized (dbMan.lock) {
         dbMan.assureOpen();
         // Pending changes of the cached layout are written first, since the reload clears the cache.
         if (dirty)
            flush();
         dbMan.mDbHelper.deleteLayout(dbMan.ipcorderId, layoutId);
         // Reloads the layout held in this.layoutId, which may differ from the one just deleted.
         loadCamerasData();
      }
   }

   @Override
   public CameraDataItem getCamera(long layoutId, String _name) {
      synchronized (dbMan.lock) {
         dbMan.assureOpen();
         loadLayout(layoutId);
         CameraDataItemHolder holder = cameras.get(_name);
         // A DELETE entry reads as null, the same as a camera that was never stored.
         return holder != null && holder.state != EState.DELETE ? holder.camera : null;
      }
   }

   @Override
   public void setCamera(long layoutId, CameraDataItem camera) {
      synchronized (dbMan.lock) {
         dbMan.assureOpen();
         loadLayout(layoutId);
         // Example: unknown name gives NEW; an existing SYNC, DIRTY or DELETE entry gives DIRTY,
         // so a deleted camera set again is written as an update; an existing NEW stays NEW, so
         // flush inserts rather than updating a row that does not exist.
         EState state = cameras.containsKey(camera._name) && cameras.get(camera._name).state != EState.NEW ? EState.DIRTY : EState.NEW;
         cameras.put(camera._name, new CameraDataItemHolder(camera, state));
         dirty = true;
      }
   }

   @Override
   public void deleteCamera(long layoutId, String _name) {
      synchronized (dbMan.lock) {
         dbMan.assureOpen();
         loadLayout(layoutId);
         CameraDataItemHolder holder = cameras.get(_name);
         // Unknown names are ignored, since there is no row to delete.
         if (holder != null) {
            holder.state = EState.DELETE;
         }
         dirty = true;
      }
   }

   @Override
   public void flush() {
      synchronized (dbMan.lock) {
         dbMan.assureOpen();

         // Removals are applied after the loop, because removing from the map while iterating its
         // values would throw ConcurrentModificationException.
         ArrayList<String> removeList = new ArrayList<String>();

         for (CameraDataItemHolder holder : cameras.values()) {
            if (holder.state != EState.SYNC) {
               if (holder.state == EState.DIRTY) {
                  dbMan.mDbHelper.updateCameraEntry(dbMan.ipcorderId, layoutId, holder.camera);
               }
               else if (holder.state == EState.NEW) {
                  dbMan.mDbHelper.createCameraEntry(dbMan.ipcorderId, layoutId, holder.camera);
               }
               else if(holder.state == EState.DELETE) {
                  dbMan.mDbHelper.deleteCameraEntry(dbMan.ipcorderId, layoutId, holder.camera._name);
                  removeList.add(holder.camera._name);
               }

               // Every written entry becomes SYNC, including DELETE ones, which the second loop
               // then removes.
               holder.state = EState.SYNC;
            }
         }

         for(String key:removeList) {
            cameras.remove(key);
         }

         dirty = false;
      }
   }

    /*
     * Switches the cache to the given layout, flushing pending changes of the previous one.
     */
   private void loadLayout(long layoutId) {
      // The same id reuses the cache without any database read.
      if (this.layoutId != layoutId) {
         if (dirty) {
            flush();
         }
         this.layoutId = layoutId;
         loadCamerasData();
      }
   }

    /*
     * Reloads the cache with the cameras of the current layout stored in the database.
     */
   private void loadCamerasData() {
      cameras.clear();
      Cursor cursor = dbMan.mDbHelper.fetchAllCameraEntries(dbMan.ipcorderId, layoutId);
    	// Checking the count first makes an empty result leave the cache empty and skip the loop.
    	if(cursor.getCount()>0)
    	{
        	do
        	{
          	String _name = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
   	      	// Codec and presence are stored as ints and mapped back to enums; loaded rows start as
   	      	// SYNC.
   	      	cameras.put(_name, new CameraDataItemHolder(
         			new CameraDataItem(_name,
         					CameraPreference.ECodec.getCodec(cursor.getInt(cursor.getColumnIndexOrThrow("codec"))),
         					cursor.getString(cursor.getColumnIndexOrThrow("stream")),
         					CameraPreference.EPresence.getPresence(cursor.getInt(cursor.getColumnIndexOrThrow("presence")))),
         					EState.SYNC));
        	}while(cursor.moveToNext());
      	}
      cursor.close();
   }
}
