/*
 * Draws one snapshot slot onto a canvas. Each draw fetches the current bitmap for its index from
 * the updater into a reused holder. A bitmap from the stream is scaled from sourceRect into
 * renderRect; any other bitmap is centered, shrunk to fit, over black. The extensions are replaced
 * together by setExtensionsAtomic and read under the object's lock. Animation and control run
 * their drawExtension inside that lock, and status, select and info are painted over the bitmap
 * afterwards, in that order.
 */
package com.elsanor.koukaamdroid.mjpegplayer.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.elsanor.koukaamdroid.common.Coordinate;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.BitmapWithInfoHolder;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.SnapshotUpdater;

public class SnapshotDrawer extends IDrawer {
	
	final SnapshotUpdater snapshotUpdater;
	final int index;
	Rect renderRect;
	private Paint paintBackInit = new Paint();
	private Paint paintBackStream = new Paint();
	/**
	 * Passed as the source to drawBitmap, where null means the whole bitmap is drawn.
	 */
	Rect sourceRect;
	
	SDEAnimation animationExtension;
	SDEControl controlExtension;
	SDEInfo infoExtension;
	SDESelect selectExtension;
	SDEStatus statusExtension;
	
	BitmapWithInfoHolder bitmapWithInfoHolder;

	/**
	 * Reused on every draw of a non-stream bitmap, so no Rect is allocated per frame.
	 */
	private Rect initBitmapRenderRect = new Rect();
	
	Coordinate<Integer> streamSize;
	private int halfDim;

	public SnapshotDrawer(SnapshotUpdater snapshotUpdater, int index, Rect renderRect) {
		super();
		this.snapshotUpdater = snapshotUpdater;
		// Copied so later changes to the caller's Rect do not move this drawer.
		this.renderRect = new Rect(renderRect);
		this.index = index;
		animationExtension = null;
		controlExtension = null;
		sourceRect = null;
		streamSize = null;
		paintBackInit.setColor(Color.BLACK);
		paintBackStream.setColor(Color.BLACK);
		bitmapWithInfoHolder = new BitmapWithInfoHolder();
	}
	
	public void setExtensionsAtomic(SDEAnimation animationExtension,
			SDEControl controlExtension, SDEInfo infoExtension,
			SDESelect selectExtension, SDEStatus statusExtension) {
		synchronized (this) {
			this.animationExtension = animationExtension;
			this.controlExtension = controlExtension;
			this.infoExtension = infoExtension;
			this.selectExtension = selectExtension;
			this.statusExtension = statusExtension;			
		}		
	}

	@Override
	public void draw(Canvas canvas) {
				
		// Fills the holder in place with the bitmap and its isBitmapFromStream flag for this slot.
		snapshotUpdater.getBitmapWithStynchronizedInfo(index, bitmapWithInfoHolder);
	
		Bitmap bitmap = bitmapWithInfoHolder.bitmap;
		
		// streamSize follows the latest bitmap's size and is created once, then updated in place.
		if(streamSize == null || streamSize.x != bitmap.getWidth() || streamSize.y != bitmap.getHeight()) {
			if(streamSize == null)
				streamSize = new Coordinate<Integer>(bitmap.getWidth(), bitmap.getHeight());
			else {
				streamSize.x = bitmap.getWidth();
				streamSize.y = bitmap.getHeight();
			}
		}
		
		
		// The extensions are read once under the lock, so setExtensionsAtomic cannot null them
		// between a check and its use below.
		SDEControl controlExtension;
		SDEInfo infoExtension;
		SDESelect selectExtension;
		SDEStatus statusExtension;
		synchronized (this) {
			if(animationExtension != null)
				animationExtension.drawExtension();
			controlExtension = this.controlExtension;
			if(controlExtension != null)
				controlExtension.drawExtension();
			infoExtension = this.infoExtension;
			selectExtension = this.selectExtension;
			statusExtension = this.statusExtension;
		}
		
		// Stream frames fill renderRect directly; the background is painted first only when the
		// control extension asks for it.
		if(bitmapWithInfoHolder.isBitmapFromStream) {
			if(controlExtension != null) {
				if(controlExtension.isFillBackground())
					canvas.drawRect(renderRect, paintBackStream);
			}
			
			canvas.drawBitmap(bitmap, sourceRect, renderRect, null);

		} else {
			
			Rect rnr = initBitmapRenderRect;
			
			// Starts centered at the bitmap's natural size; the integer halves drop one pixel for
			// odd sizes, so 641 wide becomes 640.
			rnr.set	(
					renderRect.centerX() - streamSize.x/2, 
					renderRect.centerY() - streamSize.y/2, 
					renderRect.centerX() + streamSize.x/2, 
					renderRect.centerY() + streamSize.y/2
					);
			
			// shrink to fit the render rect, keeping the aspect ratio
			if(rnr.width() > renderRect.width()) {
				float r = ((float) streamSize.y)/streamSize.x;

				rnr.left = renderRect.left;
				rnr.right = renderRect.right;
				
				halfDim = (int) ((rnr.width() * r)/2);
				
				rnr.top = renderRect.centerY() - halfDim;
				rnr.bottom = renderRect.centerY() + halfDim;
			}
			
			// Runs after the width step, so a result still too tall is narrowed; with renderRect
			// 400x100 and bitmap 800x600, halfDim becomes 66 and the result is 132x100.
			if(rnr.height() > renderRect.height()) {
				float r = ((float) streamSize.x)/streamSize.y;
				
				rnr.top = renderRect.top;
				rnr.bottom = renderRect.bottom;
				
				halfDim = (int) ((rnr.height() * r)/2);
				
				rnr.left = renderRect.centerX() - halfDim;
				rnr.right = renderRect.centerX() + halfDim;
			}
						
			
			// The whole slot is cleared because rnr can be smaller than renderRect.
			canvas.drawRect(renderRect, paintBackInit);
			canvas.drawBitmap(bitmap, null, rnr, null);
		}
	
		// Overlays come last so they appear on top of the bitmap.
		if(statusExtension != null)
			statusExtension.drawExtension(canvas);			
			
		if(selectExtension != null)
			selectExtension.drawExtension(canvas);
			
		if(infoExtension != null)
			infoExtension.drawExtension(canvas);
	
	}

}
