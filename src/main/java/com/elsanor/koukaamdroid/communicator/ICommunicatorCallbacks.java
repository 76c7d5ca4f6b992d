/*
 * Declares one callback per parsed response type, each receiving the parsed result object;
 * CommunicatorCallbacks implements it by relaying results to its listener lists.
 */
package com.elsanor.koukaamdroid.communicator;

import com.elsanor.koukaamdroid.communicator.xml.DeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.GroupDeviceGet;
import com.elsanor.koukaamdroid.communicator.xml.LayoutGet;
import com.elsanor.koukaamdroid.communicator.xml.Login;
import com.elsanor.koukaamdroid.communicator.xml.Logout;
import com.elsanor.koukaamdroid.communicator.xml.PresetGet;
import com.elsanor.koukaamdroid.communicator.xml.Ptz;
import com.elsanor.koukaamdroid.communicator.xml.Refresh;
import com.elsanor.koukaamdroid.communicator.xml.RemoteAccess;
import com.elsanor.koukaamdroid.communicator.xml.RuleGet;
import com.elsanor.koukaamdroid.communicator.xml.UserButton;

/**
 * Callbacks for the responses received by the communicator.
 */
public interface ICommunicatorCallbacks {
    void onLoggedIn(Login result);

    void onLoggedOut(Logout result);

    void onGotRemoteAccess(RemoteAccess result);

    /**
     * CommunicatorCallbacks implements this as an empty method, so Refresh results go no further
     * there.
     */
    void onRefresh(Refresh result);

    void onGotRules(RuleGet result);

    void onGotLayouts(LayoutGet result);

    void onGotDevices(DeviceGet result);

    /**
     * Also empty in CommunicatorCallbacks, where only onGotDevices reaches device listeners.
     */
    void onGotGroupDevices(GroupDeviceGet result);

    void onUserButtonTriggered(UserButton result);

    void onPtzCommandExecuted(Ptz result);

    void onGotPresets(PresetGet result);
}
