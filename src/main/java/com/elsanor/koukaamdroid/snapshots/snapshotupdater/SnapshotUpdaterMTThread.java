/*
 * Drives one camera's frame provider on its own thread. While active, it initializes the provider
 * once, runs it, then sleeps for the camera's refresh delay, or for a longer back-off after
 * repeated failures. The provider reports through onSuccess(), onFail() and reportProblem(), which
 * reset or count failures and forward status and bitmap to the listener under this thread's index.
 * setActive(false) makes the loop finish the provider and wait on waitLock until setActive(true)
 * notifies it. finish() ends the loop, after which the provider is finished.
 */
package com.elsanor.koukaamdroid.snapshots.snapshotupdater;

import android.graphics.Bitmap;

import com.elsanor.koukaamdroid.cameraconfig.CameraFrame;
import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus;
import com.elsanor.koukaamdroid.snapshots.frameprovider.FrameProvider;
import com.elsanor.koukaamdroid.snapshots.frameprovider.IFrameProviderAdapterListener;

//
// Class that manages initialize, run and finish of a thread class.
//

public class SnapshotUpdaterMTThread extends Thread implements IFrameProviderAdapterListener
{
	private final ISnapshotUpdaterMTThreadListener mCallback;
	private final int mIndex;
	private FrameProvider frameProvider;
	private CameraFrame cameraFrame;

	private volatile boolean mActive;
	private boolean frameProviderInit;
	/**
	 * Consecutive failures since the last success or resetFails(); drives the back-off below.
	 */
	private int mFails;
	private boolean mRun = false;
	private Object waitLock = new Object();

	public SnapshotUpdaterMTThread(ISnapshotUpdaterMTThreadListener callback, FrameProvider frameProvider, CameraFrame cameraFrame, int id)
	{
		this.mCallback = callback;
		this.frameProvider = frameProvider;
		this.cameraFrame = cameraFrame;
		this.mIndex = id;
		this.mFails = 0;
		this.frameProviderInit = false;
	}

	@Override
	public void run()
	{
		// Without a provider the thread returns at once with mRun false, so setActive() calls are
		// ignored.
		if (frameProvider == null)
		{
			mRun = false;
			mActive = false;
		}
		else
		{
			mRun = true;
			int timeout = cameraFrame.refreshDelay;

			mActive = true;
			while (mRun)
			{
				if (!mActive)
				{
					try
					{
						if (frameProviderInit)
						{
							if(!mActive)
							{
								frameProvider.finish();
								frameProviderInit = false;
							}
						}

						// The flag is rechecked under waitLock, the lock setActive() sets it
						// under, so a notify cannot slip in between the check and wait().
						synchronized (waitLock)
						{
							if (!mActive)
							{
								waitLock.wait();
							}
						}
					}
					catch (InterruptedException e)
					{
					}
					finally
					{
						yield();
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
						}
						finally
						{
							yield();
						}
					}
					// An interrupt from resetFails() or finish() also ends the wait, so the loop
					// checks mRun and mActive again before running the provider.
					continue;
				}

				try
				{
					// Initialization happens once per activation, because going inactive finishes
					// the provider and clears this flag.
					if (!this.frameProviderInit)
					{
						this.frameProvider.init();
						this.frameProviderInit = true;
					}

					this.frameProvider.run();

				}
				catch (Exception e)
				{
					// Any exception from init() or run() counts as one failure.
					Messenger.error("SnapshotUpdaterMTThread:run", "Frame provider failed to run. " +  e.getMessage());
					onFail();
				}

				// From three failures on, the delay grows by 10 s per failure: 3 gives 10 s, 5
				// gives 30 s, and the count is capped at 18, giving 160 s. A success resets the
				// count and returns to refreshDelay.
				if (this.mFails >= 3)
				{
					if (this.mFails > 18)
					{
						this.mFails = 18;
					}
					timeout = (this.mFails - 2) * 10000; // min=10s, max=160s
				}
				else
				{
					timeout = this.cameraFrame.refreshDelay;
				}

				// A refresh delay of 20 ms or less, such as 0, becomes 20 ms.
				if (timeout <= 20)
				{
					timeout = 20;
				}
				try
				{
					Thread.sleep(timeout);
				}
				catch (InterruptedException e)
				{
				}
				finally
				{
					yield();
				}
			}

			this.frameProvider.finish();

		}
	}

	public void finish()
	{
		this.mRun = false;
		this.mActive = false;

		// We use interrupt() to wake thread from sleeping
		interrupt();
	}

	public void setActive(Boolean active)
	{
		// Calls made before run() has set mRun, or after finish(), have no effect.
		if(mRun)
		{
			synchronized(waitLock)
			{
				mActive = active;
				// notify() only wakes a thread parked in wait(); a thread still entering the lock
				// sees the new flag when it checks it there.
				if (mActive && (this.getState() == State.WAITING || this.getState() == State.BLOCKED))
				{
					waitLock.notify();
				}
			}
		}
	}

	public void resetFails()
	{
		this.mFails = 0;
		// The interrupt cuts short any sleep, so an active camera retries at once.
		interrupt();
	}

	@Override
	public void onSuccess(Bitmap bitmap)
	{
		this.mFails = 0;
		// The OK status goes out before the bitmap.
		mCallback.updateStatus(this.mIndex, SDEStatus.EStatus.OK);
		mCallback.updateBitmap(this.mIndex, bitmap);
	}

	@Override
	public void onFail()
	{
		this.mFails++;
	}

	@Override
	public void reportProblem(SDEStatus.EStatus status)
	{
		mCallback.updateStatus(this.mIndex, status);
	}

	@Override
	public void onWorkerThreadRequest()
	{
		this.mCallback.onWorkerThreadRequest(this.mIndex);

	}
}
