/*
 * Calls the guidance methods directly on the activity's CldGuidanceInfoMsg and checks the
 * CLD.NAVI.MSG.GUIDANCEINFO broadcasts they send. Each broadcast carries an action type and one
 * string array holding every argument as a string.
 */
package cld.navi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import cld.navi.c3525.mainframe.NaviMainActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Guidance broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {

	private static List<Intent> guidance() {
		return EngineHost.broadcasts("CLD.NAVI.MSG.GUIDANCEINFO");
	}

	@Test
	public void guidanceIsBroadcastAsStringArrays() throws Exception {
		NaviMainActivity activity = EngineHost.start();
		CldGuidanceInfoMsg msg = EngineHost.field(activity, "mCldGuidanceInfoMsg");

		// Fifteen arguments give a sixteen-element array whose last element is null, under action
		// type 15.
		msg.sendGuidanceMessage(3, 250, 1200, 5000, 90, 400, "Chang'an Ave", "Second Ring", 1, 60, 80, 270, 2, 4, 7);
		Intent basic = guidance().get(0);
		assertEquals(15, basic.getIntExtra("GUIDANCE_ACTION_TYPE", -1));
		assertArrayEquals(new String[] { "3", "250", "1200", "5000", "90", "400", "Chang'an Ave", "Second Ring", "1",
				"60", "80", "270", "2", "4", "7", null }, basic.getStringArrayExtra("GUIDANCE_ARRAY_PARAM"));

		// The EX form takes nineteen arguments and gives twenty elements. From index 14, they hold
		// its last five arguments and then a null.
		msg.sendGuidanceMessageEX(3, 250, 1200, 5000, 90, 400, "A", "B", 1, 60, 80, 270, 2, 4, 5, 6, 1, "Airport", 9);
		String[] ex = guidance().get(1).getStringArrayExtra("GUIDANCE_ARRAY_PARAM");
		assertEquals(20, ex.length);
		assertArrayEquals(new String[] { "5", "6", "1", "Airport", "9", null },
				java.util.Arrays.copyOfRange(ex, 14, 20));

		// camera info is sent only where AppConfig.mUseCameraTurnInfo allows it, which it does not here
		msg.sendGuidanceMessageForCamera((short) 1, (short) 60, 300);
		assertEquals(2, guidance().size());
		// The flag is private, so reflection turns it on. After that a camera call sends a third
		// broadcast, action type 16, with its three numbers as strings.
		Field allowed = CldGuidanceInfoMsg.class.getDeclaredField("mUseCameraInfo");
		allowed.setAccessible(true);
		allowed.set(msg, true);
		msg.sendGuidanceMessageForCamera((short) 1, (short) 60, 300);
		Intent camera = guidance().get(2);
		assertEquals(16, camera.getIntExtra("GUIDANCE_ACTION_TYPE", -1));
		assertArrayEquals(new String[] { "1", "60", "300" }, camera.getStringArrayExtra("GUIDANCE_ARRAY_PARAM"));
	}
}
