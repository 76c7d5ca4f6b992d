package com.elsanor.koukaamdroid.assets;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.elsanor.koukaamdroid.common.Messenger;

/**
 * Status icons loaded the same way as the camera icons, one shared bitmap per constant.
 */
public enum StatusBitmapAssets
{
    IC_ERROR("ic_error.png"),
    IC_UNAUTHORIZED("ic_unauthorized.png"),
    IC_CONNECTION("ic_connection.png"),
    IC_OOM("ic_oom.png"), /* out of memory */
    IC_NO_SUPPORTED_STREAM("ic_no_supported_stream.png");

    private static final String folder = "live_status_icons/";

    BitmapAssetsHelper helper = new BitmapAssetsHelper();

    StatusBitmapAssets(String path)
    {
        // only the asset path is set here, bitmaps are loaded by init()
        helper.path = folder + path;
    }

    // we assume that once initialized, any field is guaranteed to be a valid, loaded bitmap
    public Bitmap getBmp()
    {
        // Null means init() was not run or the file was in no density folder; callers get null
        // after the logged error.
        if (helper.bmp == null)
        {
            Messenger.error("Internal error", "Live status bitmap assets not initialized!");
        }

        return helper.bmp;
    }

    /**
     * Call before getBmp(); icons already loaded are left as they are.
     */
    public static void init(AssetManager assets, int densityDPI)
    {
        for (StatusBitmapAssets ic : StatusBitmapAssets.values())
        {
            ic.helper.init(assets, densityDPI);
        }
    }
}
