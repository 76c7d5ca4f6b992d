/*
 * Sets the stream icon's drawable level from the state and hides the icon for M_JPEG, whose level
 * is still applied.
 */
package com.elsanor.koukaamdroid.cameralist;

import android.view.View;
import android.widget.ImageView;

class StreamIconMapping
{
	static void setStreamIcon(ImageView icon, CameraListAdapter.EStreamState streamState)
	{
		icon.getDrawable().setLevel(streamState.level);
		if(streamState == CameraListAdapter.EStreamState.M_JPEG)
			icon.setVisibility(View.GONE);
		else
			icon.setVisibility(View.VISIBLE);
	}
}
