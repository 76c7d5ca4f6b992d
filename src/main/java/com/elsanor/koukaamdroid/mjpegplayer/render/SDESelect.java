/*
 * Draws a pulsing frame along the render rectangle while visible; its opacity follows a cosine
 * cycle that restarts each time the frame is shown.
 */
package com.elsanor.koukaamdroid.mjpegplayer.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.elsanor.koukaamdroid.common.MyTime;

public class SDESelect extends SDEBase {
    private Paint paintStroke;
    private boolean visible;
    private long lastTime;
    private final int TIME_INTERVAL = 1500;
    /**
     * Converts elapsed time into a phase, one full cycle per TIME_INTERVAL.
     */
    private final double ratio = Math.PI * 2.0 / TIME_INTERVAL;

    public SDESelect(SnapshotDrawer sd, float density) {
        super(sd);
        paintStroke = new Paint();
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.rgb(231, 117, 49));
        paintStroke.setAntiAlias(true);
        paintStroke.setStrokeWidth(3 * density);
        visible = false;
    }

    public void drawExtension(Canvas canvas) {
        if (visible) {
            // Alpha runs from 0 up to 254 and back. It is 0 at the start and 254 at half the
            // interval, where the cosine of pi is -1, so a fresh selection fades in.
            int alpha = (int)((1 - Math.cos(((MyTime.getTime() - lastTime) % TIME_INTERVAL) * ratio)) * 127);
            paintStroke.setAlpha(alpha);
            canvas.drawRect(sd.renderRect, paintStroke);
        }
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
        if (visible)
            lastTime = MyTime.getTime();
    }
}
