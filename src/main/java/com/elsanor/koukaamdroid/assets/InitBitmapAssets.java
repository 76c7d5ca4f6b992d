package com.elsanor.koukaamdroid.assets;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.elsanor.koukaamdroid.common.Messenger;
import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;

/**
 * Each constant owns its own helper, so its bitmap is decoded at most once and shared by every
 * caller.
 */
public enum InitBitmapAssets
{
    IC_UNKNOWN("ic_unknown.png"),
    IC_UNKNOWN_NOSTREAM("ic_unknown_nostream.png");

    private static final String folder = "camera_icons/";

    BitmapAssetsHelper helper = new BitmapAssetsHelper();

    InitBitmapAssets(String path)
    {
        // only the asset path is set here, bitmaps are loaded by init()
        helper.path = folder + path;
    }

    // we assume that once initialized, any field is guaranteed to be a valid, loaded bitmap
    public Bitmap getBmp()
    {
        // Null means init() was not run or no density folder held the file; the error is logged
        // and null is still returned.
        if (helper.bmp == null)
        {
            Messenger.error("Internal error", "Init bitmap assets not initialized!");
        }

        return helper.bmp;
    }

    /**
     * Must run before any getBmp(); bitmaps already loaded are not reloaded.
     */
    public static void init(AssetManager assets, int densityDPI)
    {
        for (InitBitmapAssets ic : InitBitmapAssets.values())
        {
            ic.helper.init(assets, densityDPI);
        }
    }

    public static InitBitmapAssets getCamera(ResponseParser.DeviceItem device)
    {
        // An empty stream list selects the no-stream icon; device.streams must not be null.
        return device.streams.size() == 0 ? IC_UNKNOWN_NOSTREAM : IC_UNKNOWN;
    }
}
