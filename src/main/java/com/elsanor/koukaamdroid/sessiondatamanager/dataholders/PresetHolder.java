package com.elsanor.koukaamdroid.sessiondatamanager.dataholders;

import android.os.Bundle;

import com.elsanor.koukaamdroid.common.ISaveState;
import com.elsanor.koukaamdroid.communicator.xml.PresetGet;

import java.util.HashMap;

/**
 * Cache for ptz preset commands. It can preserve it's state in a bundle.
 */
public class PresetHolder implements ISaveState {
	
	/**
	 * Bundle key shared by saveState and restoreState.
	 */
	public static final String PRESET_HOLDER = "preset_data_holder";
	
	// ----------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------
	private HashMap<String, PresetCacheItem> cache;
	
	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------
	
	/**
	 * Initializes new, empty cache
	 */
	public PresetHolder() {
		cache = new HashMap<String, PresetCacheItem>();
	}
	
	// ----------------------------------------------------------------------
	// Public methods
	// ----------------------------------------------------------------------
	
	/**
	 * Gets cache item for a specific device id.
	 * @param deviceId id of a device to return the cache from
	 * @return cache for a specific device. May be null if no item is present
	 */
	public PresetCacheItem getPresetCacheItem(String deviceId) {
		return cache.get(deviceId);
	}
	
	/**
	 * Adds cache item for a specific device id.
	 * @param deviceId id of a device to add the cache to.
	 * @param preset presets to add
	 */
	public void addPresetCacheItem(String deviceId, PresetGet preset) {
		// Replaces any earlier presets stored for the same device id.
		cache.put(deviceId, new PresetCacheItem(preset));
	}


	/**
	 * Saves the preset cache into bundle.
	 * @param	outState		Bundle which will store the preset cache.
	 */
	@Override
	public void saveState(Bundle outState) {
		// The map itself goes into the Bundle. restoreState adopts the deserialized map in place
		// of the current one.
		outState.putSerializable(PRESET_HOLDER, cache);
	}


	/**
	 * Loads the preset cache from bundle. If can't restore does nothing.
	 * @param inState Bundle storing the preset cache.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void restoreState(Bundle inState) {
		HashMap<String, PresetCacheItem> cache = (HashMap<String, PresetCacheItem>)inState.getSerializable(PRESET_HOLDER);
		if(cache != null) {
			this.cache = cache;
		}
	}
	
}
