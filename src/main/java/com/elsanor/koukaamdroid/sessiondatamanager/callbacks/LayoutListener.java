package com.elsanor.koukaamdroid.sessiondatamanager.callbacks;

import com.elsanor.koukaamdroid.communicator.xml.LayoutGet;

/**
 * Interface for the listener returning layouts (groups and views).
 */
public interface LayoutListener {
	/**
	 * Called every time new layout data arrives.
	 * @param layout tree of layout data
	 */
	public void onUpdateLayout(LayoutGet layout);
}
