package com.elsanor.koukaamdroid.mjpegplayer.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.elsanor.koukaamdroid.mjpegplayer.GridCalculator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Responsible for optimized composition of views.
 * */
public class FrameRenderer implements ISDEAnimationListener
{
	/** this color is used for clearing the whole screen */
	private static final int clearColor = Color.rgb(43, 43, 44);

	/** Display area for all views */
	private final Rect renderRect;

	/** List of all views */
	private ArrayList<SnapshotDrawer> drawers;

	/** Grid calculator for current layout and cell size */
	private final GridCalculator gridCalculator;

	/** List which drawers have to update background bitmap */
	private ArrayList<Boolean> renderToBack;

	/** The background renderer renders the background bitmap to the canvas
	 * The background bitmap consists of all backing views, excluding the views which are connected
	 * to an animation. */
	private final BackgroundRenderer backgroundRenderer;

	/** The foreground renderer draws all views which are currently connected to an animation.
	 * It renders the animation views on top of the background bitmap */
	private final ForegroundRenderer foregroundRenderer;

	/** List of all views which have to be updated to the backing bitmap */
	private LinkedList<Integer> updateList;

	/**
	 * renderToBack holds one flag per drawer and must be filled before BackgroundRenderer is
	 * built, because its constructor reads the flags. The back buffer takes renderRect's size at
	 * construction.
	 */
	public FrameRenderer(final Rect renderRect, ArrayList<SnapshotDrawer> drawers, GridCalculator gridCalculator)
	{
		this.renderRect   = renderRect;
		this.drawers      = drawers;
		this.gridCalculator = gridCalculator;
		renderToBack = new ArrayList<Boolean>();

		/* Initially all views are rendered to the background */
		for(int i = 0; i < drawers.size(); i++)
			renderToBack.add(true);

		backgroundRenderer = new BackgroundRenderer();
		foregroundRenderer = new ForegroundRenderer();
		updateList         = new LinkedList<Integer>();
	}

	/**
	 * The back buffer is recycled and set to null, so render cannot be used afterwards.
	 */
	public void finish()
	{
		backgroundRenderer.finish();
		foregroundRenderer.finish();
	}

	/**
	 * Method signals the frame renderer that the drawer at index "index" is now connected
	 * to an animation which it has to render.
	 * From this moment on, the to "index" connected view is not rendered to the background bitmap
	 * any more.
	 * */
	public void moveToFront(int index)
	{
		// The flag is cleared first so update() no longer draws this drawer into the back buffer.
		// Then its grid cell is blanked and the drawer is drawn on top each frame instead.
		synchronized (this)
		{
			/* Part of view with index "index" is not rendered to the background bitmap any more */
			renderToBack.set(index, false);

			/* Clear the rectangle of "index" in the background bitmap */
			backgroundRenderer.clear(index);

			/* Add the view to the list of animation drawers */
			foregroundRenderer.add(drawers.get(index));

			/* A finished animation's pending back-buffer redraw no longer applies */
			updateList.remove(Integer.valueOf(index));
		}
	}

	/** renders foreground and background to the canvas  */
	public void render(final Canvas canvas)
	{
		// Deferred back-buffer updates run before the foreground applies its removals, within the
		// same frame. A drawer whose animation just ended is therefore never missing from both
		// layers.
		synchronized (this)
		{
			/* Render all animation drawers, which have a background update to carry out,
			 * to the background bitmap. */
			if(updateList.size() > 0)
			{
				for(int i = 0; i < updateList.size(); i++)
					backgroundRenderer.update(updateList.get(i));

				updateList.clear();
			}

			backgroundRenderer.render(canvas);
			foregroundRenderer.render(canvas);
		}
	}

	/** update the back buffer for a specific drawer */
	public void update(int index)
	{
		// Drawers in the foreground are skipped. They are drawn directly to the screen every
		// frame. The lock keeps moveToFront from blanking the cell between check and draw.
		synchronized (this)
		{
			if (renderToBack.get(index))
				backgroundRenderer.update(index);
		}
	}

