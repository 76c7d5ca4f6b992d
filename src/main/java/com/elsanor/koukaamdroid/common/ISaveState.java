/*
 * Writes an object's state into a Bundle and restores it from one.
 */
package com.elsanor.koukaamdroid.common;

import android.os.Bundle;

public interface ISaveState
{
	public void saveState(Bundle savedInstanceState);
	public void restoreState(Bundle savedInstanceState);
}
