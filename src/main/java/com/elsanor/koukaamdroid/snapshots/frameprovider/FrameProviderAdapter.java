package com.elsanor.koukaamdroid.snapshots.frameprovider;

import android.graphics.Bitmap;

import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.JpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.MjpegStreamInfo;
import com.elsanor.koukaamdroid.commonplayer.streaminfo.StreamInfoBase;
import com.elsanor.koukaamdroid.commonplayer.streamselection.IRenderSizeTransformer;
import com.elsanor.koukaamdroid.commonplayer.streamselection.ISortedStreamsProvider;
import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus.EStatus;

/**
 * Frame provider which delegates to a JPEG or MJPEG frame provider for the currently preferred stream
 * of the sorted streams provider. When the preferred stream changes (e.g. after the render rectangle changes),
 * a new frame provider is created and the old one is replaced once the new one delivered its first frame.
 */
public class FrameProviderAdapter extends FrameProvider implements IFrameProviderListener
{
	/**
	 * Listener for the candidate provider in doWork(). It only records the outcome of one run(),
	 * so nothing reaches the client before the switch is committed. Problems are ignored.
	 */
	private class SwitchStreams implements IFrameProviderListener
	{
		public void onSuccess(Bitmap bmp)
		{
			success = true;
			this.bitmap = bmp;
		}

		public void onFail()
		{
			success = false;
		}
		
		public void reportProblem(EStatus status)
		{
			//Not needed.
		}	

		public Bitmap bitmap;
		private boolean success;
	}
	
	
	public FrameProviderAdapter(IFrameProviderAdapterListener callback, ISortedStreamsProvider streamProvider)
	{
		super(callback);
		this.streamProvider = streamProvider;
		switchingStreams = false;
		newBitmap = null;
	}
	
	/**
	 * Reorders the streams and requests a worker thread only if the top stream differs from
	 * actStream, actStream is already set and no switch is pending. The request is sent after
	 * switchingStreamsLock is released.
	 */
	public void setRenderRect(int width, int height, IRenderSizeTransformer sizeTransformer)
	{
		boolean requestWorkerThread = false;
		
		synchronized(switchingStreamsLock)
		{
			streamProvider.setRenderRect(width, height, sizeTransformer);
			StreamInfoBase stream = getStream(0);
			if (stream != actStream)
			{
				if (actStream == null)
				{
					//The two sorted streams are not initialized yet - no work to do.
				}
				else if (switchingStreams == false)
				{
					requestWorkerThread = true; //Once the the selected stream parameters have changed there is the need for stream reselecting.
					switchingStreams = true;
				}
			}
		}
		
		if (requestWorkerThread)
		{
			synchronized(callbackLock)
			{
				if (callback != null)
					((IFrameProviderAdapterListener)callback).onWorkerThreadRequest();
			}
		}
	}
	
	//init, finish and run must by synchronised. The user can ask for stream parameters change at any time. 

	@Override	
	public void init()
	{
		// With no stream the client gets NO_SUPPORTED_STREAM and onFail, and actFrameProvider
		// stays null, so every later run() reports onFail.
		synchronized(this)
		{
			StreamInfoBase stream = getStream(0);
			if (stream != null)
			{
				actStream = stream;
				actFrameProvider = getFrameProvider(this, actStream);
				if (actFrameProvider != null)
					actFrameProvider.init();
			}
			else
			{
				Messenger.warning("FrameProviderAdapter:init", "Missing stream info. FrameProvider can not be created.");
				reportProblem(EStatus.NO_SUPPORTED_STREAM);
				onFail();
			}
		}
	}
	
	@Override
	public void finish()
	{
		synchronized(this)
		{
			if (actFrameProvider != null)
				actFrameProvider.finish();
		}
	}
	
	@Override
	public void run()
	{
		synchronized(this)
		{
			// A bitmap left by doWork() is delivered instead of polling the provider, then cleared
			// so it is returned only once.
			if (newBitmap != null)
			{
				synchronized(callbackLock)
				{
					if (callback != null) //The callback may have been set to null. 
						callback.onSuccess(newBitmap);
				}
				newBitmap = null;
			}
			else if (actFrameProvider != null)
			{
				actFrameProvider.run();
			}
			else
			{
				onFail();
			}
		}
	}
	
