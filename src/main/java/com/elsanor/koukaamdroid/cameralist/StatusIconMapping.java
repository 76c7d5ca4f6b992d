/*
 * Shows a status as a drawable level on an icon and hides the icon for ok.
 */
package com.elsanor.koukaamdroid.cameralist;

import android.view.View;
import android.widget.ImageView;

import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;

class StatusIconMapping
{
	static void setStatusIcon(ImageView icon, ResponseParser.StatusType statusType)
	{
		int statusLevel = 2;
		switch (statusType)
		{
		case ok:
			icon.setVisibility(View.GONE);
			return;
		case initializing:
			statusLevel = 1; break;
		case error:
		default:
			statusLevel = 2; break;
		case unreachable:
			statusLevel = 3; break;
		case unauthorized:
			statusLevel = 4; break;
		}
		icon.setVisibility(View.VISIBLE);
		// The icon is made visible before its level is set; an ok status returns early and leaves
		// the level unchanged.
		icon.getDrawable().setLevel(statusLevel);
	}
}
