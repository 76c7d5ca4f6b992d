package com.elsanor.koukaamdroid.mjpegplayer.render;

/**
 * Called from SDEAnimation.drawExtension while that animation's lock is held.
 */
public interface ISDEAnimationListener
{
	/** SnapshotDrawer has finished his animation */
	public void onAnimationFinished(SnapshotDrawer drawer, int index);
}
