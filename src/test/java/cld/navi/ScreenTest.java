/*
 * Checks both drawing paths of the started activity. For the main view, the test writes RGB 565
 * pixels straight into the buffer that MainView allocated for the engine, calls updateScreen and
 * reads the resulting bitmap. For the handwriting view, it feeds pen-down and pen-move calls and
 * checks the bounds of the resulting path. Native graphics mode is needed so that bitmap pixels
 * and path bounds are really computed.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import cld.navi.c3525.mainframe.NaviMainActivity;
import cld.navi.c3525.mainframe.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The engine's pixels reach the screen bitmap; the pen path follows the engine's calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {

	@Test
	public void engineFrameReachesTheBitmap() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		MainView view = (MainView) activity.findViewById(R.id.fittable1024x600view);

		// the engine draws RGB 565 into the buffer that MainView allocated for it
		ByteBuffer pixels = EngineHost.<ByteBuffer>field(view, "mPixelsBuffer").order(ByteOrder.LITTLE_ENDIAN);
		// 1024 by 600 pixels at two bytes each is 1,228,800 bytes.
		assertEquals(1024 * 600 * 2, pixels.capacity());
		// 0xF800 sets all five red bits and 0x001F all five blue bits; the second value goes at
		// byte offset (614400 - 1) * 2 = 1,228,798, the last pixel, at (1023, 599).
		pixels.putShort(0, (short) 0xF800);
		pixels.putShort((600 * 1024 - 1) * 2, (short) 0x001F);

		assertEquals(0, view.updateScreen());
		assertEquals(Color.RED, view.mDrawBitmap.getPixel(0, 0));
		assertEquals(Color.BLUE, view.mDrawBitmap.getPixel(1023, 599));
		// After copying, the buffer's position is back at 0, so the next frame is read from the
		// first pixel again.
		assertEquals(0, pixels.position());
	}

	@Test
	public void penPathFollowsDownAndMove() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		HandwriteView pen = (HandwriteView) activity.findViewById(R.id.fittable1024x600viewhw);
		// Scale factors of 1 leave only the view offsets to move the points.
		MainView.msx = 1f;
		MainView.msy = 1f;

		pen.hwInit();
		assertTrue(pen.penPath.isEmpty());
		pen.hwDrawDown(100, 200);
		pen.hwDrawMove(300, 350);
		RectF bounds = new RectF();
		// The move point becomes (300, 200) after the offset, and the curve ends at the midpoint
		// ((100 + 300) / 2, (50 + 200) / 2) = (200, 125), which with the start point sets the
		// bounds.
		pen.penPath.computeBounds(bounds, true);
		// offsets 0, 150: down at (100, 50), then a curve towards (200, 125)
		assertEquals(new RectF(100, 50, 200, 125), bounds);

		// A second hwInit must clear the path that was drawn.
		pen.hwInit();
		assertTrue(pen.penPath.isEmpty());
	}
}
