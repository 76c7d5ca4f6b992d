/*
 * Keeps a pinch-and-pan zoom window over the video stream by writing sd.sourceRect, the part of
 * each frame that is drawn into sd.renderRect. Gesture events from touchEvent change only the
 * pending values actScaleFactor and actMove, and fixToStream keeps those inside the stream.
 * COMPOUNDDONE folds them into the committed scaleFactor and center. drawExtension runs per frame
 * and rebuilds sourceRect when something is flagged changed or the stream or render size differs
 * from the cached sizes. Event handling and the state, draw and restore methods lock on this
 * object, so they do not interleave, and the zoom survives through a Bundle keyed by sd.index.
 */
package com.elsanor.koukaamdroid.mjpegplayer.render;

import android.graphics.Rect;
import android.os.Bundle;

import com.elsanor.koukaamdroid.common.Coordinate;
import com.elsanor.koukaamdroid.commonplayer.touch.EventHolder;

public class SDEControlSmartZoom extends SDEControl {
    private static final String SDECONTROL = "sdecontrol";
    /**
     * Correction factor collected by fixToStream during a gesture and multiplied into each later
     * scale event, so the zoom stays clamped while the fingers keep moving; it is reset to 1 on
     * commit.
     */
    private double actScaleAdjust = 1;
    /**
     * Pan correction in stream pixels from fixToStream, added to each later move of the same
     * gesture.
     */
    private Coordinate<Integer> actMoveAdjust = new Coordinate<Integer>(0, 0);
    private boolean changed = false;
    /**
     * center is the committed middle of the view in stream pixels; halfDim is half the view size
     * at scale 1, widened to the render aspect ratio; lastStreamSize is the stream size center was
     * measured in.
     */
    private Coordinate<Integer> center = null, halfDim = null, lastStreamSize;
    private Rect lastRenderRect = new Rect(0, 0, 0, 0);
    /**
     * Committed zoom: below 1 shows a smaller part of the stream (zoomed in), and 1 shows the
     * whole fitted stream.
     */
    private double scaleFactor = 1;
    private double actScaleFactor = 1;
    private Coordinate<Integer> actMove = new Coordinate<Integer>(0, 0);

    private SDEControlInfo restoreInfo = null;

    public SDEControlSmartZoom(SnapshotDrawer sd) {
        super(sd);
    }

    @Override
    public void saveState(Bundle outState) {
        synchronized (this) {
		    // Only a zoomed view is saved; with scaleFactor 1 nothing is written. The key includes
		    // sd.index so several drawers can share one Bundle.
		    if (sd.sourceRect != null && scaleFactor != 1) {
		        SDEControlInfo sdeCntrlInfo = new SDEControlInfo();
		        sdeCntrlInfo.scaleFactor = scaleFactor;
		        sdeCntrlInfo.center = center;
		        sdeCntrlInfo.lastStreamSize = sd.streamSize;
		        outState.putSerializable(SDECONTROL + sd.index, sdeCntrlInfo);
		    }
        }
    }

    @Override
    public void restoreState(Bundle inState) {
        synchronized (this) {
		    Object instance = inState.getSerializable(SDECONTROL + sd.index);
		    if (instance != null) {
		        // restoreInfo stays set until the first stream frame arrives, when drawExtension
		        // rebuilds sourceRect.
		        restoreInfo = (SDEControlInfo)instance;
		        scaleFactor = restoreInfo.scaleFactor;
		        center = restoreInfo.center;
		        lastStreamSize = restoreInfo.lastStreamSize;
		    }
	    }
    }