	public void doWork()
	{
		//In case of stream parameters change the frame provider must be replaced. The procedure is as follows:
		//- create a new frame provider item,
		//- initialize the new item,
		//- download the first bitmap,
		//- replace the old frame provider item with the new one,
		//- set up the newBitmap to the downloaded bitmap, 
		//- reuse the snapshot thread to bring back the downloaded bitmap. 
		
		boolean replaceFrameProvider = false;
		StreamInfoBase stream;

		// If the top stream is already the active one, clear the pending flag so the next
		// setRenderRect() can request a switch again.
		synchronized(switchingStreamsLock)
		{
			stream = getStream(0);
			if (stream == actStream)
			{
				switchingStreams = false;
				return;
			}
		}
		
		SwitchStreams switchStreams = new SwitchStreams();
		// The candidate is built, opened and read outside every lock, so the current provider
		// keeps serving frames meanwhile.
		// A stream of another type gets no candidate, so it counts as a failed switch.
		FrameProvider newFrameProvider = getFrameProvider(switchStreams, stream);
		if (newFrameProvider != null)
		{
			newFrameProvider.init();
			newFrameProvider.run();
		}
		
		//The first frame of the new stream has been downloaded successfully.
		if (switchStreams.success)
		{
			synchronized(switchingStreamsLock)
			{
				// The order may have returned to actStream while the candidate was downloading;
				// then the candidate is not used.
				if (getStream(0) != actStream)
					replaceFrameProvider = true; 
			}
			
			if (replaceFrameProvider)
			{
				//Finishing procedure may be quite time consuming, so try minimize the critical section footprint - replace the actFrameProvider as fast as possible.
				FrameProvider oldFrameProvider;
				synchronized(this)
				{
					//To avoid possible situations of accessing thread safe methods in a sequence: 1 - class mutex, 2 - callback mutex, 
					//when the caller of this method executed FrameProviderAdapter.doWork() under callback mutex, this method must 
					//not call thread safe callback methods while it is synchronized with class instance (this). 
					//Therefore to be able to disconnect (set to null) callback it must be done in the critical section by the following internal methods. 
					// The old provider is read here, as init() may have replaced it meanwhile. It is
					// null when init() found a stream of another type.
					oldFrameProvider = actFrameProvider;
					actStream = stream;
					actFrameProvider = newFrameProvider;
					newBitmap = switchStreams.bitmap;
					// The old provider is muted before the new one is attached, so the client
					// never gets frames from both.
					if (oldFrameProvider != null)
						oldFrameProvider.setCallback(null); //Do not inform the client about this outdated worker anymore. 
					newFrameProvider.setCallback(this); //Take into account only this worker.
				}
				// finish() may close a network stream, so it runs outside the instance lock.
				if (oldFrameProvider != null)
					oldFrameProvider.finish();
			}
			else
			{
				// The unused candidate is finished, so its stream does not stay open.
				newFrameProvider.finish();
			}
			

			//Check for the order of parameters again. If something has changed once again then go back to the beginning.
			//This is just an optimistic approach.
			boolean again = false;
			// switchingStreams stays true while retrying, so setRenderRect() does not request a
			// second, overlapping switch.
			synchronized(switchingStreamsLock)
			{
				if (getStream(0) != actStream)
				{
					again = true;
				}
				else
				{
					switchingStreams = false;
				}
			}
			if (again)
			{
				doWork();
			}
		}
		else
		{
			//The new stream could not be read - keep the current frame provider.
			if (newFrameProvider != null)
				newFrameProvider.finish();
			synchronized(switchingStreamsLock)
			{
				switchingStreams = false;
			}
		}

	}
	
	@Override
	public void onSuccess(Bitmap bmp) 
	{
		super.onSuccess(bmp);
	}

	@Override
	public void onFail() 
	{
		super.onFail();
	}

	@Override
	public void reportProblem(EStatus status) 
	{
		super.reportProblem(status);
	}
	
	/**
	 * Returns null when index is out of range, e.g. index 0 with no streams.
	 */
	private StreamInfoBase getStream(int index)
	{
		if (index >= streamProvider.getStreamsNum())
			return null;
		else
			return streamProvider.getStream(index);
	}
	
	/**
	 * Returns null for any stream type other than JPEG or MJPEG.
	 */
	private FrameProvider getFrameProvider(IFrameProviderListener callback, StreamInfoBase item)
	{
		if (item instanceof JpegStreamInfo)
			return new FrameProviderJpeg(callback, (JpegStreamInfo)item);
		else if (item instanceof MjpegStreamInfo)
			return new FrameProviderMjpeg(callback, (MjpegStreamInfo)item);
		else
			return null;
			
	}
	
	private ISortedStreamsProvider streamProvider; 
	private final Object switchingStreamsLock = new Object();
	/**
	 * Read and written only under switchingStreamsLock.
	 */
	private Boolean switchingStreams; //Prevent from launching many "checking for updating streams parameters" requests to the worker thread. 
										//Such checking may involve time consuming destroying of buffered source or creating a new one. 
	private StreamInfoBase actStream;
	private Bitmap newBitmap; //This bitmap is create by the SwitchStreams class. It has been downloaded through the newly
							  //created frame provider. After replacing the old frame provider with the new one this bitmap
							  //will be firstly returned to the base class.  
	private FrameProvider actFrameProvider;
}
