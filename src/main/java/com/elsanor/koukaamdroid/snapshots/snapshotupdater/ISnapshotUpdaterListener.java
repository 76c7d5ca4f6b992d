/*
 * Declares the callbacks the snapshot updater uses to report a camera's new snapshot, its status,
 * or a visible-range change.
 */
package com.elsanor.koukaamdroid.snapshots.snapshotupdater;

import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus;

public interface ISnapshotUpdaterListener
{
	void updateSnapshot(int cameraId);
	void updateStatus(int cameraId, SDEStatus.EStatus status);

	void updateVisibleRange();
}
