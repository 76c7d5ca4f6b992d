/*
 * Fans out parsed server responses to the registered session-data listeners, with one list for
 * each kind of result. The communicator calls the ICommunicatorCallbacks methods, plus
 * onPreDeviceUpdate, onDevicesRefreshRequired and onCommunicationStateChanged, which exist only on
 * this class. Each method walks its own list and hands the result, unchanged, to the matching
 * listener method. Registration and notification all lock the same instance, so adding or removing
 * any listener waits until a running notification of any kind has finished. Listeners are called
 * in registration order, on the thread that invoked the callback.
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
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.CommunicationListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.DeviceListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.LayoutListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.LoginListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.LogoutListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.PresetListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.PtzCommandListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.RemoteAccessListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.RuleListener;
import com.elsanor.koukaamdroid.sessiondatamanager.callbacks.UserButtonListener;

import java.util.ArrayList;

/**
 * Implements each possible async response and is responsible for the notification of the
 * new data to the registered listeners.
 */
public class CommunicatorCallbacks implements ICommunicatorCallbacks {
    /**
     * Each list keeps registration order and may hold the same listener twice, in which case it is
     * notified twice. All ten lists are guarded by the one instance monitor, not by locks of their
     * own.
     */
    private ArrayList<LoginListener> loginListeners = new ArrayList<>();
    private ArrayList<LogoutListener> logoutListeners = new ArrayList<>();
    private ArrayList<RemoteAccessListener> remoteAccessListeners = new ArrayList<>();
    private ArrayList<CommunicationListener> communicationListeners = new ArrayList<>();
    private ArrayList<LayoutListener> layoutListeners = new ArrayList<>();
    private ArrayList<RuleListener> ruleListeners = new ArrayList<>();
    private ArrayList<DeviceListener> deviceListeners = new ArrayList<>();
    private ArrayList<UserButtonListener> userButtonListeners = new ArrayList<>();
    private ArrayList<PtzCommandListener> ptzCommandListeners = new ArrayList<>();
    private ArrayList<PresetListener> presetListeners = new ArrayList<>();

    /**
     * add appends without checking for an existing entry, so registering the same object a second
     * time adds a second call per notification.
     */
    public void registerLoginListener(LoginListener listener) {
        // Locking on CommunicatorCallbacks.this uses the same monitor as every notification loop,
        // so this call blocks until any notification in progress returns.
        synchronized (CommunicatorCallbacks.this) {
            loginListeners.add(listener);
        }
    }

