/*
 * Lazily inflates the option-menu controls from their layouts and caches each one, so repeated
 * calls return the same view objects. Each button getter first makes sure its group layout is
 * inflated and then looks the button up by id inside that group. This means a button always
 * belongs to the group returned by the matching group getter. The PTZ move and zoom controls are
 * inflated directly as their own view classes and have no separate button getter. Every inflation
 * passes no parent, so the caller must add the returned view to a layout before it is shown.
 */
package com.elsanor.koukaamdroid.commonplayer.optionsmenu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.elsanor.koukaamdroid.R;

public class ControlHolder {
	/**
	 * Used for every inflation; held for the lifetime of this holder.
	 */
	private Context context;
		
	private LinearLayout controlGroupInfo;
	private ControlButton controlInfo;
	
	private LinearLayout controlGroupFS;
	private ControlButton controlFS;
	
	private LinearLayout controlGroupSettings;
	private ControlButton controlSettings;
	
	private LinearLayout controlGroupUserButtons;
	private ControlButton controlUserButtons;
	
	private ControlPtzMove controlPtzMove;
	private ControlPtzZoom controlPtzZoom;
	
	private LinearLayout controlGroupPresets;
	private ControlButton controlPresets;
	
	
	public ControlHolder(Context context) {
		this.context = context;
	}
	
	public LinearLayout getControlGroupInfo() {
		if (controlGroupInfo == null) {
			// With a null parent the root view is returned unattached, and layout params from the
			// XML root are not applied until it is added somewhere.
			controlGroupInfo = (LinearLayout) View.inflate(context, R.layout.control_group_info, null);
		}
		return controlGroupInfo;
	}
	
	public ControlButton getControlInfo() {
		// Ensures the group exists, because the button is looked up inside it rather than in any
		// attached hierarchy.
		if (controlGroupInfo == null) {
			getControlGroupInfo();
		}
		if (controlInfo == null) {
			// Cached after the first lookup, so later calls skip the tree search.
			controlInfo = (ControlButton) controlGroupInfo.findViewById(R.id.control_info);
		}
		return controlInfo;
	}
	
	public LinearLayout getControlGroupFS() {
		if (controlGroupFS == null) {
			controlGroupFS = (LinearLayout) View.inflate(context, R.layout.control_group_fs, null);
		}
		return controlGroupFS;
	}
	
	public ControlButton getControlFS() {
		if (controlGroupFS == null) {
			getControlGroupFS();
		}
		if (controlFS == null) {
			controlFS = (ControlButton) controlGroupFS.findViewById(R.id.control_fs);
		}
		return controlFS;
	}
	
	public LinearLayout getControlGroupSettings() {
		if (controlGroupSettings == null) {
			controlGroupSettings = (LinearLayout) View.inflate(context, R.layout.control_group_settings, null);
		}
		return controlGroupSettings;
	}
	
	public ControlButton getControlSettings() {
		if (controlGroupSettings == null) {
			getControlGroupSettings();
		}
		if (controlSettings == null) {
			controlSettings = (ControlButton) controlGroupSettings.findViewById(R.id.control_settings);
		}
		return controlSettings;
	}
	
	public LinearLayout getControlGroupUserButtons() {
		if (controlGroupUserButtons == null) {
			controlGroupUserButtons = (LinearLayout) View.inflate(context, R.layout.control_group_user_buttons, null);
		}
		return controlGroupUserButtons;
	}
	
	public ControlButton getControlUserButtons() {
		if (controlGroupUserButtons == null) {
			getControlGroupUserButtons();
		}
		if (controlUserButtons == null) {
			controlUserButtons = (ControlButton) controlGroupUserButtons.findViewById(R.id.control_user_buttons);
		}
		return controlUserButtons;
	}
	
	public ControlPtzMove getControlPtzMove() {
		if (controlPtzMove == null) {
			// The cast requires the root element of this layout to be a ControlPtzMove; otherwise
			// a ClassCastException is thrown here.
			controlPtzMove = (ControlPtzMove) View.inflate(context, R.layout.control_group_ptz_move, null);
		}
		return controlPtzMove;
	}
	
	public ControlPtzZoom getControlPtzZoom() {
		if (controlPtzZoom == null) {
			// Same requirement as the move control: the layout root must be a ControlPtzZoom.
			controlPtzZoom = (ControlPtzZoom) View.inflate(context, R.layout.control_group_ptz_zoom, null);
		}
		return controlPtzZoom;
	}

	public LinearLayout getControlGroupPresets() {
		if (controlGroupPresets == null) {
			controlGroupPresets = (LinearLayout) View.inflate(context, R.layout.control_group_presets, null);
		}
		return controlGroupPresets;
	}
	
	public ControlButton getControlPresets() {
		if (controlGroupPresets == null) {
			getControlGroupPresets();
		}
		if (controlPresets == null) {
			controlPresets = (ControlButton) controlGroupPresets.findViewById(R.id.control_presets);
		}
		return controlPresets;
	}
	
		
}
