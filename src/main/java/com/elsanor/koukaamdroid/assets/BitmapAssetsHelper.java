/*
 * Loads one bitmap from the app's assets, picking a density folder from the screen DPI and falling
 * back to higher-density folders when the file cannot be opened there. The caller sets path before
 * calling init, which then fills bmp. While bmp is non-null, later calls do nothing. Open and
 * decode I/O failures are logged as warnings and the next folder is tried, while close failures
 * are logged as errors.
 */
package com.elsanor.koukaamdroid.assets;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.elsanor.koukaamdroid.common.Messenger;

import java.io.IOException;
import java.io.InputStream;

public class BitmapAssetsHelper
{
    /**
     * Density folders ordered from lowest to highest; init starts at the index from
     * getStartPathIndex and only moves toward higher indexes.
     */
    private static String[] paths = { "ldpi/", "mdpi/", "hdpi/" };

    Bitmap bmp;
    /**
     * Asset path relative to a density folder; it is appended to each folder prefix, so it must be
     * set before init.
     */
    String path;

    /**
     * Example: 120 or lower gives 0, 121 to 160 gives 1, and anything above 160 gives 2.
     */
    private static final int getStartPathIndex(int densityDPI)
    {
        // here we support only /ldpi/ /mdpi/ and /hdpi/, so /xhdpi/ for example is also handled by /hdpi/
        if (densityDPI <= DisplayMetrics.DENSITY_LOW)
        {
            return 0;
        }
        else if (densityDPI <= DisplayMetrics.DENSITY_MEDIUM)
        {
            return 1;
        }
        else
        {
            return 2;
        }
    }

    public void init(AssetManager assets, int densityDPI)
    {
        if (bmp == null)
        {
            InputStream is = null;

            // pick right path, according to screen density
            int pathIndex = getStartPathIndex(densityDPI);

            // Example: densityDPI 160 tries "mdpi/" and then "hdpi/"; "ldpi/" is never tried for
            // it.
            for (int currPathIndex = pathIndex ; currPathIndex < paths.length ; ++currPathIndex)
            {
                try
                {
                    is = assets.open(paths[currPathIndex] + path);

                    bmp = BitmapFactory.decodeStream(is);

                    // Stops at the first folder that opens without an IOException, so a
                    // higher-density copy is not used once a nearer one is found.
                    break;
                }
                catch(IOException e)
                {
                    Messenger.warning("BitmapAssetsHelper:init", "open & decode bitmap from stream: " + e.getMessage());
                }
                finally
                {
                    if(is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch(IOException e)
                        {
                            Messenger.error("BitmapAssetsHelper:init","close stream: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }
}