    /**
     * remove drops only the first entry equal to the listener, so one call undoes one
     * registration. A listener that was never registered is ignored.
     */
    public void unregisterLoginListener(LoginListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            loginListeners.remove(listener);
        }
    }

    public void registerLogoutListener(LogoutListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            logoutListeners.add(listener);
        }
    }

    public void unregisterLogoutListener(LogoutListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            logoutListeners.remove(listener);
        }
    }

    public void registerRemoteAccessListener(RemoteAccessListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            remoteAccessListeners.add(listener);
        }
    }

    public void unregisterRemoteAccessListener(RemoteAccessListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            remoteAccessListeners.remove(listener);
        }
    }

    public void registerCommunicationListener(CommunicationListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            communicationListeners.add(listener);
        }
    }

    public void unregisterCommunicationListener(CommunicationListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            communicationListeners.remove(listener);
        }
    }

    public void registerLayoutListener(LayoutListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            layoutListeners.add(listener);
        }
    }

    public void unregisterLayoutListener(LayoutListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            layoutListeners.remove(listener);
        }
    }

    public void registerRuleListener(RuleListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            ruleListeners.add(listener);
        }
    }

    public void unregisterRuleListener(RuleListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            ruleListeners.remove(listener);
        }
    }

    public void registerDeviceListener(DeviceListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            deviceListeners.add(listener);
        }
    }

    public void unregisterDeviceListener(DeviceListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            deviceListeners.remove(listener);
        }
    }

    public void registerUserButtonListener(UserButtonListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            userButtonListeners.add(listener);
        }
    }

    public void unregisterUserButtonListener(UserButtonListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            userButtonListeners.remove(listener);
        }
    }

    public void registerPtzCommandListener(PtzCommandListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            ptzCommandListeners.add(listener);
        }
    }

    public void unregisterPtzCommandListener(PtzCommandListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            ptzCommandListeners.remove(listener);
        }
    }

    public void registerPresetListener(PresetListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            presetListeners.add(listener);
        }
    }

    public void unregisterPresetListener(PresetListener listener) {
        synchronized (CommunicatorCallbacks.this) {
            presetListeners.remove(listener);
        }
    }

    /**
     * Implements {@link com.elsanor.koukaamdroid.communicator.ICommunicatorCallbacks} interface
     */
    @Override
    public void onLoggedIn(Login result) {
        synchronized (CommunicatorCallbacks.this) {
            // Listeners run on the calling thread while the lock is held. The loop runs over a
            // copy, so a listener may unregister itself from inside its callback (a failed login
            // finishes IPCorderHome). An exception from one listener skips the remaining ones.
            for (LoginListener listener : new ArrayList<>(loginListeners)) {
                listener.onUpdateLogin(result);
            }
        }
    }

    @Override
    public void onLoggedOut(Logout result) {
        synchronized (CommunicatorCallbacks.this) {
            // Unlike onLoggedIn, this loop and every loop below walk the live list, so a listener
            // must not register or unregister on the same list from inside its callback. Other
            // threads cannot change the list meanwhile, because they block on the monitor.
            for (LogoutListener listener : logoutListeners) {
                listener.onUpdateLogout(result);
            }
        }
    }

    @Override
    public void onGotRemoteAccess(RemoteAccess result) {
        synchronized (CommunicatorCallbacks.this) {
            for (RemoteAccessListener listener : remoteAccessListeners) {
                listener.onGotRemoteAccess(result);
            }
        }
    }

    /**
     * Refresh results are accepted but reach no listener, since there is no refresh listener list
     * to notify.
     */
    @Override
    public void onRefresh(Refresh result) {
    }

    @Override
    public void onGotRules(RuleGet result) {
        synchronized (CommunicatorCallbacks.this) {
            for (RuleListener listener : ruleListeners) {
                listener.onUpdateRule(result);
            }
        }
    }

    @Override
    public void onGotLayouts(LayoutGet result) {
        synchronized (CommunicatorCallbacks.this) {
            for (LayoutListener listener : layoutListeners) {
                listener.onUpdateLayout(result);
            }
        }
    }

    /**
     * Not declared in ICommunicatorCallbacks, so it can only be reached through a
     * CommunicatorCallbacks reference. It carries no data and only calls onPreUpdateDevice on each
     * DeviceListener.
     */
    public void onPreDeviceUpdate() {
        synchronized (CommunicatorCallbacks.this) {
            for (DeviceListener listener : deviceListeners) {
                listener.onPreUpdateDevice();
            }
        }
    }

    @Override
    public void onGotDevices(DeviceGet result) {
        synchronized (CommunicatorCallbacks.this) {
            // The same deviceListeners list serves onPreDeviceUpdate, this method and
            // onDevicesRefreshRequired, so each DeviceListener receives all three kinds of call.
            for (DeviceListener listener : deviceListeners) {
                listener.onUpdateDevice(result);
            }
        }
    }

    /**
     * Another signal with no payload and no interface declaration: each DeviceListener gets
     * onDevicesRefreshRequired with no DeviceGet attached.
     */
    public void onDevicesRefreshRequired() {
        synchronized (CommunicatorCallbacks.this) {
            for (DeviceListener listener : deviceListeners) {
                listener.onDevicesRefreshRequired();
            }
        }
    }

    /**
     * GroupDeviceGet results are dropped here, because no list receives them, so deviceListeners
     * only ever see results from onGotDevices.
     */
    @Override
    public void onGotGroupDevices(GroupDeviceGet result) {
    }

    @Override
    public void onUserButtonTriggered(UserButton result) {
        synchronized (CommunicatorCallbacks.this) {
            // Every registered listener gets the same UserButton object, once per registration.
            for (UserButtonListener listener : userButtonListeners) {
                listener.onUserButtonResult(result);
            }
        }
    }

    @Override
    public void onPtzCommandExecuted(Ptz result) {
        synchronized (CommunicatorCallbacks.this) {
            for (PtzCommandListener listener : ptzCommandListeners) {
                listener.onPtzCommandResult(result);
            }
        }
    }

    /**
     * The only callback here that takes a plain boolean instead of a parsed response. Like the two
     * device signals, it sits outside ICommunicatorCallbacks.
     */
    public void onCommunicationStateChanged(boolean active) {
        synchronized (CommunicatorCallbacks.this) {
            for (CommunicationListener listener : communicationListeners) {
                listener.onCommunicationState(active);
            }
        }
    }

    @Override
    public void onGotPresets(PresetGet result) {
        synchronized (CommunicatorCallbacks.this) {
            // The same PresetGet object goes to every listener in turn, so a listener that changes
            // it changes what later listeners see.
            for (PresetListener listener : presetListeners) {
                listener.onUpdatePreset(result);
            }
        }
    }
}
