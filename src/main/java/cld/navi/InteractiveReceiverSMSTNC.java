/*
 * Handles the shared "android.NaviOne.InteractiveReceiver" broadcast when it carries a CLDLOC text
 * extra. It launches NaviMainActivity, then after 2000 ms sends the text once to
 * SmsHandlerReceiver as an ACTION_TYPE_ARRIVED message with the text under FIELD_CONTENT,
 * restricted to this app's package. The timer task cancels itself after its first run.
 */
package cld.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cld.navi.c3525.mainframe.NaviMainActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 导航专用文本消息接收类
 */

public class InteractiveReceiverSMSTNC extends BroadcastReceiver
{

	protected static final String TAG = "InteractiveReceiver(navi)";
	protected Timer mTimer = null;
	private static final String ACTION = "android.NaviOne.InteractiveReceiver";
	private TNCTimerTask mTNCTimerTask = null;
	private int delaymessagetime = 2000;
	private static final String ACTION_CLDLOC_SMS_NAME = "CLDLOC";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		
		Log.i(TAG, "tnc intent.getAction() = " + intent.getAction());

		if (intent.getAction().equals(ACTION))
		{			
			String tempsms = intent.getStringExtra(ACTION_CLDLOC_SMS_NAME);
			Log.i(TAG, "tnc tempsms = " + tempsms);
			// Intents without CLDLOC, such as coordinate or K-code intents meant for the LCTNC
			// receiver, end here.
			if (tempsms == null)
			{
				return;
			}
			
			locsms(context, tempsms);
		}
	}
	
	//收到位置短信后启动导航并发送消息
	public void locsms(Context context, String param)
	{			
	        String hint = "导航收到消息:\n";
	        
	        if (param != null)
	        {
		        hint += "[位置短信]：";
		        hint += param;
	        }
	    
	        function_startNavi(context);
	        starttimer_sentmessage(context, param);
	}
	
	public void function_sentmessage(Context context, String messagebody)
	{
 		Bundle arrivedBundle = new Bundle();
 		arrivedBundle.putInt(SmsHandlerReceiver.ACTION_TYPE, SmsHandlerReceiver.ACTION_TYPE_ARRIVED);
 		arrivedBundle.putString(SmsHandlerReceiver.FIELD_CONTENT, messagebody);
	    Intent arrivedIntent = new Intent(SmsHandlerReceiver.ACTION);
	    // Restricts delivery to receivers in this app's own package.
	    arrivedIntent.setPackage(context.getPackageName());
	    arrivedIntent.putExtras(arrivedBundle);
    	
    	context.sendBroadcast(arrivedIntent);
	}
	
    public void function_startNavi(Context context)
	{
		/**启动导航应用的界面*/
		Intent in = new Intent();
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.setClass(context ,NaviMainActivity.class);				
		context.startActivity(in);	
	}
    
	
	
	/**
	 * 发送消息的计时器：启动计时
	 * @param context
	 * @param param
	 */
	private void starttimer_sentmessage(Context context, String param)
	{
		mTNCTimerTask = new TNCTimerTask(context, param);
		mTimer = new Timer("navi_tnc");
		// Waits 2000 ms before the first send; stoptimer in run prevents any repeat.
		mTimer.schedule(mTNCTimerTask,delaymessagetime, delaymessagetime);
		Log.i(TAG,"starttimer");
	}
	/**
	 * 取消计时任务
	 */
	private void stoptimer()
	{
		if (mTNCTimerTask != null)
		{			
			mTNCTimerTask.cancel();
			mTNCTimerTask = null;
		}
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * 计时类
	 */
	private class TNCTimerTask extends TimerTask 
	{
		public Context context = null;
		public String param = null;
		public TNCTimerTask(Context context, String param)
		{
			this.context = context;
			this.param = param;
		}
		@Override
		public void run() 
		{
			System.out.println("TNCTimerTask run");
			// With a null param or context nothing is sent, but the timer is still stopped.
			if (param != null && context != null)
			{
				function_sentmessage(context, param);
			}
			stoptimer();
		}
	}
}
