/*
 * Puts the updater's current bitmap for one camera into its list row when that row is on screen;
 * as it changes views, it must run on the UI thread.
 */
package com.elsanor.koukaamdroid.cameralist;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elsanor.koukaamdroid.R;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.SnapshotUpdater;

public class UpdateSnapshotRunnable implements Runnable
{

	private ListView cameraList;
	private CameraListAdapter adapter;
	private SnapshotUpdater snapshotUpdater;
	private int index;

	public UpdateSnapshotRunnable(ListView cameraList, CameraListAdapter adapter, SnapshotUpdater snapshotUpdater, int index)
	{
		this.cameraList = cameraList;
		this.adapter = adapter;
		this.snapshotUpdater = snapshotUpdater;
		this.index = index;
	}
	
	public void run()
	{
		// Child index is the view position minus the first visible row, e.g. 7 - 5 = 2; getChildAt
		// gives null for rows off screen, which skips the update.
		View view = cameraList.getChildAt(adapter.getViewPosition(index) - cameraList.getFirstVisiblePosition());
		if (view != null)
		{
			ImageView imageView = (ImageView) view.findViewById(R.id.camera_list_item_image);
			imageView.setImageBitmap(snapshotUpdater.getBitmap(index));
		}
		
	}

}
