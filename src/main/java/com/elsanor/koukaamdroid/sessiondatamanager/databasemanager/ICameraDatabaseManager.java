package com.elsanor.koukaamdroid.sessiondatamanager.databasemanager;

import com.elsanor.koukaamdroid.communicator.xml.LayoutGet;
import com.elsanor.koukaamdroid.dataconfig.CameraDataItem;

/**
 * Interface for data configuration manager which manages cameras.
 */
public interface ICameraDatabaseManager {

    /**
     * Removes layouts from database (which no longer exists on server) based on system structure getting from server.
     * @param layouts layouts which should be kept in database
     */
	public void updateLayoutDatabase(LayoutGet layouts);
   /**
    * Removes layout from database based on layout id.
    * @param layoutId id of the layout to remove
    */
	public void deleteLayout(long layoutId);

   /**
	 * Returns camera data assigned to both camera name and parent layout id.
	 * @param layoutId layout from which camera data should be get
	 * @param name unique name of the camera
	 * @return camera configuration data assigned to given parent layout and name
	 */
	public CameraDataItem getCamera(long layoutId, String name);

	/**
	 * Sets camera program to specified one.
	 * For saving changes in database {@link #flush()} method have to be called.
	 * @param layoutId layout id from where camera is
	 * @param camera camera program which should be stored in database
	 */
	public void setCamera(long layoutId, CameraDataItem camera);

	/**
	 * Deletes camera from database.
	 * For saving changes in database {@link #flush()} method have to be called.
	 * @param layoutId layout id from where camera is
	 * @param name unique name of the camera
	 */
	public void deleteCamera(long layoutId, String name);

	/**
	 * Flushes all cameras from the cache directly to the database.
	 * <p/>
	 * To minimize cost, this method should be called once in a while.
	 */
	public void flush();
}
