/*
 * Runs one background thread per camera and one shared low-priority worker on top of the base
 * class's per-camera bitmap store. add() registers a camera with its frame provider and a delegate
 * made by getNextFrameProviderAdapterListener(), without starting anything; start() then creates a
 * thread for every empty slot. Provider callbacks reach the camera's thread through its delegate,
 * and the thread reports back through this class, which stores bitmaps and forwards snapshot and
 * status updates to the listener. Work requests are queued to the worker, which runs the
 * provider's doWork(). stop() ends every thread and empties all lists.
 */
package com.elsanor.koukaamdroid.snapshots.snapshotupdater;

import android.graphics.Bitmap;

import com.elsanor.koukaamdroid.cameraconfig.CameraFrame;
import com.elsanor.koukaamdroid.common.ArrayBlockingStack;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus;
import com.elsanor.koukaamdroid.snapshots.frameprovider.FrameProvider;
import com.elsanor.koukaamdroid.snapshots.frameprovider.FrameProviderAdapter;
import com.elsanor.koukaamdroid.snapshots.frameprovider.IFrameProviderAdapterListener;

import java.util.ArrayList;

public class SnapshotUpdaterMT extends SnapshotUpdater implements ISnapshotUpdaterMTThreadListener
{
	private SnapshotDownloaderWorkerThread mWorkerThread;
	/**
	 * Guards the thread slots and the worker reference; delegates also read slots under it.
	 */
	private final Object mThreadSynchro = new Object();

	/**
	 * Parallel to the base lists by camera index; a null slot means no thread is running for that
	 * camera.
	 */
	private ArrayList<SnapshotUpdaterMTThread> mThreads;
	private ArrayList<FrameProvider> frameProviders;
	private ArrayList<FrameProviderAdapterListenerDelegate> frameProviderDelegates;
	private SnapshotUpdaterActiveListHolder activeList;

	public SnapshotUpdaterMT(ISnapshotUpdaterListener callback)
	{
		super(callback);

		mThreads = new ArrayList<SnapshotUpdaterMTThread>();
		frameProviders = new ArrayList<FrameProvider>();
		frameProviderDelegates = new ArrayList<FrameProviderAdapterListenerDelegate>();
		activeList = new SnapshotUpdaterActiveListHolder();
	}

	@Override
	public void start()
	{
		synchronized (this.mThreadSynchro)
		{
			// Only empty slots get a thread, so a repeated start() leaves running cameras alone.
			for (int i=0; i< mThreads.size(); i++)
			{
				if (mThreads.get(i)==null)
				{
					startThread(i);
				}
			}
			// A second start() keeps the running worker and its queued requests.
			if (mWorkerThread == null)
			{
				mWorkerThread = new SnapshotDownloaderWorkerThread();
				mWorkerThread.setPriority(Thread.MIN_PRIORITY);
				mWorkerThread.setDaemon(true);
				mWorkerThread.start();
			}

		}
	}

	@Override
	public void stop()
	{
		synchronized (this.mThreadSynchro)
		{
			for (int i=0; i< mThreads.size(); i++)
			{
				if (mThreads.get(i) != null)
				{
					finishThread(i);
				}
			}
			if (mWorkerThread != null)
			{
				mWorkerThread.finish();
				mWorkerThread = null;
			}
			// The parallel lists are emptied with the base lists, so cameras added again get
			// indexes from zero in every list.
			mThreads.clear();
			frameProviders.clear();
			frameProviderDelegates.clear();
		}
		// Runs outside mThreadSynchro; it recycles every stored bitmap and drops all cameras.
		clear(true);
	}

	/**
	 * The camera gets no thread until the next start(). The delegate should carry the index this
	 * call assigns, which is the list size beforehand.
	 */
	public void add(FrameProvider frameProvider, FrameProviderAdapterListenerDelegate delegate, CameraFrame cameraFrame)
	{
		super.add(cameraFrame);
		mThreads.add(null);
		frameProviders.add(frameProvider);
		frameProviderDelegates.add(delegate);
	}

	@Override
	public void setActiveList(SnapshotUpdaterActiveListHolder holder)
	{
		// Locks this updater's own holder, not the one passed in, so concurrent calls are
		// serialized; slots are read without mThreadSynchro.
		synchronized (activeList)
		{
			for (int i = 0; i < mThreads.size(); i++)
			{
				if (mThreads.get(i)!=null)
				{
					// Each running thread is activated when its index is listed and paused
					// otherwise: a list {0, 2} with three threads pauses thread 1. Empty slots are
					// skipped.
					mThreads.get(i).setActive(holder.list.contains(i));
				}
			}
		}
	}

	public FrameProviderAdapterListenerDelegate getNextFrameProviderAdapterListener()
	{
		// The index is the current camera count, that is, the one the next add() assigns: with
		// three cameras it gives index 3. Any other add() in between shifts it.
		return new FrameProviderAdapterListenerDelegate(mBitmaps.size());
	}

