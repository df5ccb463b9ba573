/*
 * Inflates the launcher layout without an activity and checks that its two ids resolve to the
 * app's MainView and HandwriteView classes.
 */
package cld.navi;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import cld.navi.c3525.mainframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

	@Test
	public void launcherLayoutHoldsMainViewAndHandwriteView() {
		// With a null parent, inflate returns the layout's own root view.
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fittable1024x600, null);
		assertTrue(root.findViewById(R.id.fittable1024x600view) instanceof MainView);
		assertTrue(root.findViewById(R.id.fittable1024x600viewhw) instanceof HandwriteView);
	}
}
