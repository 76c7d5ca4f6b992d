/*
 * Receives row clicks and checks by index, and status icon clicks.
 */
package com.elsanor.koukaamdroid.cameralist;

public interface ICameraListCallbacks
{
	public void onCameraListClick(int index);
	public void onCameraListCheck(int index);
	public void onStatusIconClick();
}
