/*
 * Starts, resets and stops engine timers on the started activity and checks the timer-event
 * messages the engine receives. Each timer lives in mTimerTasks at the index of its id, and a
 * started timer sends its id with each event. The test polls the recorded messages because the
 * events arrive from timer threads. It ends with the calls that return -1: an id out of range, a
 * negative interval and a negative id to stop.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cld.navi.c3525.mainframe.NaviMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Engine timers. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	@Test
	public void timersSendTimerMessagesUntilStopped() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		ShadowLog.clear();

		// Timer 5 with interval 0 must deliver its event carrying id 5.
		assertEquals(0, activity.startTimer(5, 0));
		assertEquals(EngineHost.ints(8, 5), EngineHost.awaitMessage(MainActivity.MSG_ID_TIMER_EVENT));

		assertEquals(0, activity.startTimer(7, 20));
		// Polls for up to 200 times 10 ms; since event index 2 must come from timer 7, timer 5 has
		// to have sent only its first event.
		for (int i = 0; i < 200 && EngineHost.messages(MainActivity.MSG_ID_TIMER_EVENT).size() < 3; i++) {
			Thread.sleep(10);
		}
		assertEquals(EngineHost.ints(8, 7), EngineHost.messages(MainActivity.MSG_ID_TIMER_EVENT).get(2));

		// resetTimer must replace the task in an active slot with a new one that is also active.
		MainActivity.NaviTimerTask before = activity.mTimerTasks[7];
		activity.resetTimer();
		assertNotSame(before, activity.mTimerTasks[7]);
		assertTrue(activity.mTimerTasks[7].mActived);

		// Stopping clears the slot to null; id 150 and id -1 are out of range and interval -1 is
		// rejected, all with -1.
		assertEquals(0, activity.stopTimer(7));
		assertNull(activity.mTimerTasks[7]);
		assertEquals(-1, activity.startTimer(150, 10));
		assertEquals(-1, activity.startTimer(3, -1));
		assertEquals(-1, activity.stopTimer(-1));
	}
}
