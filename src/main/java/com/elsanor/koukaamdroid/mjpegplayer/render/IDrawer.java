/*
 * Abstract drawing contract; the foreground renderer calls draw on each listed entry every render.
 */
package com.elsanor.koukaamdroid.mjpegplayer.render;

import android.graphics.Canvas;

public abstract class IDrawer
{
	public abstract void draw(final Canvas canvas);
}
