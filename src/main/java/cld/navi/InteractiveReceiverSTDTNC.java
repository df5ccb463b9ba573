/*
 * Receives broadcasts with its own action string and passes their CLDTNC text extra to the
 * inherited locsms handler; other actions and a missing extra are ignored.
 */
package cld.navi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;


public class InteractiveReceiverSTDTNC extends InteractiveReceiverSMSTNC{
	private final static String ACTION = "android.NaviOne.CldStdTncReceiver";
	private final static String ACTION_CLDTNCEX_NAME = "CLDTNC";
	public void onReceive(Context context, Intent intent){
        Log.i(TAG,"tnc intent.getAction() = " + intent.getAction());
        if (intent.getAction().equals(ACTION))
        {
        String tempsms = intent.getStringExtra(ACTION_CLDTNCEX_NAME);
        Log.i(TAG,"tnc tempsms = " + tempsms);
        if(tempsms!=null)
        {
        	locsms(context,tempsms);
        }
        }
	}
}
