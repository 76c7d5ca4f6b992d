/*
 * Package-private callbacks through which each per-camera thread hands back its bitmap or status,
 * or asks for the shared worker thread.
 */
package com.elsanor.koukaamdroid.snapshots.snapshotupdater;

import android.graphics.Bitmap;

import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus;

interface ISnapshotUpdaterMTThreadListener
{
	void updateBitmap(int cameraId, Bitmap bmp);
	void updateStatus(int cameraId, SDEStatus.EStatus status);
	void onWorkerThreadRequest(int id);
}
