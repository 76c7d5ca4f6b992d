/*
 * Keeps a frame configuration, the latest streamed bitmap, a changed flag and a private lock for
 * each camera index, in four parallel lists that add() extends together. Producers store frames
 * with updateBitmap(), which sets the flag. Readers poll isBitmapChanged() and fetch with
 * getBitmap(), which clears the flag and falls back to the frame's initial bitmap until a streamed
 * one arrives. Reads and writes for one index are serialized on that index's lock object.
 * Subclasses supply start(), stop() and setActiveList(), and clear() discards every entry and
 * starts over with empty lists.
 */
package com.elsanor.koukaamdroid.snapshots.snapshotupdater;

import android.graphics.Bitmap;

import com.elsanor.koukaamdroid.cameraconfig.CameraFrame;
import com.elsanor.koukaamdroid.common.Messenger;

import java.util.ArrayList;

abstract public class SnapshotUpdater
{
	protected ISnapshotUpdaterListener mCallback;

	protected ArrayList<CameraFrame> mCameraFrame;
	protected ArrayList<Bitmap> mBitmaps;
	protected ArrayList<Boolean> mBitmapChanged;
	/**
	 * One lock per camera index; it guards the same index in mBitmaps and mBitmapChanged.
	 */
	protected ArrayList<Object> mBitmapChangedLock;

	protected SnapshotUpdater(ISnapshotUpdaterListener callback)
	{
		this.mCallback = callback;
		initialize();
	}

	private void initialize()
	{
		mCameraFrame = new ArrayList<CameraFrame>();
		mBitmaps = new ArrayList<Bitmap>();
		mBitmapChanged = new ArrayList<Boolean>();
		mBitmapChangedLock = new ArrayList<Object>();
	}

	abstract public void start();
	abstract public void stop();
	
	abstract public void setActiveList(SnapshotUpdaterActiveListHolder holder);
	
	/**
	 * A new camera starts with no bitmap and the flag set, so the first poll reports a change and
	 * getBitmap() returns the initial frame. Its index is the list size before the call.
	 */
	public void add(CameraFrame cameraFrame)
	{
		mCameraFrame.add(cameraFrame);
		mBitmaps.add(null);
		mBitmapChanged.add(true);
		mBitmapChangedLock.add(new Object());
	}

	/**
	 * Replaces only the configuration; the stored bitmap and flag at id stay as they were.
	 */
	public void update(int id, CameraFrame cameraFrame)
	{
		mCameraFrame.set(id, cameraFrame);
	}

	/**
	 * Each index is emptied under its own lock before that lock is dropped. With resetBitmap the
	 * stored bitmaps are recycled, so callers must not draw them afterwards. Fresh lists then
	 * replace the old ones, leaving zero cameras.
	 */
	public void clear(boolean resetBitmap)
	{
		for(int i = 0; i< mBitmapChangedLock.size(); i++)
		{
			synchronized (mBitmapChangedLock.get(i))
			{
				if(resetBitmap && mBitmaps.get(i) != null)
				{
					mBitmaps.get(i).recycle();
				}
				mBitmaps.set(i, null);
				mBitmapChanged.set(i, null);
			}
			mBitmapChangedLock.set(i, null);
		}
		initialize();
	}

	public void updateBitmap(int id, Bitmap bitmap)
	{
		try
		{
			synchronized (mBitmapChangedLock.get(id))
			{
				mBitmaps.set(id, bitmap);
				mBitmapChanged.set(id, true);
			}
		} catch(Exception e)
		{
			String errorStr = "Failed to set a frame image for a given camera. ";
			Messenger.warning("SnapshotUpdater:updateBitmap", errorStr + e.getMessage());
		}
	}

	public Bitmap getBitmap(int id)
	{
		Bitmap bitmap = null;
		try
		{
			synchronized (mBitmapChangedLock.get(id))
			{
				mBitmapChanged.set(id, false);
				if (mBitmaps.get(id) != null)
				{
					bitmap = mBitmaps.get(id);
				} else
				{
					bitmap = mCameraFrame.get(id).initBitmap.getBmp();
				}
			}
		} catch(Exception e)
		{
			String errorStr = "Failed to get a frame image for the given camera. ";
			Messenger.warning("SnapshotUpdater:getBitmap", errorStr + e.getMessage());
		}
		return bitmap;
	}

	public boolean isBitmapChanged(int id)
	{
		boolean isChanged = false;
		try
		{
			synchronized (mBitmapChangedLock.get(id))
			{
				isChanged = mBitmapChanged.get(id);
			}
		}
		catch(Exception e)
		{
			String errorStr = "Failed to check a frame image for the given camera. ";
			Messenger.warning("SnapshotUpdater:isBitmapChanged", errorStr + e.getMessage());
		}
		// Stays false when the lookup throws.
		return isChanged;
	}

	public boolean isBitmapFromStream(int id)
	{
		boolean isFromStream = false;
		try
		{
			synchronized (mBitmapChangedLock.get(id))
			{
				if (mBitmaps.get(id) != null)
				{
					isFromStream = true;
				}
			}
		}
		catch(Exception e)
		{
			String errorStr = "Failed to obtain an information for the given camera. ";
			Messenger.warning("SnapshotUpdater:isBitmapFromStream", errorStr + e.getMessage());
		}
		return isFromStream;
	}

	//
	// Method returns a bitmap and a flag indicating if bitmap is from a camera stream or
	// it is a initial frame. Returned values are synchronized.
	//
	// @Parameters:
	// id:          a camera id
	// holder:      a bitmap and flag placeholder
	//
	public void getBitmapWithStynchronizedInfo(int id, BitmapWithInfoHolder holder)
	{
		// Holding the index's lock across both calls keeps the pair consistent, and the nested
		// synchronized blocks re-enter the same monitor. Unlike the other accessors, an
		// out-of-range id throws here.
		synchronized (mBitmapChangedLock.get(id))
		{
			holder.set(getBitmap(id), isBitmapFromStream(id));
		}
	}
}
