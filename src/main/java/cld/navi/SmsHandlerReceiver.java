/*
 * Receives this app's own SMS broadcasts and forwards the text of arrived messages to the
 * navigation core as a length-prefixed binary message. registerReceiver must run before
 * unregisterReceiver. onReceive filters on ACTION and the event type, and SendSmsBody2Navi packs
 * the body and passes it to the NaviMsgWrapper given to the constructor.
 */
package cld.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class SmsHandlerReceiver extends BroadcastReceiver
{
	private Context mContext = null;
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;

	/**
	 * Action string and extra keys a sender must use; ACTION_TYPE carries one of the ACTION_TYPE_*
	 * ints.
	 */
	public static final String ACTION = "handle cldnavi sms";
	
	public static final String ACTION_TYPE = "sms event type";
	public static final int ACTION_TYPE_ARRIVED = 0;
	public static final int ACTION_TYPE_SENT = 1;
	public static final int ACTION_TYPE_DELIVERED = 2;
	public static final int ACTION_TYPE_OLD_SMS = 3;
	
	public static final String FIELD_ADDRESS = "sms address";
	public static final String FIELD_TIMESTAMP = "sms timestamp";
	public static final String FIELD_CONTENT = "sms content";

	/** Signature permission that only this app holds; before Android 13 it keeps other apps' broadcasts out. */
	public static final String PERMISSION = "cld.navi.c3525.mainframe.permission.INTERNAL_BROADCAST";
	
	public SmsHandlerReceiver(Context context, MainActivity.NaviMsgWrapper naviMsgWrapper)
	{
		mContext = context;
		mNaviMsgWrapper = naviMsgWrapper;
	}
	
	/**
	 * Returns what Context.registerReceiver returns for this filter.
	 */
	public Intent registerReceiver()
	{
        IntentFilter SmsTNCFeedbackIF = new IntentFilter(ACTION);
		// RECEIVER_NOT_EXPORTED (Android 13 on) or PERMISSION (before) limits delivery to
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return mContext.registerReceiver(this, SmsTNCFeedbackIF, Context.RECEIVER_NOT_EXPORTED);
		}
		return mContext.registerReceiver(this, SmsTNCFeedbackIF, PERMISSION, null);
	}
	
	public void unregisterReceiver()
	{
		mContext.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(ACTION))
        {
       	 	Bundle bundle = intent.getExtras();
       	 	if(null != bundle)
       	 	{
       	 		// getInt returns 0 for a missing key, which equals ACTION_TYPE_ARRIVED, so a
       	 		// bundle without a type is handled as an arrived SMS; every other type is ignored.
       	 		int type = bundle.getInt(ACTION_TYPE);
       	 		if(ACTION_TYPE_ARRIVED == type)
       	 		{
       	 			String content = bundle.getString(FIELD_CONTENT);
       	 			SendSmsBody2Navi(content);
       	 		}
       	 	}
        }
	}
	
	public void SendSmsBody2Navi(String body)
	{
		// Two bytes per UTF-16 code unit, the length of the big-endian encoding.
		int bodylen = body.length() * 2;
		byte []extra = new byte[8 + bodylen];
    	
    	Log.i("InteractiveReceiver(navi)", "body =" + body + "   bodylen = " + bodylen);
    	// Layout: total length, then body length, each a little-endian int, then the UTF-16BE
    	// body. For "Hi", bodylen is 4 and the 12 bytes are 0C 00 00 00 04 00 00 00 00 48 00 69.
    	NaviUtils.int2byte(8 + bodylen, extra, 0);
    	NaviUtils.int2byte(bodylen, extra, 4);
    	try
		{
    		System.arraycopy(body.getBytes("UTF-16BE"), 0, extra, 8, bodylen);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
    	// Sent as MSG_ID_TNC_SMS, using the sender and receiver thread ids that the wrapper
    	// supplies.
    	mNaviMsgWrapper.packAndSendMessage(MainActivity.MSG_ID_TNC_SMS,
						    					mNaviMsgWrapper.getAppThreadId(),//msg->sender_tid, 
						    					mNaviMsgWrapper.getMainThreadId(),//msg->receiver_tid, 
						    					extra);		
	}
}
