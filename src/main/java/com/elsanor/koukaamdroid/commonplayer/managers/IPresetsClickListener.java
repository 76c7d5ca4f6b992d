/*
 * Notified with the list position of a preset tapped in PresetListAdapter.
 */
package com.elsanor.koukaamdroid.commonplayer.managers;

public interface IPresetsClickListener {
    public void onPresetClick(final int index);
}
