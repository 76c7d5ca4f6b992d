/*
 * Rebuilds the options menu for the current camera selection, adding control groups from a
 * ControlHolder according to a bit mask of CONTROL_* flags fixed at construction. setSelection
 * clears the menu and then adds items in a fixed order: full screen, user buttons, presets, PTZ
 * move and zoom, info, settings. A negative index skips the groups that depend on the selected
 * camera. The set* methods only toggle the selected state of single controls. All public methods
 * lock on this instance, so a rebuild and a toggle cannot interleave.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.cameraconfig.CameraConfigHolder;
import com.elsanor.koukaamdroid.commonplayer.CameraSelection;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlHolder;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.OptionsMenuManager;
import com.elsanor.koukaamdroid.communicator.xml.PresetGet;

public class ControlManager
{
    private final CameraSelection cameraSelection;
    private final ControlHolder controlHolder;
    private final OptionsMenuManager optionsMenuManager;
    /**
     * Bit mask of CONTROL_* constants; CONTROL_FS | CONTROL_PTZ = 5 enables only the full-screen
     * and PTZ checks.
     */
    private final int flags;

    public ControlManager(CameraSelection cameraSelection, ControlHolder controlHolder, OptionsMenuManager optionsMenuManager,
                          int flags)
    {
        this.cameraSelection = cameraSelection;
        this.controlHolder = controlHolder;
        this.optionsMenuManager = optionsMenuManager;
        this.flags = flags;
    }

    public void setSelection(final int index)
    {
        synchronized (this)
        {
            // Start from an empty menu so that items from the previous selection do not remain.
            optionsMenuManager.clearMenuItems();

            // A negative index means no camera is selected, so the full-screen group is left out.
            if (index >= 0 && (flags & ControlManager.CONTROL_FS) != 0)
            {
                optionsMenuManager.addMenuItem(controlHolder.getControlGroupFS());
            }

            // User buttons appear only when rules are loaded and at least one exists; they do not
            // depend on the index.
            if ((flags & ControlManager.CONTROL_USERBUTTONS) != 0 &&
                    IPCorderHome.getSessionDataManager().isRuleReady() &&
                    !IPCorderHome.getSessionDataManager().getRules().getRuleList().isEmpty())
            {
                optionsMenuManager.addMenuItem(controlHolder.getControlGroupUserButtons());
            }

            if (index >= 0 && (flags & ControlManager.CONTROL_PTZ) != 0)
            {
                // index is a position in cameraSelection.list and must be below its size; the
                // value stored there selects the config.
                CameraConfigHolder cch = IPCorderHome.getSessionDataManager().getConfig(cameraSelection.list.get(index));
                if (cch.cameraControl.ptz != null)
                {
                    // The presets group needs loaded preset data with a home position or at least
                    // one preset.
                    if (IPCorderHome.getSessionDataManager().isPresetReady(cch.cameraInfo.deviceName))
                    {
                        PresetGet presetListItem = IPCorderHome.getSessionDataManager().getPresets(cch.cameraInfo.deviceName);
                        if (presetListItem.isPresetHome() || !presetListItem.getPresetList().isEmpty())
                            optionsMenuManager.addMenuItem(controlHolder.getControlGroupPresets());
                    }

                    // Move and zoom controls are reconfigured with this camera's device name and
                    // push flag before being added, so they act on the selected camera.
                    if (cch.cameraControl.ptz.move)
                    {
                        controlHolder.getControlPtzMove().setConfig(cch.cameraInfo.deviceName, cch.cameraControl.ptz.pushPtz);
                        optionsMenuManager.addMenuItem(controlHolder.getControlPtzMove());
                    }

                    if (cch.cameraControl.ptz.zoom)
                    {
                        controlHolder.getControlPtzZoom().setConfig(cch.cameraInfo.deviceName, cch.cameraControl.ptz.pushPtz);
                        optionsMenuManager.addMenuItem(controlHolder.getControlPtzZoom());
                    }
                }
            }

            if ((flags & ControlManager.CONTROL_INFO) != 0)
                optionsMenuManager.addMenuItem(controlHolder.getControlGroupInfo());

            if ((flags & ControlManager.CONTROL_SETTINGS) != 0)
                optionsMenuManager.addMenuItem(controlHolder.getControlGroupSettings());
        }
    }

    /**
     * Changes only the control's selected state; the menu contents stay as they are.
     */
    public void setFullScreen(final boolean check)
    {
        synchronized (this)
        {
            controlHolder.getControlFS().setSelect(check);
        }
    }

    public void setUserButtons(final boolean check)
    {
        synchronized (this)
        {
            controlHolder.getControlUserButtons().setSelect(check);
        }
    }

    public void setInfo(final boolean check)
    {
        synchronized (this)
        {
            controlHolder.getControlInfo().setSelect(check);
        }
    }

    public void setSettings(final boolean check)
    {
        synchronized (this)
        {
            controlHolder.getControlSettings().setSelect(check);
        }
    }

    /**
     * These are distinct powers of two, so they can be ORed together and each one tested with a
     * bitwise AND.
     */
    public static final int CONTROL_FS = 1;
    public static final int CONTROL_INFO = 2;
    public static final int CONTROL_PTZ = 4;
    public static final int CONTROL_USERBUTTONS = 8;
    public static final int CONTROL_SETTINGS = 16;
}
