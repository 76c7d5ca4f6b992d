package com.elsanor.koukaamdroid.mjpegplayer.render;

import android.graphics.Rect;
import android.os.Bundle;

import com.elsanor.koukaamdroid.common.Coordinate;
import com.elsanor.koukaamdroid.commonplayer.touch.EventHolder;

import java.io.Serializable;

/**
 * Helper class implementing zoom and pan of a mjpeg "snapshot" drawing element : version that keeps ratio when zooming/panning.
 */
public class SDEControlKeepRatio extends SDEControl {

	private static final String SDECONTROL="sdecontrol";
	
	private boolean scaleFactorRestored=false;
	//help to handling zooming to full render size if too small...
	private double actScaleAdjust=1.0;
	private Coordinate<Integer> actMoveAdjust = new Coordinate<Integer>(0,0);

	//Help to find out if recalc image necessary
	private boolean changed = false;

	//Describe area with a center and a halfDim
	private Coordinate<Integer> center=null;
	private Coordinate<Integer> halfDim=null;
	private Rect lastRenderRect=new Rect(0,0,0,0);
	private boolean adjustZoom;
	private SDEControlInfo restoreInfo;

	//Factual data
	private double scaleFactor=1.0;
	private double actScaleFactor=1.0;
	private Coordinate<Integer> actMove = new Coordinate<Integer>(0,0);
	private Coordinate<Integer> lastStreamSize;

	public SDEControlKeepRatio(SnapshotDrawer sd,boolean adjustZoom)    {
		super(sd);
		this.adjustZoom=adjustZoom;
		// Without crop zoom, transformRenderSize uses the stored scaleFactor from the start.
		scaleFactorRestored=!adjustZoom;
		restoreInfo=null;
	}

	@Override
	public void saveState(Bundle outState) {
		synchronized (this) {
			SDEControlInfo info=new SDEControlInfo();
			info.scaleFactor=scaleFactor;
			info.center=center;
			info.lastStreamSize=sd.streamSize;
			info.adjustZoom=adjustZoom;
			// The key includes sd.index so several drawers can share one Bundle.
			outState.putSerializable(SDECONTROL+sd.index,info);
		}
	}

	@Override
	public void restoreState(Bundle inState) {
		synchronized (this) {
			Serializable s=inState.getSerializable(SDECONTROL+sd.index);
			if (s!=null) {
				restoreInfo=(SDEControlInfo)s;
				this.center=restoreInfo.center;
				lastStreamSize=restoreInfo.lastStreamSize;
				this.adjustZoom=restoreInfo.adjustZoom;
				//The stored scale is used only when zoom is not adjusted to crop
				if (!adjustZoom) {
					scaleFactor=restoreInfo.scaleFactor;
					scaleFactorRestored=true;
				}
			}	
		}
	}	
	
	
	@Override
	public void drawExtension()    {
		synchronized (this) {
			if (sd.sourceRect==null) createSourceRect();
			// This is a copy, because lastStreamSize is later mutated in place and must not alter
			// sd.streamSize.
			if (lastStreamSize==null && sd.streamSize!=null && sd.sourceRect!=null) {
				lastStreamSize=new Coordinate<Integer>(sd.streamSize.x,sd.streamSize.y);
			}

			//force a recalc after restore
			boolean forceRecalc=false;
			//just after getting bitmap from stream (or just a first restore) we must react
			if (restoreInfo!=null && sd.snapshotUpdater.isBitmapFromStream(sd.index)) {
				
				// Resets the source rect once per restore, after a stream bitmap arrives. Clearing
				// restoreInfo stops a repeat.
				sd.sourceRect=new Rect();
				forceRecalc=true;
				restoreInfo=null;
			}

			//Rescale source since stream ratio changed
			if (sd.sourceRect!=null && lastStreamSize!=null &&
					(sd.streamSize.x!=lastStreamSize.x || sd.streamSize.y!=lastStreamSize.y || forceRecalc)) {
				// The center is kept as a fraction of the old stream size and reapplied to the new
				// size. For example, x 400 of 800 gives 0.5, which becomes 640 of 1280.
				double perX=(double)center.x/(double)lastStreamSize.x;
				double perY=(double)center.y/(double)lastStreamSize.y;

				lastStreamSize.x=sd.streamSize.x;
				lastStreamSize.y=sd.streamSize.y;

				center.x=(int)(sd.streamSize.x*perX);
				center.y=(int)(sd.streamSize.y*perY);

				fixZoomToCrop();
				updateHalfDim();
				fixToStream();
				changed=true;
			}

			//As long as we got a source rect and pan params changed images needs recalc
			if (sd.sourceRect!=null) {
				if (changed || lastRenderRect.height()!=sd.renderRect.height() || lastRenderRect.width()!=sd.renderRect.width()) {
					//Recalculate adjustments when render rect size changed
					if ((lastRenderRect.height()!=sd.renderRect.height() || lastRenderRect.width()!=sd.renderRect.width()) && !forceRecalc) {
						fixZoomToCrop();
						updateHalfDim();
						fixToStream();
						lastRenderRect.set(sd.renderRect);
					}
					sd.sourceRect.left=(int)(center.x+actMove.x-(double)halfDim.x*scaleFactor*actScaleFactor);
					sd.sourceRect.right=(int)(center.x+actMove.x+(double)halfDim.x*scaleFactor*actScaleFactor);
					sd.sourceRect.top=(int)(center.y+actMove.y-(double)halfDim.y*scaleFactor*actScaleFactor);
					sd.sourceRect.bottom=(int)(center.y+actMove.y+(double)halfDim.y*scaleFactor*actScaleFactor);
					changed=false;
				}
			}
		}	
	}


