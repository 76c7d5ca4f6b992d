/*
 * A Serializable wrapper around one device's PresetGet. PresetHolder keeps these per device id in
 * a HashMap that it puts into a Bundle, so serializing a wrapper also serializes its PresetGet.
 */
package com.elsanor.koukaamdroid.sessiondatamanager.dataholders;

import com.elsanor.koukaamdroid.communicator.xml.PresetGet;

import java.io.Serializable;

/**
 * Simple class which holds device's presets.
 */
public class PresetCacheItem implements Serializable {
	
	// ----------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------
	public static final long serialVersionUID = 1L;
	
	/**
	 * Holds the reference passed to the constructor unchanged, so null is kept as null.
	 */
	public PresetGet presetGet;
	
	
	
	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------
	
	public PresetCacheItem(PresetGet presetGet) {
		this.presetGet = presetGet;
	}
	
	
	
}
