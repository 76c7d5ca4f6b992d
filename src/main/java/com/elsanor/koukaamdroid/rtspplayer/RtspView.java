package com.elsanor.koukaamdroid.rtspplayer;

import com.elsanor.koukaamdroid.IPCorderHome;
import com.elsanor.koukaamdroid.commonplayer.CameraSelection;
import com.elsanor.koukaamdroid.commonplayer.managers.ControlManager;
import com.elsanor.koukaamdroid.commonplayer.managers.IPtzMoveClickListener;
import com.elsanor.koukaamdroid.commonplayer.managers.IPtzZoomClickListener;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlButton;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.ControlHolder;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.IControlButtonListener;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.IOptionsMenuRefreshListener;
import com.elsanor.koukaamdroid.commonplayer.optionsmenu.OptionsMenuManager;

public class RtspView implements IOptionsMenuRefreshListener, IPtzMoveClickListener, IPtzZoomClickListener, IControlButtonListener {
	
	private CameraSelection cameraSelection;
	private ControlHolder controlHolder;
	private ControlManager controlManager;
	private OptionsMenuManager optionsMenuManager;
	private boolean optionsMenuFirstUpdate;
	

	public void setCameraSelection(CameraSelection cameraSelection) {
		this.cameraSelection = cameraSelection;
	}
	
	public void setObjectReferences(OptionsMenuManager optionsMenuManager,
			ControlHolder controlHolder) {	
		this.optionsMenuManager = optionsMenuManager;
		this.controlHolder = controlHolder;
		optionsMenuManager.addMenuItem(controlHolder.getControlGroupInfo());
				
	}

	/**
	 * Locked so that replacing controlManager cannot interleave with refreshOptionsMenu using it.
	 */
	public void startPlayback() {
		synchronized (this) {
			init();
		}
	}

	public void stopPlayback() {
		synchronized (this) {
			optionsMenuManager.setVisibility(false);
		}
		
	}
	
	/**
	 * Builds a new ControlManager on each start. refreshOptionsMenu and setOptionsMenuState need
	 * this to have run first.
	 */
	private void init() {
		optionsMenuFirstUpdate = false;

		// control item flags
		controlManager = new ControlManager(cameraSelection, controlHolder, optionsMenuManager, 12);
		
		controlHolder.getControlPtzMove().initialize(this);
		controlHolder.getControlPtzZoom().initialize(this);
		controlHolder.getControlPresets().initialize(this);
		controlHolder.getControlUserButtons().initialize(this);
	}	

	public void onPtzMoveButtonClick(ControlButton controlButton) {
		IPCorderHome.getSessionDataManager().runPtzCommand(controlHolder.getControlPtzMove().getPtzCommandItem(controlButton));
	}

	public void onPtzZoomButtonClick(ControlButton controlButton) {
		IPCorderHome.getSessionDataManager().runPtzCommand(controlHolder.getControlPtzZoom().getPtzCommandItem(controlButton));
	}

	/**
	 * The presets and user buttons controls: this player has no panel for them, so a press does
	 * nothing.
	 */
	public void onControlButtonSwitched(ControlButton controlButton) {
	}

	@Override
	public void refreshOptionsMenu() {
		synchronized (this) {
			controlManager.setSelection(0);
		}		
	}

	/**
	 * Only the first call after init selects entry 0. The argument is not read.
	 */
	public void setOptionsMenuState(boolean optionsMenuState) {
		if(!optionsMenuFirstUpdate) {
			controlManager.setSelection(0);
			optionsMenuFirstUpdate = true;
		}			
	}
}
