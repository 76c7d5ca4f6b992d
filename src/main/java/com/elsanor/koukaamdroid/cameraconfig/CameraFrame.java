/*
 * Serializable pair of the initial bitmap asset chosen for a camera and its refresh delay in
 * milliseconds; the asset reference is final, while the delay can be changed later.
 */
package com.elsanor.koukaamdroid.cameraconfig;

import com.elsanor.koukaamdroid.assets.InitBitmapAssets;

import java.io.Serializable;

public class CameraFrame implements Serializable
{
    public static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")
	public final InitBitmapAssets initBitmap;

    @SuppressWarnings("unused")
	public int refreshDelay;

    public CameraFrame(InitBitmapAssets initBitmap, int refreshDelayMilli)
    {
        this.initBitmap = initBitmap;
        this.refreshDelay = refreshDelayMilli;
    }
}
