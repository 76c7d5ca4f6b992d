/*
 * Receives the result of one device's preset request: the parsed presets or an error.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

import com.elsanor.koukaamdroid.communicator.xml.PresetGet;

public interface ICommunicatorManagerPresetCallback
{
    void onGotPresets(String deviceID, PresetGet pg);

    void onError(String deviceID);
}
