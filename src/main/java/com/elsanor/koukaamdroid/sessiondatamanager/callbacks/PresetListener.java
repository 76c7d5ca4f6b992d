package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

import com.elsanor.koukaamdroid.communicator.xml.PresetGet;

/**
 * Interface for the listener returning information about presets.
 */
public interface PresetListener {

	/**
	 * Called every time new preset list arrives.
	 * @param preset new preset tree .
	 */
	public void onUpdatePreset(PresetGet preset);
}
