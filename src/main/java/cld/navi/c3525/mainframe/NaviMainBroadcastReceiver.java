/*
 * Starts the navigation main screen when a broadcast with the auto-start action carries the extra
 * "CMD" set to "Start"; any other action, a missing extra or any other command is ignored.
 */
package cld.navi.c3525.mainframe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NaviMainBroadcastReceiver extends BroadcastReceiver {
	
	private final String ACTION = "android.NaviOne.AutoStartReceiver";
	private final String CMD = "CMD";
	private final String CMD_START = "Start";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
		if(intent.getAction().equals(ACTION)){
			String cmd = intent.getStringExtra(CMD);
			if(cmd == null)
				return;
			
			if(cmd.equals(CMD_START)){
				Intent mainIntent = new Intent(context, NaviMainActivity.class);
				// A receiver's context is not an activity, so the new-task flag is needed to start
				// an activity from here.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mainIntent);
			}
		}
	}

}
