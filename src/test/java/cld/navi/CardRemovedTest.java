/*
 * Checks the card-removal path. A media-removed broadcast, and separately the deletion of the
 * config file from the card, both make the engine get the card-removed message. Afterwards
 * peekControlEvent refuses input. Before each test, a reflective reset puts the static removed
 * flag back to false.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cld.navi.c3525.mainframe.NaviMainActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Removing the map card sends message 11 once and stops input peeking. */
@RunWith(RobolectricTestRunner.class)
public class CardRemovedTest {

	@Before
	public void cardInserted() throws Exception {
		// The flag is static, so it is set on a null owner; this restores the inserted state
		// before each test.
		Field removed = CldCardRemovedWarning.class.getDeclaredField("mIsSDCardRemoved");
		removed.setAccessible(true);
		removed.set(null, false);
	}

	@Test
	public void mediaRemovedBroadcastSendsMessage11Once() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		File card = Environment.getExternalStorageDirectory();
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
		EngineHost.awaitMessage(MainActivity.MSG_ID_SDCARD_REMOVED);
		// A second removal broadcast follows. The timer message is awaited as a marker: once it
		// arrives, anything the second broadcast caused has been logged, and the removal count
		// must still be one.
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BAD_REMOVAL, Uri.fromFile(card)));
		activity.startTimer(1, 0);
		EngineHost.awaitMessage(MainActivity.MSG_ID_TIMER_EVENT);
		assertEquals(1, EngineHost.messages(MainActivity.MSG_ID_SDCARD_REMOVED).size());

		assertTrue(CldCardRemovedWarning.isSDCardRemoved());
		activity.mTouchEventType = MainActivity.CTL_TOUCH_DOWN;
		// With the card gone, even a pending touch down gives -1 from peekControlEvent.
		assertEquals(-1, activity.peekControlEvent(new int[6]));
	}

	@Test
	public void monitorNoticesTheMissingConfigFile() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		// Only the file is deleted here, with no broadcast; the missing config file alone must
		// lead to the removal message.
		assertTrue(new File(EngineHost.makeCard(), "NaviResFile/NaviConfig.dll").delete());
		EngineHost.awaitMessage(MainActivity.MSG_ID_SDCARD_REMOVED);
		assertTrue(CldCardRemovedWarning.isSDCardRemoved());
	}
}
