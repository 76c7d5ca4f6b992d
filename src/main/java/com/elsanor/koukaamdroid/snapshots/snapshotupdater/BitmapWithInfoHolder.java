/*
 * Holds a bitmap together with a flag saying whether it came from a camera stream, so both can be
 * filled in one call and read as a pair.
 */
package com.elsanor.koukaamdroid.snapshots.snapshotupdater;

import android.graphics.Bitmap;

public class BitmapWithInfoHolder
{
    public Bitmap bitmap;
    public boolean isBitmapFromStream;

    //Class constructor
    public BitmapWithInfoHolder()
    {
        this.bitmap=null;
        this.isBitmapFromStream=false;
    }

    //Set method
    public void set(Bitmap bmp, boolean isBitmapFromStream)
    {
        this.bitmap = bmp;
        this.isBitmapFromStream = isBitmapFromStream;
    }
}
