/*
 * Notified when a PTZ zoom control button is clicked, with that button passed in.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlButton;

public interface IPtzZoomClickListener {
    public void onPtzZoomButtonClick(ControlButton control);
}
