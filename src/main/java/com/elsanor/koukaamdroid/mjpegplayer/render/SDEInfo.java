/*
 * Draws a text overlay in the top-left of the render area. It shows the camera description, with
 * the parent NVR name in parentheses when given, wrapped onto at most two lines, and below it the
 * stream resolution while frames come from the stream. Line breaks and the truncated resolution
 * are recomputed only when the render or stream size differs from the cached last values. Each
 * line is painted twice, outline first and fill second.
 */
package com.elsanor.koukaamdroid.mjpegplayer.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class SDEInfo extends SDEBase {
    private static final int VERTICAL_BORDER = 5;
    private static final int TEXTSIZE = 14;

    private Paint paintFill;
    private Paint paintStroke;
    private int verticalBorder;
    private boolean visible;
    private boolean twoLines;
    private int cfgFirstLineChars;
    private int cfgSecondLineChars;
    private int cfgSecondLineSkipChars;
    private String cfgStreamInfo;
    private int cfgMaxLines;
    /**
     * The text to show, built once in the constructor.
     */
    private final String sDescription;
    private int lastRectWidth = 0, lastRectHeight = 0,
        lastStreamWidth = 0, lastStreamHeight = 0;

    public SDEInfo(SnapshotDrawer sd, float density, String description, String parentNVRName) {
        super(sd);

        cfgStreamInfo = null;
        cfgFirstLineChars = cfgSecondLineChars =
        cfgSecondLineSkipChars = cfgMaxLines = 0;
        twoLines = false;
        this.sDescription = parentNVRName == null ?
            description : (description + " (" + parentNVRName + ")");
        verticalBorder = Math.round(VERTICAL_BORDER * density);
        paintFill = new Paint();
        paintStroke = new Paint();
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.argb(255, 250, 201, 159));
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.argb(255, 26, 23, 27));
        Paint actPaint = paintFill;
        // Gives the fill paint and then the stroke paint the same antialiasing, text size, stroke
        // width and bold sans-serif font; the stroke width only shows on the stroke paint.
        for (int i = 0; i < 2; i++) {
            actPaint.setAntiAlias(true);
        actPaint.setTextSize(TEXTSIZE * density);
        actPaint.setStrokeWidth(3.5f * density);
        actPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        actPaint = paintStroke;
        }
        visible = false;
    }

    public void drawExtension(Canvas canvas) {
        if (visible) {
            // This must run before lastRectWidth is updated below, or a width change would not
            // refresh the resolution text. The resolution is cut to the characters that fit
            // between the two side borders.
            if (sd.renderRect.width() != lastRectWidth || sd.streamSize.x != lastStreamWidth || sd.streamSize.y != lastStreamHeight) {
                cfgStreamInfo = Integer.toString(sd.streamSize.x) + " x " + Integer.toString(sd.streamSize.y);
                int charskip = paintStroke.breakText(cfgStreamInfo, 0, cfgStreamInfo.length(), true, sd.renderRect.width() - verticalBorder * 2, null);
                if (charskip < cfgStreamInfo.length()) {
                    cfgStreamInfo = cfgStreamInfo.substring(0, charskip);
                }
                lastStreamWidth = sd.streamSize.x;
                lastStreamHeight = sd.streamSize.y;
            }
            if (sd.renderRect.width() != lastRectWidth || sd.renderRect.height() != lastRectHeight) {
                // Number of whole text lines that fit in the render height; lines beyond it are
                // not drawn.
                cfgMaxLines = (int)(sd.renderRect.height() / paintStroke.getFontSpacing());
                int countFirst = paintStroke.breakText(sDescription, true, sd.renderRect.width() - verticalBorder * 2, null);
                if (countFirst == sDescription.length()) {
                    cfgFirstLineChars = sDescription.length();
                    twoLines = false;
                } else {
                    // Word wrap breaks at the last space inside the fitting prefix, but only if
                    // the whole rest then fits on line two; otherwise it breaks mid-word and cuts
                    // line two to what fits. For "Front door camera" with room for 12 characters,
                    // countFirst is 12 and lastSpace is 10, and "camera" fits, so the lines are
                    // "Front door" and "camera". Without a space bestSpaceCount stays -1, and the
                    // guard keeps that path out.
                    int lastSpace = sDescription.lastIndexOf(' ', countFirst);
                    int bestSpaceCount = -1;
                    if (lastSpace != -1)
                        bestSpaceCount = paintStroke.breakText(sDescription, lastSpace + 1, sDescription.length(), true, sd.renderRect.width() - verticalBorder * 2, null);
                    if (lastSpace != -1 && (lastSpace + bestSpaceCount + 1) == sDescription.length()) {
                        cfgFirstLineChars = lastSpace;
                        cfgSecondLineChars = sDescription.length() - lastSpace;
                    } else {
                        int countSec = paintStroke.breakText(sDescription, countFirst, sDescription.length(), true, sd.renderRect.width() - verticalBorder * 2, null);
                        cfgFirstLineChars = countFirst;
                        cfgSecondLineChars = countSec;
                    }
                    // Leading spaces of the second line are skipped. Its end index is first +
                    // second, since second counts from the end of the first line.
                    cfgSecondLineSkipChars = 0;
                    while (cfgFirstLineChars + cfgSecondLineSkipChars < sDescription.length() && sDescription.charAt(cfgFirstLineChars + cfgSecondLineSkipChars) == ' ')
                        cfgSecondLineSkipChars++;
                    twoLines = true;
                }
                lastRectWidth = sd.renderRect.width();
                lastRectHeight = sd.renderRect.height();
            }
            if (cfgMaxLines >= 1) {
                drawText(canvas, sDescription, 0, cfgFirstLineChars,
                    sd.renderRect.left + verticalBorder, sd.renderRect.top, 1);
            }
            if (cfgMaxLines >= 2 && twoLines) {
                drawText(canvas, sDescription, cfgFirstLineChars + cfgSecondLineSkipChars, cfgFirstLineChars +
                    cfgSecondLineChars,
                    sd.renderRect.left + verticalBorder, sd.renderRect.top, 2);
            }
            // The resolution takes the line after the description, which is the third line when
            // the description wrapped.
            int streamInfoLine = twoLines ? 3 : 2;
            if (cfgMaxLines >= streamInfoLine && cfgStreamInfo != null && sd.snapshotUpdater.isBitmapFromStream(sd.index)) {
                drawText(canvas, cfgStreamInfo, 0, cfgStreamInfo.length(),
                    sd.renderRect.left + verticalBorder, sd.renderRect.top, streamInfoLine);
            }
        }
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    private void drawText(Canvas canvas, String text, int start, int end, int left,
        int top, int line) {
        canvas.drawText(text, start, end, left, top +
            line * paintStroke.getFontSpacing(), paintStroke);
        canvas.drawText(text, start, end, left, top +
            line * paintStroke.getFontSpacing(), paintFill);
    }
}
