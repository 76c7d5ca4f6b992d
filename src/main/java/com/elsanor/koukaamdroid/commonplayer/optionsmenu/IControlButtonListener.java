/*
 * Callback a ControlButton invokes when a touch is released.
 */
package com.elsanor.koukaamdroid.commonplayer.optionsmenu;

public interface IControlButtonListener {

	public void onControlButtonSwitched(ControlButton controlButton);
}
