/*
 * Receives in-app broadcasts that carry either a coordinate pair or a flag with text, packs them
 * into length-prefixed byte messages, and hands them to the navigation message wrapper addressed
 * from the app thread to the main thread. registerReceiver must be called before broadcasts
 * arrive. unregisterReceiver detaches the receiver and clears the held context and wrapper, after
 * which neither send method has a wrapper to use.
 */
package cld.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class LCTNCHandlerReceiver extends BroadcastReceiver
{
   public static final String ACTION = "handle cldnavi luchang tnc";
   private final String Extra_LUCHANG_X = "LUCHANG_X";
   private final String Extra_LUCHANG_Y = "LUCHANG_Y";
   private final String Extra_LUCHANG_PLAY_FLAG = "LUCHANG_PLAY";
   private final String Extra_LUCHANG_KCODE_STR = "LUCHANG_KCODE_STR";
   private Context mContext = null;
   private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;
   public LCTNCHandlerReceiver(Context context,MainActivity.NaviMsgWrapper naviMsgWrapper) 
   {
      mContext = context;
      mNaviMsgWrapper = naviMsgWrapper;
   }
   public Intent registerReceiver()
   {
      IntentFilter LCTNCFeedbackIF=new IntentFilter(ACTION);
      // Only this app's broadcasts, as for SmsHandlerReceiver
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      {
         return mContext.registerReceiver(this, LCTNCFeedbackIF, Context.RECEIVER_NOT_EXPORTED);
      }
      // Before API 33, delivery is limited to senders holding SmsHandlerReceiver.PERMISSION, and
      // the null handler makes onReceive run on the main thread.
      return mContext.registerReceiver(this, LCTNCFeedbackIF, SmsHandlerReceiver.PERMISSION, null); 
   }
   
   public void unregisterReceiver()
   {
      mContext.unregisterReceiver(this);
      freeReference();
   }
   @Override
   public void onReceive(Context context, Intent intent) 
   {
      System.out.println("LCTNCHandlerReceiver   -- > call onReceive action=" + intent.getAction());
      if(intent.getAction().equals(ACTION))
      {
         long lx = intent.getLongExtra(Extra_LUCHANG_X, 0);
         long ly = intent.getLongExtra(Extra_LUCHANG_Y, 0);
         long lflag = intent.getLongExtra(Extra_LUCHANG_PLAY_FLAG, 0);
         String kcodestr = intent.getStringExtra(Extra_LUCHANG_KCODE_STR);
         // The long extras are narrowed to int, and a missing extra reads as 0.
         int x=(int)lx;
         int y=(int)ly;
         int flag=(int)lflag;
		 Log.i("navi MainActivity","tnc x = " + x + "  y=" + y);
		 Log.i("navi MainActivity","tnc flag = " + flag + "  kcodestr=" + kcodestr);
         // Coordinates take priority, so the text path is tried only when x or y is zero. Nothing
         // is sent if the text extra is also absent.
         if(x!=0 && y!=0)
         {
        	 LuChang_xy_function(x, y); 
         }
         else if(kcodestr!=null)
         {
        	 LuChang_kcode_function(flag, kcodestr);
         }
      }
   }
   public void LuChang_xy_function(int x,int y)
   {
    	System.out.println("[LuChang_xy_function] x = " + x+"  y= "+ y);
    	// The layout is the total length (12) at offset 0, x at 4 and y at 8, each a 4-byte field
    	// written by NaviUtils.int2byte.
    	int msgLen = 12;
		byte [] extra = new byte[msgLen];	
    	NaviUtils.int2byte(msgLen, extra, 0);
    	NaviUtils.int2byte(x, extra, 4);
    	NaviUtils.int2byte(y, extra, 8);
		mNaviMsgWrapper.packAndSendMessage(MainActivity.MSG_ID_TNC_XY,
				mNaviMsgWrapper.getAppThreadId(),mNaviMsgWrapper.getMainThreadId(),
				extra);
   }
   public void LuChang_kcode_function(int flag,String body)
   {
	     // UTF-16BE takes two bytes per char, so a 3-char body gives bodylen 6 and msgLen 18:
	     // three 4-byte headers (length, flag, bodylen), then the text from offset 12.
	     int bodylen = body.length()*2;
		 int msgLen = 12 + bodylen;
		 byte [] extra = new byte[msgLen];   	
    	    System.out.println("[LuChang_xy_function] flag="+flag+"  body =" + body + "   bodylen = "+bodylen);
		    NaviUtils.int2byte(msgLen, extra, 0);
		    NaviUtils.int2byte(flag, extra, 4);
		    NaviUtils.int2byte(bodylen, extra, 8); 
			try 
			{
				System.arraycopy(body.getBytes("UTF-16BE"), 0, extra, 12, bodylen);
			} catch (UnsupportedEncodingException e1) 
			{
				e1.printStackTrace();
			}	
		    mNaviMsgWrapper.packAndSendMessage(MainActivity.MSG_ID_TNC_KCODE,
		    		mNaviMsgWrapper.getAppThreadId(),mNaviMsgWrapper.getMainThreadId(),
		    		extra);
    }   
   /**
    * This is called by unregisterReceiver, so the receiver cannot send again until it is rebuilt
    * with a new context and wrapper.
    */
   public void freeReference()
   {
      mContext = null;
      mNaviMsgWrapper = null;
   }
}
