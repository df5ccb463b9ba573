/*
 * Handles the shared "android.NaviOne.InteractiveReceiver" broadcast when it carries coordinates
 * or a K-code string. It launches NaviMainActivity, then after 2500 ms sends a broadcast to
 * LCTNCHandlerReceiver.ACTION within this app's package. The timer task cancels its own timer on
 * its first run, so the relay is sent only once.
 */
package cld.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cld.navi.c3525.mainframe.NaviMainActivity;

import java.util.Timer;
import java.util.TimerTask;

/** 
 * 客户定制：增加自己的tnc，计时器方式控制
*/

public class InteractiveReceiverLCTNC extends BroadcastReceiver 
{
	private static final String ACTION = "android.NaviOne.InteractiveReceiver";
	private final String Extra_LUCHANG_X = "LUCHANG_X";
	private final String Extra_LUCHANG_Y = "LUCHANG_Y";
	private final String Extra_LUCHANG_PLAY_FLAG = "LUCHANG_PLAY";
	private final String Extra_LUCHANG_KCODE_STR = "LUCHANG_KCODE_STR";
	private final String TAG = "CldNavi";
	
	private Timer mTimer = null;
	private TNCTimerTask mTNCTimerTask = null;
	private int delaymessagetime = 2500;
		
	@Override
	public void onReceive(Context context, Intent intent) 
	{	
		// The SMS receiver uses the same action string; an intent carrying only CLDLOC has no x, y
		// or K-code here, so locsms returns without doing anything.
		if (intent.getAction().equals(ACTION))
		{			
			long x = intent.getLongExtra(Extra_LUCHANG_X, 0);
			long y = intent.getLongExtra(Extra_LUCHANG_Y, 0);
			long flag = intent.getLongExtra(Extra_LUCHANG_PLAY_FLAG, 0);
			String kcodestr = intent.getStringExtra(Extra_LUCHANG_KCODE_STR);
			locsms(context, x, y, flag, kcodestr);
		}
	}
	
	//坐标或K码有效时启动导航并发送消息
	public void locsms(Context context, long x, long y, long flag, String kcodestr)
	{			
	        // Needs both coordinates non-zero or a K-code: for example x=5, y=0 with no K-code
	        // returns, while x=5, y=0 with a K-code proceeds and sends the K-code.
	        if((x == 0 || y == 0) && kcodestr == null)
	        {
	        	return;
	        }
	        		
	        function_startNavi(context);
	        starttimer_sentmessage(context, x, y, flag, kcodestr);
	}
	
	public void function_sentmessage(Context context, long x, long y, long flag, String kcodestr)
	{
 		Intent arrivedIntent = new Intent(LCTNCHandlerReceiver.ACTION);
 		arrivedIntent.setPackage(context.getPackageName());
		// Coordinates take precedence; when both coordinates and a K-code are present, the K-code
		// and play flag are not forwarded.
		if(x != 0 && y != 0)
		{
		    arrivedIntent.putExtra(Extra_LUCHANG_X, x);
		    arrivedIntent.putExtra(Extra_LUCHANG_Y, y);		    
		}
		else
		{
		    arrivedIntent.putExtra(Extra_LUCHANG_PLAY_FLAG, flag);
		    arrivedIntent.putExtra(Extra_LUCHANG_KCODE_STR, kcodestr);			
		}
    	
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
	 */
	private void starttimer_sentmessage(Context context, long x, long y, long flag, String kcodestr)
	{
		mTNCTimerTask = new TNCTimerTask(context, x, y, flag, kcodestr);
		mTimer = new Timer("navi_tnc");
		// The first run comes after 2500 ms, which gives the launched activity time to start; the
		// period is never used because run stops the timer.
		mTimer.schedule(mTNCTimerTask,delaymessagetime, delaymessagetime);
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
		public long x = 0;
		public long y = 0;
		public long flag = 0;
		public String kcodestr = null;
		public TNCTimerTask(Context context, long x, long y, long flag, String kcodestr)
		{
			this.context = context;
			this.x = x;
			this.y = y;
			this.flag = flag;
			this.kcodestr = kcodestr;
		}
		@Override
		public void run() 
		{
			if (context != null)
			{
				function_sentmessage(context, x, y, flag, kcodestr);
			}
			
			// Cancels the task and its timer after the first run, even when context was null and
			// nothing was sent.
			stoptimer();
		}
	}
}
