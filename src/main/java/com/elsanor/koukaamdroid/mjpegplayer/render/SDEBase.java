/*
 * Base holding the snapshot drawer whose render rectangle and index subclasses use.
 */
package com.elsanor.koukaamdroid.mjpegplayer.render;

public abstract class SDEBase
{
	protected SnapshotDrawer sd;

	public SDEBase(SnapshotDrawer snapshotDrawer)
	{
		sd = snapshotDrawer;
	}
}