	/** An animation has finished, we can now render the animation drawer to the background and
	 * stop the animation renderer of doing it */
	public void onAnimationFinished(SnapshotDrawer drawer, int index)
	{
		// Both the back-buffer redraw and the foreground removal are deferred to the next render
		// call. Both layers then switch in the same frame.
		synchronized (this)
		{
			renderToBack.set(index, true);
			updateList.add(index);
			foregroundRenderer.remove(drawer);
		}
	}


	/** The background renderer draws the drawers into the back-buffer
	 * and renders the filled back-buffer to the screen canvas */
	private class BackgroundRenderer
	{
		/** The background bitmap */
		private Bitmap backBuffer;

		/** Canvas the background bitmap is rendered to */
		private Canvas backBufferCanvas;

		private Paint clearPaint;

		/**
		 * Only drawers flagged for the background are drawn into the initial buffer.
		 */
		private BackgroundRenderer()
		{
			synchronized (this)
			{
				backBuffer        = Bitmap.createBitmap(renderRect.width(), renderRect.height(),
						Bitmap.Config.ARGB_8888);
				backBufferCanvas  = new Canvas(backBuffer);

				/* Clear background */
				backBufferCanvas.drawColor(clearColor);

				for(int i = 0; i < drawers.size(); i++)
					if(renderToBack.get(i) == true)
						drawers.get(i).draw(backBufferCanvas);

				clearPaint        = new Paint();
				clearPaint.setColor(clearColor);
			}
		}

		/** destroys background renderer */
		private void finish()
		{
			backBuffer.recycle();
			backBuffer = null;
		}

		/** render stored bitmap to coordinates */
		private void render(final Canvas canvas)
		{
			synchronized (this)
			{
				// A null source rectangle draws the whole buffer, scaled into renderRect.
				canvas.drawBitmap(backBuffer, null, renderRect, null);
			}
		}

		/**
		 * Redraws the drawer into the back-buffer.
		 * */
		private void update(int drawerId)
		{
			synchronized (this)
			{
				drawers.get(drawerId).draw(backBufferCanvas);
			}
		}

		private void clear(int drawerId)
		{
			synchronized (this)
			{
				// Fills the drawer's grid cell with the clear colour so its old image doesn't show
				// behind the animation.
				backBufferCanvas.drawRect(gridCalculator.getRect(drawerId), clearPaint);
			}
		}
	}

















	/** The foreground renderer handles a list of views which are connected to an
	 * animation. The animation updates the rectangle of the view
	 * The foregroundRenderer renders the contents of this views to the screen canvas directly */
	private class ForegroundRenderer
	{
		/** Drawers to render */
		private LinkedList<IDrawer> drawers;

		/** Drawers to remove from the render list on the next render */
		private LinkedList<IDrawer> removeList;

		private ForegroundRenderer()
		{
			drawers = new LinkedList<IDrawer>();
			removeList = new LinkedList<IDrawer>();
		}

		private void finish()
		{

		}

		/**
		 * Add a drawer to the render list
		 * */
		private void add(IDrawer drawer)
		{
			synchronized (this)
			{
				// Re-adding moves the drawer to the end of the list. It is then drawn last, on top
				// of the others, and is never listed twice. A removal still pending from a
				// finished animation is cancelled.
				if(drawers.contains(drawer))
					drawers.remove(drawer);

				drawers.add(drawer);
				removeList.remove(drawer);
			}
		}

		/**
		 * Method signals the ForegroundRenderer that the specific drawer is not part of an animation
		 * anymore and does not have to be rendered. The method is asynchronous to render()!
		 * */
		private void remove(IDrawer drawer)
		{
			synchronized (this)
			{
				removeList.add(drawer);
			}
		}

		private void render(final Canvas canvas)
		{
			synchronized (this)
			{
				// Removals requested since the last frame take effect here, before drawing.
				if(removeList.size() > 0)
					processRemoveList();

				for(ListIterator<IDrawer> iter = drawers.listIterator(); iter.hasNext();)
				{
					IDrawer act = iter.next();
					act.draw(canvas);
				}
			}
		}

		private void processRemoveList()
		{
			for(ListIterator<IDrawer> iter = removeList.listIterator(); iter.hasNext();)
			{
				IDrawer act = iter.next();
				drawers.remove(act);
			}

			removeList.clear();
		}
	}

}
