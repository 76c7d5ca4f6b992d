/*
 * Connects the RTSP player's control panel to camera commands. setCameraSelection and
 * setObjectReferences must supply the collaborators before startPlayback. Its init builds a
 * ControlManager for PTZ and user buttons, closes both panels, points presets at the first
 * selected camera and registers this object as listener of the move, zoom, presets and
 * user-buttons controls. Clicks become PTZ or user-button commands run by the session data
 * manager. The user-buttons and presets panels are mutually exclusive toggles shown only while the
 * options menu is visible; stopPlayback hides the menu and both panels.
 */
package com.elsanor.koukaamdroid.rtspplayer;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.commonplayer.CameraSelection;
import com.elsanor.koukaamdroid.commonplayer.managers.ControlManager;
import com.elsanor.koukaamdroid.commonplayer.managers.IPresetsClickListener;
import com.elsanor.koukaamdroid.commonplayer.managers.IPtzMoveClickListener;
import com.elsanor.koukaamdroid.commonplayer.managers.IPtzZoomClickListener;
import com.elsanor.koukaamdroid.commonplayer.managers.IUserButtonsClickListener;
import com.elsanor.koukaamdroid.commonplayer.managers.PresetsManager;
import com.elsanor.koukaamdroid.commonplayer.managers.UserButtonsManager;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlButton;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlHolder;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.IControlButtonListener;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.IOptionsMenuRefreshListener;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.OptionsMenuManager;

public class RtspView implements IOptionsMenuRefreshListener, IPtzMoveClickListener, IPtzZoomClickListener, IControlButtonListener,
		IUserButtonsClickListener, IPresetsClickListener {
	
	private CameraSelection cameraSelection;
	private ControlHolder controlHolder;
	private ControlManager controlManager;
	private OptionsMenuManager optionsMenuManager;
	private UserButtonsManager userButtonsManager;
	private PresetsManager presetsManager;
	private boolean optionsMenuFirstUpdate;
	

	public void setCameraSelection(CameraSelection cameraSelection) {
		this.cameraSelection = cameraSelection;
	}
	
	public void setObjectReferences(OptionsMenuManager optionsMenuManager,
			ControlHolder controlHolder, UserButtonsManager userButtonsManager, PresetsManager presetsManager) {	
		this.optionsMenuManager = optionsMenuManager;
		this.controlHolder = controlHolder;
		this.userButtonsManager = userButtonsManager;
		this.presetsManager = presetsManager;
		// The control group is added to the options menu each time references are set.
		optionsMenuManager.addMenuItem(controlHolder.getControlGroupInfo());
				
	}

	public void startPlayback() {
		synchronized (this) {
			init();
		}
	}

	public void stopPlayback() {
		synchronized (this) {
			optionsMenuManager.setVisibility(false);
			userButtonsManager.setVisibility(false);
			presetsManager.setVisibility(false);
		}
		
	}
	
	private void init() {
		// Reset so the next setOptionsMenuState call selects entry 0 again.
		optionsMenuFirstUpdate = false;

		// control item flags
		controlManager = new ControlManager(cameraSelection, controlHolder, optionsMenuManager, ControlManager.CONTROL_PTZ | ControlManager.CONTROL_USERBUTTONS);
		// The panels start closed, and presets are those of the played camera.
		controlHolder.getControlUserButtons().setSelect(false);
		controlHolder.getControlPresets().setSelect(false);
		// Presets are loaded for the device name of the first camera in the selection list.
		presetsManager.setDeviceId(IPCorderHome.getSessionDataManager().getConfig(cameraSelection.list.get(0)).cameraInfo.deviceName);
		
		// All four controls report back to this object, which is why it implements their listener
		// interfaces.
		controlHolder.getControlPtzMove().initialize(this);
		controlHolder.getControlPtzZoom().initialize(this);
		controlHolder.getControlPresets().initialize(this);
		controlHolder.getControlUserButtons().initialize(this);
	}	

	public void onPtzMoveButtonClick(ControlButton controlButton) {
		// The pressed button is mapped to its PTZ command item by the move control itself.
		IPCorderHome.getSessionDataManager().runPtzCommand(controlHolder.getControlPtzMove().getPtzCommandItem(controlButton));
	}

	public void onPtzZoomButtonClick(ControlButton controlButton) {
		IPCorderHome.getSessionDataManager().runPtzCommand(controlHolder.getControlPtzZoom().getPtzCommandItem(controlButton));
	}

	public void onControlButtonSwitched(ControlButton controlButton) {
		// Toggles the user-buttons panel; for example, with presets open, pressing it selects user
		// buttons, shows them if the menu is visible, and deselects and hides presets.
		if(controlButton == controlHolder.getControlUserButtons()) {
			controlButton.setSelect(!controlButton.getSelect());
			userButtonsManager.setVisibility(controlButton.getSelect() && optionsMenuManager.getVisibility());
			if(controlButton.getSelect() && controlHolder.getControlPresets().getSelect()) {
				controlHolder.getControlPresets().setSelect(false);
				presetsManager.setVisibility(false);
			}
		}
		// Mirror of the branch above, with the roles of presets and user buttons swapped.
		if(controlButton == controlHolder.getControlPresets()) {
			controlButton.setSelect(!controlButton.getSelect());
			presetsManager.setVisibility(controlButton.getSelect() && optionsMenuManager.getVisibility());
			if(controlButton.getSelect() && controlHolder.getControlUserButtons().getSelect()) {
				controlHolder.getControlUserButtons().setSelect(false);
				userButtonsManager.setVisibility(false);
			}
		}
	}

	public void onUserButtonClick(int position) {
		IPCorderHome.getSessionDataManager().runUserButtonCommand(position);
	}

	public void onPresetClick(int position) {
		// Choosing a preset closes its panel before the preset's PTZ command runs.
		if(controlHolder.getControlPresets().getSelect()) {
			controlHolder.getControlPresets().setSelect(false);
			presetsManager.setVisibility(false);
		}
		IPCorderHome.getSessionDataManager().runPtzCommand(presetsManager.getOnPresetClickPtzCommand(position));
	}

	@Override
	public void refreshOptionsMenu() {
		synchronized (this) {
			// Re-selects entry 0 under the same lock as startPlayback and stopPlayback.
			controlManager.setSelection(0);
		}		
	}

	/**
	 * Only the first call after init selects entry 0. A selected panel follows the options menu's
	 * visibility.
	 */
	public void setOptionsMenuState(boolean optionsMenuState) {
		if(!optionsMenuFirstUpdate) {
			controlManager.setSelection(0);
			optionsMenuFirstUpdate = true;
		}			
		// A deselected panel is left untouched here; it is hidden by onControlButtonSwitched.
		if(controlHolder.getControlUserButtons().getSelect())
			userButtonsManager.setVisibility(optionsMenuState);
		if(controlHolder.getControlPresets().getSelect())
			presetsManager.setVisibility(optionsMenuState);
	}
}
