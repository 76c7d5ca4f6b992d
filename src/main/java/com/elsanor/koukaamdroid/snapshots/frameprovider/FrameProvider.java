package com.elsanor.koukaamdroid.snapshots.frameprovider;

import android.graphics.Bitmap;

import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus.EStatus;

public abstract class FrameProvider
{
	FrameProvider(IFrameProviderListener callback)
	{
		this.callback = callback;
		callbackLock = new Object();
	}
	/**
	 * This method must not be called from the application main thread because it may involve blocking operations.
	 */
	public abstract void init();

	/**
	 * This method must not be called from the application main thread because it may involve blocking operations.  
	 */
	public abstract void finish(); 
	
	/**
	 * This method must not be called from the application main thread because it may involve blocking operations.  
	 */
	public abstract void run();
	
	/**
	 * Reports hold the same lock, so after setCallback(null) returns, no further report from this
	 * provider reaches the old listener.
	 */
	protected void setCallback(IFrameProviderListener callback)
	{
		synchronized(callbackLock)
		{
			this.callback = callback;
		}
	}
	 
	/**
	 * A null callback silently drops the event; this is how an outdated provider is muted.
	 */
	protected void onFail()
	{
		synchronized(callbackLock)
		{
			if (callback != null)
				callback.onFail();
		}
	}
	
	protected void onSuccess(Bitmap bmp)
	{
		synchronized(callbackLock)
		{
			if (callback != null)
				callback.onSuccess(bmp);
		}
	}
	
	protected void reportProblem(EStatus status)
	{
		synchronized(callbackLock)
		{
			if (callback != null)
				callback.reportProblem(status);
		}
	}


	//Since the run() methods which tries to execute onSuccess/onFail callbacks can be executed by other worker/snapshot 
	//worker thread the client can set the callback to null in order to avoid executing the callback on the finished outdated worker.
	protected Object callbackLock;
	protected IFrameProviderListener callback;
	
}