    @Override
    public void drawExtension() {
        synchronized (this) {
	        // A new Coordinate rather than sd.streamSize itself, because the rescale step below
	        // updates lastStreamSize in place and compares it with the new stream size.
	        if (lastStreamSize == null && sd.streamSize != null && sd.sourceRect != null)
	            lastStreamSize = new Coordinate<Integer>(sd.streamSize.x, sd.streamSize.y);
	        boolean forceRecount = false;
	        // After a restore, sourceRect is recreated once a stream frame is shown, and the
	        // rescale of center is forced even if the stream size is unchanged.
	        if (restoreInfo != null && sd.snapshotUpdater.isBitmapFromStream(sd.index)) {
	            sd.sourceRect = new Rect();
	            forceRecount = true;
	            restoreInfo = null;
	        }
	        if (sd.sourceRect != null && lastStreamSize != null && (sd.streamSize.x != lastStreamSize.x || sd.streamSize.y != lastStreamSize.y || forceRecount)) {
	            // Center keeps its relative position: (320, 240) in a 640x480 stream becomes (640,
	            // 480) when the stream turns 1280x960.
	            double centerRatioX = (double)center.x / lastStreamSize.x;
	            double centerRatioY = (double)center.y / lastStreamSize.y;
	            lastStreamSize.x = sd.streamSize.x;
	            lastStreamSize.y = sd.streamSize.y;
	            center.x = (int)(centerRatioX * sd.streamSize.x);
	            center.y = (int)(centerRatioY * sd.streamSize.y);
	            updateHalfDim();
	            changed = true;
	        }
	        if (sd.sourceRect != null && (changed || lastRenderRect.height() != sd.renderRect.height() || lastRenderRect.width() != sd.renderRect.width())) {
	            // A forced recount has just recomputed halfDim, so it is not done again here.
	            if ((lastRenderRect.height() != sd.renderRect.height() || lastRenderRect.width() != sd.renderRect.width()) && !forceRecount) {
	                updateHalfDim();
	                lastRenderRect.set(sd.renderRect);
	            }
	            // The rectangle is center plus pending move, plus or minus halfDim times both
	            // scales. For a 640x480 stream in an 800x480 render, halfDim is (400, 240); with
	            // scaleFactor 0.5 and center (320, 240) this gives left 120, right 520, top 120,
	            // bottom 360.
	            sd.sourceRect.left = (int)(center.x + actMove.x - halfDim.x * scaleFactor * actScaleFactor);
	            sd.sourceRect.right = (int)(center.x + actMove.x + halfDim.x * scaleFactor * actScaleFactor);
	            sd.sourceRect.top = (int)(center.y + actMove.y - halfDim.y * scaleFactor * actScaleFactor);
	            sd.sourceRect.bottom = (int)(center.y + actMove.y + halfDim.y * scaleFactor * actScaleFactor);
	            // Edges are clipped to the stream: at scale 1 in the example above, left -80
	            // becomes 0 and right 720 becomes 640.
	            if (sd.sourceRect.left < 0)
	                sd.sourceRect.left = 0;
	            if (sd.sourceRect.right > sd.streamSize.x)
	                sd.sourceRect.right = sd.streamSize.x;
	            if (sd.sourceRect.top < 0)
	                sd.sourceRect.top = 0;
	            if (sd.sourceRect.bottom > sd.streamSize.y)
	                sd.sourceRect.bottom = sd.streamSize.y;
	            changed = false;
	        }
	    }
    }

    @Override
    public boolean touchEvent(EventHolder.EventBase touchEvent) {
        return processEvent(touchEvent);
    }

    private double getScale() {
        return 1d/scaleFactor;
    }

    @Override
    public Coordinate<Integer> transformRenderSize(int width, int height, int streamWidth, int streamHeight) {
        Coordinate<Integer> scaledWandH = new Coordinate<Integer>(width, height);
        scaledWandH.x = (int)(scaledWandH.x * getScale());
        scaledWandH.y = (int)(scaledWandH.y * getScale());

        return scaledWandH;
    }

    @Override
    public boolean isFillBackground() {
        return false;
    }

    private boolean processEvent(EventHolder.EventBase touchEvent) {
        synchronized (this) {
		    switch (touchEvent.getType()) {
		        // Tap events return true only when their point lies inside renderRect.
		        case CLICK:
		        case INTERACTION:
		        case DOUBLECLICK:
		        {
		            EventHolder.CoordinateEvent event = (EventHolder.CoordinateEvent)touchEvent;
		            return sd.renderRect.contains(event.x, event.y);
		        }
		        // End of a gesture: the pending zoom and pan become permanent.
		        case COMPOUNDDONE:
		            applyCompound();
		            return true;
		        case SCALE:
		            // Scale and move events are consumed but ignored while the shown bitmap does
		            // not come from the stream.
		            if (!sd.bitmapWithInfoHolder.isBitmapFromStream) {
		                return true;
		            }
		            // zoom is relative to the gesture start: zoom 2 gives actScaleFactor 0.5,
		            // which halves the source rectangle, times the clamp correction so far.
		            actScaleFactor = (1d / ((EventHolder.ScaleEvent)touchEvent).zoom) * actScaleAdjust;
		            // falls through: a scale event also carries a move
		        case MOVE:
		            if (!sd.bitmapWithInfoHolder.isBitmapFromStream) {
		                return true;
		            }
		            // The first gesture on an unzoomed view creates the source rectangle, centered
		            // on the stream.
		            if (sd.sourceRect == null)
		                createSourceRect();
		            // Converts finger travel from screen pixels to stream pixels with the current
		            // source-to-render ratio, and negates it so the picture follows the finger.
		            // Scale events reaching this point by fall-through are cast to MoveEvent too.
		            double coeffx = (double)sd.sourceRect.width() / sd.renderRect.width();
		            double coeffy = (double)sd.sourceRect.height() / sd.renderRect.height();
		            actMove.x = -(int)(((EventHolder.MoveEvent)touchEvent).x * coeffx) + actMoveAdjust.x;
		            actMove.y = -(int)(((EventHolder.MoveEvent)touchEvent).y * coeffy) + actMoveAdjust.y;
		            fixToStream();
		            changed = true;
		            return true;
		        default:
		            break;
		    }

		    return false;
		}
    }

