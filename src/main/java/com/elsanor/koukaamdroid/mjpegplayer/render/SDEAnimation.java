package com.elsanor.koukaamdroid.mjpegplayer.render;

import android.graphics.Rect;

import com.elsanor.koukaamdroid.common.MyTime;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.SnapshotUpdater;

/**
 * Animates the drawer's renderRect between the rectangles of four states over animTime.
 */
public class SDEAnimation extends SDEBase
{

	public enum State
	{
		BACK,
		FRONT,
		FRONTMENU,
		FULLSCREEN
	}

	ISDEAnimationListener callback;

	/** Destination rectangle */
	protected Rect destRect;

	/** Starting point rectangle */
	protected Rect startRect;

	/** Rectangle of the state back */
	protected final Rect backRect;
	/** Rectangle of the state front */
	protected final Rect frontRect;
	/** Rectangle of the state front + overlay menu */
	protected final Rect frontMenuRect;
	/** Rectangle of the state full screen */
	protected final Rect fullScreenRect;

	/** Animation time */
	protected int animTime;

	/** Start time from custom time base */
	protected long startTime;

	/** Rendering state */
	protected volatile boolean		rendering;

	/** Actual selected state */
	protected volatile State		state;

	/** Last active state */
	protected volatile State		lastState;

	public SDEAnimation(
			SnapshotDrawer snapshotDrawer, SnapshotUpdater snapshotUpdater,
			Rect backRect, Rect frontRect, Rect frontMenuRect, Rect fullScreenRect,
			int animTime)
	{
		super(snapshotDrawer);
		this.backRect      = backRect;
		this.frontRect     = frontRect;
		this.frontMenuRect = frontMenuRect;
		this.fullScreenRect= fullScreenRect;
		this.animTime      = animTime;
		startTime          = 0;
		rendering          = false;
		state              = State.BACK;
		lastState          = State.BACK;
	}

	/**
	 * Does nothing if already in the state. Otherwise it replaces any pending callback, and the
	 * replaced callback is never called.
	 */
	public void sendToBack(ISDEAnimationListener callback)
	{
		synchronized (this)
		{
			if(state != State.BACK)
			{
				lastState = state;
				state     = State.BACK;
				this.callback = callback;
				startAnimation();
			}
		}
	}

	public void sendToFront(ISDEAnimationListener callback)
	{
		synchronized (this)
		{
			if(state != State.FRONT)
			{
				lastState = state;
				state     = State.FRONT;
				this.callback = callback;
				startAnimation();
			}
		}
	}


	/**
	 * go to state 'front with menu'; falls back to 'front' if there is no menu rectangle
	 */
	public void sendToFrontWithMenu(ISDEAnimationListener callback)
	{
		synchronized (this)
		{
			// The nested sendToFront takes the same lock again, which Java allows.
			if(frontMenuRect == null)
			{
				sendToFront(callback);
				return;
			}

			if(state != State.FRONTMENU)
			{
				lastState = state;
				state     = State.FRONTMENU;
				this.callback = callback;
				startAnimation();
			}
		}
	}

	public void sendToFullScreen(ISDEAnimationListener callback)
	{
		synchronized (this)
		{
			if(state != State.FULLSCREEN)
			{
				lastState = state;
				state     = State.FULLSCREEN;
				this.callback = callback;
				startAnimation();
			}
		}
	}

	public void setForcedState(State newState)
	{
		synchronized (this)
		{
			lastState = newState;
			state     = newState;
			destRect  = getRectForState(newState);

			// startTime + animTime wraps below any time, so the next frame jumps to destRect.
			rendering = true;
			startTime = Long.MAX_VALUE;
		}
	}

	private void startAnimation()
	{
		// If an animation is already running, the new one starts from the current rectangle
		// instead of jumping back to the previous state's rectangle.
		if (rendering)
			tieUpAnimation();
		else
			startNewAnimation();
	}

	private void tieUpAnimation()
	{
		destRect  = getRectForState(state);
		// Copied because sd.renderRect keeps changing while the animation runs.
		startRect = new Rect(sd.renderRect);

		startTime = 0;
	}

	private void startNewAnimation()
	{
		startRect  = getRectForState(lastState);
		destRect   = getRectForState(state);

		startTime  = 0;
		rendering  = true;
	}

	/**
	 * Animates the drawer's render rectangle from startRect to destRect.
	 * Signals the callback with onAnimationFinished()
	 * */
	public void drawExtension()
	{
		synchronized (this)
		{
			if (rendering)
			{
				long actTime = MyTime.getTime();

				// A startTime of 0 means timing begins at the first drawn frame, not when the
				// animation was requested.
				if(startTime == 0)
					startTime = actTime;

				if (actTime >= startTime + animTime)
				{
					sd.renderRect.set(destRect);

					if(callback != null)
					{
						// Called once per finished animation and then cleared, so later frames
						// don't fire it again.
						callback.onAnimationFinished(sd, sd.index);
						callback = null;
					}

					rendering = false;
				}
				else
				{
					// Linear interpolation. With animTime 300 and 150 elapsed, ratio is 0.5, so a
					// top going from 0 to 100 becomes 50.
					double ratio = ((double)(actTime - startTime)) / ((double)animTime);

					sd.renderRect.top    = startRect.top    + (int)((destRect.top    - startRect.top)    * ratio);
					sd.renderRect.bottom = startRect.bottom + (int)((destRect.bottom - startRect.bottom) * ratio);
					sd.renderRect.left   = startRect.left   + (int)((destRect.left   - startRect.left)   * ratio);
					sd.renderRect.right  = startRect.right  + (int)((destRect.right  - startRect.right)  * ratio);

				}
			}
		}
	}

	/** Returns the rectangle corresponding to the state "state" */
	private Rect getRectForState(State state)
	{
		Rect rect;

		switch(state)
		{
			case BACK:         rect = this.backRect;         break;
			case FRONT:        rect = this.frontRect;        break;
			case FRONTMENU:    rect = this.frontMenuRect;    break;
			case FULLSCREEN:   rect = this.fullScreenRect;   break;
			default:           rect = this.backRect;                break;
		}

		return rect;
	}
}
