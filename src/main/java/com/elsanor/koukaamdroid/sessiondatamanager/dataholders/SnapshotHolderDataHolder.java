/*
 * Pairs a Bitmap with a long time value so Android can pass them as a Parcelable; writeToParcel
 * writes the bitmap and then the time, and CREATOR rebuilds the holder through the Parcel
 * constructor.
 */
package com.elsanor.koukaamdroid.sessiondatamanager.dataholders;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

class SnapshotHolderDataHolder implements Parcelable 
{
	
	SnapshotHolderDataHolder(Bitmap bitmap, long time)
	{
		this.bitmap = bitmap;
		this.time = time;		
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeParcelable(bitmap, flags);
		dest.writeLong(time);
	}

	public static final Parcelable.Creator<SnapshotHolderDataHolder> CREATOR = new Parcelable.Creator<SnapshotHolderDataHolder>() 
	{
		public SnapshotHolderDataHolder createFromParcel(Parcel in) 
		{
		    return new SnapshotHolderDataHolder(in);
	    }

	    public SnapshotHolderDataHolder[] newArray(int size) 
	    {
	        return new SnapshotHolderDataHolder[size];
	    }
	};

	//Used by the Parcelable mechanism.
	SnapshotHolderDataHolder(Parcel in) 
	{
		// Reads must follow the order writeToParcel used, the bitmap first and then the long, or
		// the time would be read from the wrong bytes.
		bitmap = in.readParcelable(Bitmap.class.getClassLoader());
		time = in.readLong();
	}

	Bitmap bitmap;
	long time;
	
}
