/*
 * Checks how the activity turns touches and keys into engine messages. Each payload is a byte
 * length followed by the event type and its values, in the layout of EngineHost.ints. Touch
 * coordinates are divided by MainView.msx and msy and clamped to the 1024x600 surface, and small
 * moves are dropped. Input is held back while control disposal is taken or the main screen state
 * is 0, and home and volume keys are not sent.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cld.navi.c3525.mainframe.NaviMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Touch and key input packed into event messages for the engine. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

	private static final int TOUCH = MainActivity.MSG_ID_TOUCH_EVENT;
	private static final int KEY = MainActivity.MSG_ID_KEY_EVENT;
	private static final int MENU = KeyEvent.KEYCODE_MENU;

	/**
	 * Set fresh before each test by EngineHost.start, and the log is cleared so only this test's
	 * messages are counted.
	 */
	private NaviMainActivity activity;

	@Before
	public void start() throws Exception {
		activity = EngineHost.start();
		ShadowLog.clear();
	}

	/**
	 * A single-pointer event whose down time and event time are both now.
	 */
	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** Sends a menu key down as a marker and waits for it, so that all earlier input was handled. */
	private void flush() throws InterruptedException {
		// The marker is a key message, so it is counted under KEY and never among the touch
		// messages.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, MENU));
		EngineHost.awaitMessage(KEY);
	}

	@Test
	public void touchesAreScaledAndClampedTo1024x600() throws Exception {
		// At scale 2 the down at (200, 100) arrives as (100, 50). The up at (3000, 1500) scales to
		// (1500, 750) and is clamped to (1023, 599).
		MainView.msx = 2f;
		MainView.msy = 2f;
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 100));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 3000, 1500));
		flush();
		// 24 bytes are six ints: length, type, x, y and two zeros, which a two-finger move fills
		// with its second point.
		assertEquals(EngineHost.ints(24, MainActivity.CTL_TOUCH_DOWN, 100, 50, 0, 0), EngineHost.messages(TOUCH).get(0));
		assertEquals(EngineHost.ints(24, MainActivity.CTL_TOUCH_UP, 1023, 599, 0, 0), EngineHost.messages(TOUCH).get(1));

		int[] params = new int[6];
		// The last touch can still be peeked: params gets the type first and x third, and an array
		// shorter than six ints gives -1.
		assertEquals(0, activity.peekControlEvent(params));
		assertEquals(MainActivity.CTL_TOUCH_UP, params[0]);
		assertEquals(1023, params[2]);
		assertEquals(-1, activity.peekControlEvent(new int[5]));
	}

	@Test
	public void smallMovesAreFilteredAndTwoFingerMovesSent() throws Exception {
		MainView.msx = 1f;
		MainView.msy = 1f;
		// From (100, 100) the move to (102, 101) is too small and is dropped, while the move to
		// (110, 100) is sent.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 102, 101));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 100));

		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		// Two pointers at (100, 200) and (400, 300) fill all four value slots of one multi-touch
		// move.
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 100 + 300 * i;
			coords[i].y = 200 + 100 * i;
		}
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
		flush();

		// Three touch messages: the down, the larger move and the two-finger move.
		assertEquals(3, EngineHost.messages(TOUCH).size());
		assertEquals(EngineHost.ints(24, MainActivity.CTL_TOUCH_MOVE, 110, 100, 0, 0), EngineHost.messages(TOUCH).get(1));
		assertEquals(EngineHost.ints(24, MainActivity.CTL_MTOUCH_MOVE, 100, 200, 400, 300), EngineHost.messages(TOUCH).get(2));
	}

	@Test
	public void throttledSystemKeysAndScreenOffInputNeverReachTheEngine() throws Exception {
		// Disposal is taken three times and given back three times, around a touch down that must
		// not reach the engine.
		for (int i = 0; i < 3; i++) {
			activity.takeControlEventDispose(MainActivity.CTL_TOUCH_UP);
		}
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		for (int i = 0; i < 3; i++) {
			activity.giveControlEventDispose(MainActivity.CTL_TOUCH_UP);
		}
		// Home and volume keys are not sent; only the menu key up makes a key message, 12 bytes
		// holding its type and key code.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, MENU));
		EngineHost.awaitMessage(KEY);
		assertEquals(0, EngineHost.messages(TOUCH).size());
		assertEquals(EngineHost.ints(12, MainActivity.CTL_KEY_UP, MENU), EngineHost.messages(KEY).get(0));
		assertEquals(1, EngineHost.messages(KEY).size());

		ShadowLog.clear();
		// With state 0 the touch is still reported as handled, yet neither it nor the menu key
		// reach the engine. Once the state is back on, only the back key up is sent.
		activity.setMainScreenState(0);
		assertTrue(activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, MENU));
		activity.setMainScreenState(MainActivity.MAIN_SCREEN_STATE_ON);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		EngineHost.awaitMessage(KEY);
		assertEquals(0, EngineHost.messages(TOUCH).size());
		assertEquals(EngineHost.ints(12, MainActivity.CTL_KEY_UP, KeyEvent.KEYCODE_BACK), EngineHost.messages(KEY).get(0));
		assertEquals(1, EngineHost.messages(KEY).size());
	}
}