	@Override
	public boolean touchEvent(EventHolder.EventBase e) {
		return processEvent(e);
	}

	//Tiny helper to calculate scale back
	private double getScale() {
		return 1.0/scaleFactor;
	}
	@Override
	public Coordinate<Integer> transformRenderSize(int renderWidth, int renderHeight,int streamWidth,int streamHeight) {
		Coordinate<Integer> newSize=new Coordinate<Integer>(renderWidth,renderHeight);

		if (adjustZoom || !scaleFactorRestored) { 
			double scale=getScaleFactor(renderWidth,renderHeight,streamWidth,streamHeight);
			newSize.x=(int)((double)newSize.x/scale);
			newSize.y=(int)((double)newSize.y/scale);
		}
		else {
			newSize.x=(int)((double)newSize.x*getScale());
			newSize.y=(int)((double)newSize.y*getScale());
		}

		return newSize;
	}

	@Override
	public boolean isFillBackground() {
		return true;
	}

	
	private boolean processEvent(EventHolder.EventBase e) {
		synchronized (this) {

			switch (e.getType()) {
			//Compoundevent is last event of any kind of gesture -double click,pinchzoom,pure pan gestures
			case COMPOUNDDONE:
				applyCompound();
				return true;
			case SCALE:
				if (!sd.bitmapWithInfoHolder.isBitmapFromStream) {
					return true;
				}
				// A zoom of 2 halves the source rect, relative to any earlier clamping.
				actScaleFactor=1.0/((EventHolder.ScaleEvent)e).zoom*actScaleAdjust;
				//Any zooming disables crop zoom
				adjustZoom=false;
				//Scaling continues with the move handling
			case MOVE:
				if (!sd.bitmapWithInfoHolder.isBitmapFromStream) return true;
				//Because we need to oppose image coordinate and measure coordinate directions we must revert the direction
				double ratiox=(double)sd.sourceRect.width()/sd.renderRect.width();
				double ratioy=(double)sd.sourceRect.height()/sd.renderRect.height();
				actMove.x=actMoveAdjust.x-(int)(((EventHolder.MoveEvent)e).x*ratiox);
				actMove.y=actMoveAdjust.y-(int)(((EventHolder.MoveEvent)e).y*ratioy);
				fixToStream();
				//Recalc bitmap
				changed=true;
				return true;
				//interaction, click and double click are consumed if they are inside our render rect
			case INTERACTION:
			case CLICK:
			case DOUBLECLICK:	
				// These are consumed only when inside the render rect.
				return sd.renderRect.contains(((EventHolder.CoordinateEvent)e).x,((EventHolder.CoordinateEvent)e).y);	
			}
			// Other event types are not consumed.
			return false;
		}
	}

	/*
    Transform our actual zooming and panning in our factual coordinates - scaleFactor (total zoom) and center point (panning)
	 */
	private void applyCompound() {
		// This folds the finished gesture into scaleFactor and center. The next gesture then
		// starts from zero offsets.
		if (sd.sourceRect!=null) {
			//Adjust scalefactor
			scaleFactor*=actScaleFactor;
			actScaleFactor=1.0;
			//Adjust center
			center.x+=actMove.x;
			center.y+=actMove.y;
			actMove.x=0;
			actMove.y=0;
			//Adjust zoompan so that for later moves are transformed to 0
			actScaleAdjust=1.0;
			actMoveAdjust.x=0;
			actMoveAdjust.y=0;
		}
	}

