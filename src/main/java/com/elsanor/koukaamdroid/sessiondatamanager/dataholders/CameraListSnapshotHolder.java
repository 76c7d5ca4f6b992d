package com.elsanor.koukaamdroid.sessiondatamanager.dataholders;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.elsanor.koukaamdroid.common.ISaveState;

import java.util.HashMap;

/**
 * Keeps the latest snapshot and its time per camera name, and keeps them across a Bundle.
 */
public class CameraListSnapshotHolder implements ISaveState {

	/**
	 * Bundle key shared by saveState and restoreState.
	 */
	private static final String SNAPSHOT_HOLDER = "snapshot_holder";
	
	// ----------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------
	private HashMap<String, SnapshotHolderDataHolder> snapshots = new HashMap<String, SnapshotHolderDataHolder>();
	
	
	
	// ----------------------------------------------------------------------
	// Public methods
	// ----------------------------------------------------------------------
	
	
	/**
	 * Removes all snapshots.
	 */
	public void clear() {
		snapshots.clear();
	}
	
	
	/**
	 * Stores a snapshot of a camera.
	 * @param cameraName name of the camera
	 * @param bitmap snapshot
	 * @param lastRefreshTime time of the snapshot
	 */
	public void put(String cameraName, Bitmap bitmap, long lastRefreshTime) {
		snapshots.put(cameraName, new SnapshotHolderDataHolder(bitmap, lastRefreshTime));
	}
	
	
	/**
	 * Returns the snapshot of a camera.
	 * @param cameraName name of the camera
	 * @return snapshot or null if none is stored
	 */
	public Bitmap get(String cameraName) {
		return snapshots.get(cameraName) == null ? null : snapshots.get(cameraName).bitmap;
	}
	
	
	/**
	 * Returns the time of the last snapshot of a camera.
	 * @param cameraName name of the camera
	 * @return time of the snapshot or 0 if none is stored
	 */
	public long getLastRefreshTime(String cameraName) {
		// A stored time of 0 cannot be told apart from no snapshot.
		return snapshots.get(cameraName) == null ? 0 : snapshots.get(cameraName).time;
	}
	
	
	
	// ----------------------------------------------------------------------
	// Inherited methods
	// ----------------------------------------------------------------------
	
	
	@Override
	public void saveState(Bundle outState) {
		// An empty map is not written, so restoreState then finds no entry and keeps its current
		// map.
		if(snapshots.size() != 0)
			outState.putSerializable(SNAPSHOT_HOLDER, snapshots);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void restoreState(Bundle inState) {
		// A missing entry leaves the current snapshots in place rather than clearing them.
		HashMap<String, SnapshotHolderDataHolder> restoredSnapshots = (HashMap<String, SnapshotHolderDataHolder>)inState.getSerializable(SNAPSHOT_HOLDER);
		if(restoredSnapshots != null) {
			snapshots = restoredSnapshots;
		}
	}
	

}