	public Bitmap getBitmap(int id)
	{
		Bitmap bitmap = null;
		try
		{
			// The camera's lock covers the check too, so a frame stored by updateBitmap meanwhile
			// is not marked as read.
			synchronized (mBitmapChangedLock.get(id))
			{
				if (mBitmaps.get(id) != null)
				{
					mBitmapChanged.set(id, false);
					bitmap = mBitmaps.get(id);
				} else
				{
					mBitmapChanged.set(id, false);
					bitmap = mCameraFrame.get(id).initBitmap.getBmp();
				}
			}
		} catch(Exception e)
		{
			String errorStr = "Failed to get a frame image for the given camera. ";
			Messenger.warning("SnapshotUpdaterMT:getBitmap", errorStr + e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Zeroes each running thread's failure count and interrupts it, cutting short a back-off sleep
	 * of up to 160 s.
	 */
	public void resetFails()
	{
		synchronized (this.mThreadSynchro)
		{
			for (int i=0; i< mThreads.size(); i++)
			{
				if (mThreads.get(i)!=null)
				{
					mThreads.get(i).resetFails();
				}
			}
		}
	}

	@Override
	public void updateBitmap(int id, Bitmap bitmap)
	{
		// Stores under the camera's lock first, so a getBitmap() from the listener sees the new
		// bitmap; the listener runs on the calling camera thread.
		super.updateBitmap(id, bitmap);
		mCallback.updateSnapshot(id);
	}

	@Override
	public void updateStatus(int cameraId, SDEStatus.EStatus status)
	{
		mCallback.updateStatus(cameraId, status);
	}

	@Override
	public void onWorkerThreadRequest(int id)
	{
		synchronized (this.mThreadSynchro)
		{
			// Requests arriving while no worker exists are dropped.
			if (mWorkerThread != null)
			{
				mWorkerThread.addWork(id);
			}
		}
	}

	/**
	 * Given to a camera's frame provider as its listener. It routes each callback to whichever
	 * thread occupies its index and drops the callback when the slot is empty.
	 */
	public class FrameProviderAdapterListenerDelegate implements IFrameProviderAdapterListener
	{
		private int myIndex;

		FrameProviderAdapterListenerDelegate(int index)
		{
			myIndex = index;
		}

		/**
		 * Reads the slot once under the lock stop() holds, so a slot emptied meanwhile gives null.
		 */
		private SnapshotUpdaterMTThread getThread()
		{
			synchronized (mThreadSynchro)
			{
				return myIndex < mThreads.size() ? mThreads.get(myIndex) : null;
			}
		}

		public void onSuccess(Bitmap bitmap)
		{
			SnapshotUpdaterMTThread thread = getThread();
			if (thread!=null)
			{
				thread.onSuccess(bitmap);
			}
		}
		public void onFail()
		{
			SnapshotUpdaterMTThread thread = getThread();
			if (thread!=null)
			{
				thread.onFail();
			}
		}
		public void reportProblem(SDEStatus.EStatus status)
		{
			SnapshotUpdaterMTThread thread = getThread();
			if (thread!=null)
			{
				thread.reportProblem(status);
			}
		}
		public void onWorkerThreadRequest()
		{
			SnapshotUpdaterMTThread thread = getThread();
			if (thread!=null)
			{
				thread.onWorkerThreadRequest();
			}
		}
	}

	private class SnapshotDownloaderWorkerThread extends Thread
	{
		private Boolean mRun = false;
		/**
		 * Pending camera indexes; addWork() keeps each index in it at most once.
		 */
		private ArrayBlockingStack<Integer> requests = new ArrayBlockingStack<Integer>();

		@Override
		public void run()
		{
			mRun = true;

			while(mRun)
			{
				try
				{
					int index = requests.take();
					// Waits one second after taking a request, then runs the provider's doWork()
					// on this worker thread.
					Thread.sleep(1000);
					((FrameProviderAdapter) frameProviders.get(index)).doWork();
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		public void addWork(int index)
		{
			if(!requests.contains(index))
			{
				requests.put(index);
			}
		}

		public void finish()
		{
			// Once the interrupt is caught, the loop sees mRun false and exits.
			mRun = false;
			// We use interrupt() to wake thread from sleeping
			interrupt();
		}
	}

	private void startThread(int index)
	{
		SnapshotUpdaterMTThread thread = new SnapshotUpdaterMTThread(this, frameProviders.get(index), mCameraFrame.get(index), index);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setDaemon(true);
		// The slot is filled before start(), so the delegate finds the thread from its first
		// callback.
		mThreads.set(index, thread);
		thread.start();
	}

	private void finishThread(int index)
	{
		if (mThreads.get(index)!=null)
		{
			mThreads.get(index).finish();
			// Emptying the slot makes the delegate drop further provider callbacks for this
			// camera.
			mThreads.set(index, null);
		}
	}
}
