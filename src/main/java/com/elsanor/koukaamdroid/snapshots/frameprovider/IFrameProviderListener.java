package com.elsanor.koukaamdroid.snapshots.frameprovider;

import android.graphics.Bitmap;

import com.elsanor.koukaamdroid.mjpegplayer.render.SDEStatus.EStatus;

/**
 * Commands sent by IFrameProvider.Listener can be called by any thread so they must be synchronised with a lock. 
 *
 */

public interface IFrameProviderListener
{
	/**
	 * Providers call reportProblem before onFail for the same failure.
	 */
	void reportProblem(EStatus status);
	void onFail();
	void onSuccess(Bitmap bmp);
}
