/*
 * Adds onWorkerThreadRequest, which FrameProviderAdapter calls when the stream it plays must
 * change.
 */
package com.elsanor.koukaamdroid.snapshots.frameprovider;

public interface IFrameProviderAdapterListener  extends IFrameProviderListener
{
	void onWorkerThreadRequest();
}
