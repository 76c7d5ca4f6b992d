package com.elsanor.koukaamdroid.mjpegplayer.render;

import android.os.Bundle;

import com.elsanor.koukaamdroid.common.ISaveState;
import com.elsanor.koukaamdroid.commonplayer.streamselection.IRenderSizeTransformer;
import com.elsanor.koukaamdroid.commonplayer.touch.EventHolder;

/**
 * Per-drawer control for touch input, fill and extra drawing. It also saves and restores its state
 * across a Bundle.
 */
public abstract class SDEControl extends SDEBase implements ISaveState, IRenderSizeTransformer
{
	public SDEControl(SnapshotDrawer snapshotDrawer)
	{
		super(snapshotDrawer);
	}


	/**
	 * If returns true the whole background is filled before rendering the content.
	 */
	public abstract boolean isFillBackground();

	/**
	 * Handles touch-Screen events
	 * @param event Touch event object
	 * @return true if the event was consumed.
	 */
	public abstract boolean touchEvent(EventHolder.EventBase event);

	public abstract void drawExtension();

	@Override
	public abstract void saveState(Bundle savedState);

	@Override
	public abstract void restoreState(Bundle savedState);

}
