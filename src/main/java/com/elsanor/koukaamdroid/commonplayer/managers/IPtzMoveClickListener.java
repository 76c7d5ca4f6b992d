/*
 * Notified when a PTZ move control button is clicked, with that button passed in.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlButton;

public interface IPtzMoveClickListener {
    public void onPtzMoveButtonClick(ControlButton control);
}
