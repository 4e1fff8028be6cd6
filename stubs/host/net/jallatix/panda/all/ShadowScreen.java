// Stand-in for the phone's screen (host's part): a Robolectric shadow of SurfaceView whose holder
// hands out a canvas, so that ViewThread draws and advances. Calling the holder's callbacks
// (surfaceCreated, surfaceChanged) stays the host's part: whoever starts the app does it.
package net.jallatix.panda.all;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {

	private final Screen holder = new Screen();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	public static class Screen extends FakeSurfaceHolder {
		/**
		 * Unlike Robolectric's FakeSurfaceHolder, this holder hands out a canvas: always the same
		 * one.
		 */
		private final Canvas canvas = new Canvas(Bitmap.createBitmap(240, 360, Bitmap.Config.ARGB_8888));
		public volatile int posted = 0;

		@Override
		public Canvas lockCanvas() {
			return canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas c) {
			posted++;
		}
	}
}
