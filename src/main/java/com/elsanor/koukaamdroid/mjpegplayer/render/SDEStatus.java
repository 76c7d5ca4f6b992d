/*
 * Shows a status in the bottom-left corner of the render area: an icon for each non-OK state,
 * optionally followed by its localized description cut to the remaining width. setStatus and
 * setDescription choose what is drawn, and saveState and restoreState carry both through a Bundle
 * under a key with sd.index. The descriptions come from EStatus.initialize, which must run with
 * app resources before any description is shown.
 */
package com.elsanor.koukaamdroid.mjpegplayer.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;

import com.elsanor.koukaamdroid.R;
import com.elsanor.koukaamdroid.assets.StatusBitmapAssets;
import com.elsanor.koukaamdroid.common.ISaveState;

public class SDEStatus extends SDEBase implements ISaveState {
    public enum EStatus {
        OK,
        ERROR,
        UNAUTHORIZED,
        CONNECTION,
        OOM,
        NO_SUPPORTED_STREAM;
        
        /**
         * Null until initialize is called; shared by all drawers, since each enum constant exists
         * once.
         */
        private String localizedDescription;
        public static void initialize(Resources resources) {
            OK.localizedDescription = resources.getString(R.string.live_status_ok);
            ERROR.localizedDescription = resources.getString(R.string.live_status_error);
            UNAUTHORIZED.localizedDescription = resources.getString(R.string.live_status_unauthorized);
            CONNECTION.localizedDescription = resources.getString(R.string.live_status_no_connection);
            OOM.localizedDescription = resources.getString(R.string.live_status_out_of_memory);
            NO_SUPPORTED_STREAM.localizedDescription = resources.getString(R.string.live_status_no_supported_stream);
        }
        
        public String getDescription() {
            return localizedDescription;
        }
    }

    private static final String SDESTATUS = "sdestatus";
    private static final int BORDER = 5;
    private static final int TEXTSIZE = 14;

    private Paint paintFill;
    private Paint paintStroke;
    private final int border;
    private EStatus status = EStatus.OK;
    private boolean showDescription;

    public SDEStatus(SnapshotDrawer sd, float density) {
        super(sd);

        border = Math.round(BORDER * density);
        paintFill = new Paint();
        paintStroke = new Paint();
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.argb(255, 240, 148, 72));
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.argb(255, 26, 23, 27));
        Paint actPaint = paintFill;
        for (int i = 0; i < 2; i++) {
            actPaint.setAntiAlias(true);
	        actPaint.setTextSize(TEXTSIZE * density);
	        actPaint.setStrokeWidth(3.5f * density);
	        actPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
	        actPaint = paintStroke;
        }
    }

    @Override
    public void saveState(Bundle outState) {
        synchronized (this) {
		    // Only a non-OK status is saved; when a restore finds no entry, the fields keep their
		    // current values, by default OK and no description.
		    if (status != EStatus.OK) {
		        SDEStatusInfo sdeStatInfo = new SDEStatusInfo();
		        sdeStatInfo.status = status;
		        sdeStatInfo.showDescription = showDescription;
		        outState.putSerializable(SDESTATUS + sd.index, sdeStatInfo);
		    }
	    }
    }

    @Override
    public void restoreState(Bundle inState) {
        synchronized (this) {
		    Object instance = inState.getSerializable(SDESTATUS + sd.index);
		    if (instance != null) {
		        SDEStatusInfo sinfo = (SDEStatusInfo)instance;
		        status = sinfo.status;
		        showDescription = sinfo.showDescription;
		    }
	    }
    }

    public void drawExtension(Canvas canvas) {
        if (status != EStatus.OK) {
            Bitmap bmp = null;
            // OK has no icon, so bmp stays null and nothing is drawn.
            switch (status) {
                case ERROR:
                    bmp = StatusBitmapAssets.IC_ERROR.getBmp();
                    break;
                case UNAUTHORIZED:
                    bmp = StatusBitmapAssets.IC_UNAUTHORIZED.getBmp();
                    break;
                case CONNECTION:
                    bmp = StatusBitmapAssets.IC_CONNECTION.getBmp();
                    break;
                case OOM:
                    bmp = StatusBitmapAssets.IC_OOM.getBmp();
                    break;
                case NO_SUPPORTED_STREAM:
                    bmp = StatusBitmapAssets.IC_NO_SUPPORTED_STREAM.getBmp();
                    break;
                default:
                    break;
            }
            if (bmp != null) {
                // The icon's bottom sits one border above the render bottom and one border in from
                // the left.
                canvas.drawBitmap(bmp, sd.renderRect.left + border, sd.renderRect.bottom - border - bmp.getHeight(), null);
                if (showDescription) {
                    String desc = status.getDescription();
                    // The usable width is the render width minus the icon and three borders: left
                    // margin, gap after the icon, and right margin. breakText returns how many
                    // leading characters fit.
                    int count = paintStroke.breakText(desc, true, sd.renderRect.width() - 3 * border - bmp.getWidth(), null);
                    // Text starts one border right of the icon; its baseline is the icon's
                    // vertical middle plus half the text size, which roughly centers it on the
                    // icon. Line index 0 adds no line offset.
                    drawText(canvas, desc, 0, count, sd.renderRect.left + 2 * border + bmp.getWidth(), sd.renderRect.bottom - border - bmp.getHeight() / 2 + paintStroke.getTextSize() / 2, 0);
                }
            }
        }
    }

    /**
     * The outline is drawn first and the fill on top, giving an outlined label.
     */
    private void drawText(Canvas canvas, String text, int start, int end, float x, float y, int linei) {
        canvas.drawText(text, start, end, x, y +
            linei * paintStroke.getFontSpacing(), paintStroke);
        canvas.drawText(text, start, end, x, y +
            linei * paintStroke.getFontSpacing(), paintFill);
    }

    public void setStatus(EStatus status) {
        this.status = status;
    }

    public void setDescription(boolean showDescription) {
        this.showDescription = showDescription;
    }
}
