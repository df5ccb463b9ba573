package cld.navi.c3525.mainframe;

import cld.navi.MainActivity;

/**
 * The launcher activity of the navigation.
 */
public class NaviMainActivity extends MainActivity {

	// brings the navigation screen up again
	public void startUpMainActivity() {
		// Delegates to the inherited showNavi; this class keeps no state of its own.
		showNavi();
	}
}
