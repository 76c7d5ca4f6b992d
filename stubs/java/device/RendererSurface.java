/*
 * Renderer stand-in (the device's display part, not the app): Robolectric gives a SurfaceView no
 * canvas and never calls its surface callbacks. This shadow's holder hands out a Canvas on a Bitmap
 * of the view's size, and Phone creates, resizes and destroys the surface as a device would when
 * the window shows or hides. Register it with @Config(shadows = RendererSurface.class).
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class RendererSurface extends ShadowSurfaceView {

	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	static Holder of(SurfaceView view) {
		Object shadow = Shadow.extract(view);
		return shadow instanceof RendererSurface ? ((RendererSurface) shadow).holder : null;
	}

	/** The surface: a bitmap while it exists. */
	public static class Holder implements SurfaceHolder {
		private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
		private volatile Bitmap bitmap;

		/** The window shows the view at this size: the surface is created or resized. */
		void show(int width, int height) {
			Bitmap now = bitmap;
			if (now != null && now.getWidth() == width && now.getHeight() == height)
				return;
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (Callback callback : callbacks) {
				if (now == null)
					callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		/** The window is hidden: the surface is destroyed. */
		void hide() {
			if (bitmap == null)
				return;
			for (Callback callback : callbacks)
				callback.surfaceDestroyed(this);
			bitmap = null;
		}

		/** What the surface shows now, or null. */
		public Bitmap picture() {
			return bitmap;
		}

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			// Always false, also inside surfaceCreated and surfaceChanged, whereas a real
			// SurfaceView's holder reports true while those run.
			return false;
		}

		@Override
		public Canvas lockCanvas() {
			Bitmap now = bitmap;
			return now == null ? null : new Canvas(now);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		/**
		 * Posts nothing; what was drawn in the bitmap counts as shown at once.
		 */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public Rect getSurfaceFrame() {
			Bitmap now = bitmap;
			return now == null ? new Rect() : new Rect(0, 0, now.getWidth(), now.getHeight());
		}

		@Override
		public Surface getSurface() {
			// Null here, unlike a real SurfaceView's holder, which returns its Surface.
			return null;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}
}