    /**
     * With no sourceRect no gesture has been applied, and center may still be null.
     */
    private void applyCompound() {
        if (sd.sourceRect != null) {
	        scaleFactor *= actScaleFactor;
	        actScaleFactor = 1;
	        center.x += actMove.x;
	        center.y += actMove.y;
	        actMove.x = 0;
	        actMove.y = 0;
	        actScaleAdjust = 1;
	        actMoveAdjust.x = 0;
	        actMoveAdjust.y = 0;
	    }
    }

    private void fixToStream() {
        // Upper bound: the combined scale may not exceed 1, the whole fitted stream. If a pinch
        // asks for 1.25 at scaleFactor 1, actScaleAdjust is multiplied by 0.8, so later events of
        // the gesture start from the clamp.
        if (scaleFactor * actScaleFactor > 1) { //maximalne zoomout
            actScaleAdjust *= 1 / scaleFactor / actScaleFactor;
            actScaleFactor = 1 / scaleFactor;
        }
        // The lower bound is a tenth of the render-to-stream width ratio: render 800 and stream
        // 640 give a minimum combined scale of 0.125.
        double ration = (double)sd.renderRect.width() / sd.streamSize.x;
        double coef = 0.1 * ration; //minalne 10%
        if (scaleFactor * actScaleFactor < coef) {
            actScaleAdjust *= coef / scaleFactor / actScaleFactor;
            actScaleFactor = coef / scaleFactor;
        }

        int treshold;
        // Pan clamp: each edge of the pending view that leaves the stream is pushed back by its
        // overshoot, and the same shift goes into actMoveAdjust for the rest of the gesture.
        // Center x 100 with half width 200 gives -100, so actMove.x grows by 100.
        int centerx = center.x + actMove.x;
        int centery = center.y + actMove.y;
        int halfdimx = (int)(halfDim.x * scaleFactor * actScaleFactor);
        int halfdimy = (int)(halfDim.y * scaleFactor * actScaleFactor);

        treshold = centerx - halfdimx;
        if (treshold < 0) {
            actMove.x += -treshold;
            actMoveAdjust.x += -treshold;
        }
        treshold = centerx + halfdimx;
        if (treshold > sd.streamSize.x) {
            actMove.x += sd.streamSize.x - treshold;
            actMoveAdjust.x += sd.streamSize.x - treshold;
        }
        treshold = centery - halfdimy;
        if (treshold < 0) {
            actMove.y += -treshold;
            actMoveAdjust.y += -treshold;
        }
        treshold = centery + halfdimy;
        if (treshold > sd.streamSize.y) {
            actMove.y += sd.streamSize.y - treshold;
            actMoveAdjust.y += sd.streamSize.y - treshold;
        }
    }

    /**
     * Starts at scale 1 centered on the stream; the empty Rect is filled by the next
     * drawExtension.
     */
    private void createSourceRect() {
        this.center = new Coordinate<Integer>(sd.streamSize.x / 2, sd.streamSize.y / 2);
        updateHalfDim();
        lastRenderRect.set(sd.renderRect);
        sd.sourceRect = new Rect();
    }

    private void updateHalfDim() {
        // Widens one half-dimension to the render aspect ratio: a 640x480 stream in an 800x480
        // render gives (400, 240), so at scale 1 the view reaches past the stream sides and
        // drawExtension clips it.
        this.halfDim = new Coordinate<Integer>(sd.streamSize.x / 2, sd.streamSize.y / 2);
        float renderRatio = (float)sd.renderRect.width() / sd.renderRect.height();
        if ((float)halfDim.x / halfDim.y < renderRatio) {
            halfDim.x = (int)(halfDim.y * renderRatio);
        } else if ((float)halfDim.x / halfDim.y > renderRatio) {
            halfDim.y = (int)(halfDim.x * (1/renderRatio));
        }
    }
}
