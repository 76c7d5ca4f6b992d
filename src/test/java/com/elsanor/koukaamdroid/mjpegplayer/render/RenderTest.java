/*
 * Robolectric tests of two drawer extensions on a SnapshotDrawer built with a 400x300 rectangle
 * and an updater that has no listener. SDEAnimation is checked for jumping to a forced state, and
 * SDEControlKeepRatio for restoring a saved zoom and pan into a stream of another size. Each test
 * reads its result from the drawer's public rectangles after one drawExtension call.
 */
package com.elsanor.koukaamdroid.mjpegplayer.render;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.os.Bundle;

import com.elsanor.koukaamdroid.common.Coordinate;
import com.elsanor.koukaamdroid.snapshots.snapshotupdater.SnapshotUpdaterMT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drawing extensions of a camera's drawer: animation states and zoom/pan state. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {

	private static SnapshotDrawer drawer() {
		return new SnapshotDrawer(new SnapshotUpdaterMT(null), 0, new Rect(0, 0, 400, 300));
	}

	@Test
	public void forcedStateShowsItsRectangleAtTheNextFrame() {
		SnapshotDrawer sd = drawer();
		Rect fullScreen = new Rect(0, 0, 800, 480);
		SDEAnimation animation = new SDEAnimation(sd, null, new Rect(0, 0, 400, 300), new Rect(0, 0, 600, 450),
				new Rect(0, 0, 600, 400), fullScreen, 300);
		// The forced FULLSCREEN state must put the fullscreen rectangle into renderRect on the
		// first draw, with no animation steps in between.
		animation.setForcedState(SDEAnimation.State.FULLSCREEN);
		animation.drawExtension();
		assertEquals(fullScreen, sd.renderRect);
	}

	@Test
	public void restoredPanCenterIsKeptByAFreshDrawer() {
		SDEControlInfo saved = new SDEControlInfo();
		saved.scaleFactor = 0.5;
		saved.center = new Coordinate<Integer>(600, 450);
		saved.lastStreamSize = new Coordinate<Integer>(800, 600);
		Bundle state = new Bundle();
		// The key ends in 0, the number the drawer is built with.
		state.putSerializable("sdecontrol0", saved);

		SnapshotDrawer sd = drawer();
		sd.streamSize = new Coordinate<Integer>(640, 480);
		SDEControlKeepRatio control = new SDEControlKeepRatio(sd, false);
		control.restoreState(state);
		// The saved centre (600,450) on 800x600 is three quarters across and down, which gives
		// (480,360) on 640x480. A scale factor of 0.5 gives a 320x240 window centred there, which
		// spans 320 to 640 and 240 to 480.
		control.drawExtension();
		// Three quarters across the saved 800x600 stream is three quarters across the 640x480 one.
		assertEquals(new Rect(320, 240, 640, 480), sd.sourceRect);
	}
}