	// KeepRatio - get factor to scale rect to render rect if rects dont`t have same ratios
	private double getScaleFactor(int renderWidth,int renderHeight,int streamWidth,int streamHeight) {
		double retVal=(double)renderWidth/(double)renderHeight;
		double streamRatio=(double)streamWidth/(double)streamHeight;
		//Lower as limit for crop 0.6
		if (retVal<streamRatio) {
			retVal/=streamRatio;
		}
		else {
			retVal=streamRatio/retVal;				
		}
		if (retVal<0.6) retVal=0.6;
		return retVal;
	}

	/*
    Fix current state so any subsequent drawing will draw some data from stream...and only from stream
	 */
	private void fixToStream() {
		int x,y,xHalf,yHalf;

		//Check for zooming too deep
		//zoom to max stream size
		if ((scaleFactor *actScaleFactor)>1.0) {
			// Clamps the combined zoom to at most 1.0, the full stream. The correction goes into
			// actScaleAdjust so that later SCALE events in the same gesture stay clamped.
			actScaleAdjust*=1.0/scaleFactor/actScaleFactor;
			actScaleFactor=1.0/scaleFactor;
		}
		// The deepest zoom shows a tenth of the render width in stream pixels. For example, render
		// 800 and stream 1600 give a limit of 0.05.
		double factor=0.1*((double)sd.renderRect.width()/(double)sd.streamSize.x);
		if ((scaleFactor *actScaleFactor)<factor) {
			actScaleAdjust*=factor/scaleFactor/actScaleFactor;
			actScaleFactor=factor/scaleFactor;
		}

		//Calculate the actual render rect
		x=center.x+actMove.x;
		y=center.y+actMove.y;
		xHalf=(int)((double)halfDim.x*scaleFactor*actScaleFactor);
		yHalf=(int)((double)halfDim.y*scaleFactor*actScaleFactor);

		// If the visible width exceeds the stream, both edges cannot fit, so the view is centered
		// instead of clamped.
		if ((xHalf*2)>sd.streamSize.x) {
			actMove.x=0;
			actMoveAdjust.x=0;
			center.x=sd.streamSize.x/2;
		}
		else {
			int intPart;
			// Shifts the view back inside the stream. actMoveAdjust takes the same shift because
			// MOVE sets actMove from the raw gesture offset.
			if ((intPart=x-xHalf)<0) {
				actMove.x+=-intPart;
				actMoveAdjust.x+=-intPart;
			}
			if ((intPart=x+xHalf)>sd.streamSize.x) {
				actMove.x+=sd.streamSize.x-intPart;
				actMoveAdjust.x+=sd.streamSize.x-intPart;
			}
		}

		if ((yHalf*2)>sd.streamSize.y) {
			actMove.y=0;
			actMoveAdjust.y=0;
			center.y=sd.streamSize.y/2;
		}
		else {
			int intPart;
			if ((intPart=y-yHalf)<0) {
				actMove.y+=-intPart;
				actMoveAdjust.y+=-intPart;
			}
			if ((intPart=y+yHalf)>sd.streamSize.y) {
				actMove.y+=sd.streamSize.y-intPart;
				actMoveAdjust.y+=sd.streamSize.y-intPart;
			}
		}
	}

	//Secure bitmap to minimum fill render rect area...
	private void fixZoomToCrop() {
		if (adjustZoom) {
			scaleFactor=getScaleFactor(sd.renderRect.width(),sd.renderRect.height(),sd.streamSize.x,sd.streamSize.y);
			//From now on the scale factor is set
			scaleFactorRestored=true;
		}
	}

	//Create initial state; a restored center is kept
	private void createSourceRect()    {
		if (center==null) center=new Coordinate<Integer>(sd.streamSize.x/2,sd.streamSize.y/2);
		updateHalfDim();
		lastRenderRect.set(sd.renderRect);
		sd.sourceRect=new Rect();
	}

	//Calc size of rect in stream coordinate with ratio of render rect
	private void updateHalfDim() {
		halfDim=new Coordinate<Integer>(sd.streamSize.x/2,sd.streamSize.y/2);
		float rectRatio=(float)sd.renderRect.width()/(float)sd.renderRect.height();
		if (((float)halfDim.x/(float)halfDim.y)<rectRatio) {
			// Dividing by 1/rectRatio is the same as multiplying, which widens halfDim to the
			// render aspect ratio.
			halfDim.x=(int)((float)halfDim.y/(1.0f/rectRatio));
		}
		else if (((float)halfDim.x/(float)halfDim.y)>rectRatio) {
			// For example, halves of 800x450 with a square render give 800x800. fixToStream then
			// centers the axis that overflows.
			halfDim.y=(int)((float)halfDim.x/rectRatio);
		}
	}
	

}
