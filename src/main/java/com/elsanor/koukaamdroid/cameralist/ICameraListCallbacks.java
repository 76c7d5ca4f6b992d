package com.elsanor.koukaamdroid.cameralist;

/**
 * Receives row click, row check and status icon events raised from the camera list.
 */
public interface ICameraListCallbacks
{
	public void onCameraListClick(int p);
	public void onCameraListCheck(int p);
	public void onStatusIconClick();
}
