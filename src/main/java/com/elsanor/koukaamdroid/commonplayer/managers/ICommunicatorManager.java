/*
 * Fetches rules and per-device presets with results delivered through callbacks, and runs a user
 * button command by index.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

public interface ICommunicatorManager
{
    void getRules(final ICommunicatorManagerRuleCallback callback);

    void getPresets(final String deviceID, final ICommunicatorManagerPresetCallback callback);

    void runUserButtonCommand(final int index);
}
