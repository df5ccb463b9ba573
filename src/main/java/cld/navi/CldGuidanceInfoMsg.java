/*
 * Converts turn-by-turn guidance values into a String array and broadcasts it as the implicit
 * intent "CLD.NAVI.MSG.GUIDANCEINFO". The ACTION_TYPE extra tells receivers what kind of message
 * it is: 15 for guidance and 16 for speed-camera data. The array sits under GUIDANCE_ARRAY_PARAM,
 * and its slot layout is fixed by the index constants. The instance methods fill an array and pass
 * it, with the stored Context, to one of the two static senders. Each of them always returns 0.
 */
package cld.navi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cld.custom.AppConfig;

/** 
 * 导航信息Guidance消息类 
*/

/**此类是导航过程中传出的参数，主要知道转向信息，比如下一个路口的距离，下次转向等*/

class CldGuidanceInfoMsg 
{
	private Context mContext = null;
	/**
	 * Copied once from AppConfig when the object is built, so the camera setting cannot change for
	 * an existing instance.
	 */
	private boolean mUseCameraInfo = false;
	
	private static final String ACTION = "CLD.NAVI.MSG.GUIDANCEINFO";			
	private static final String ACTION_TYPE = "GUIDANCE_ACTION_TYPE";
	private static final String GUIDANCE_ARRAY_PARAM = "GUIDANCE_ARRAY_PARAM";
	
	
	/**
	 * Values placed under ACTION_TYPE so receivers can tell ordinary guidance arrays apart from
	 * camera arrays that share the same action.
	 */
	private static final int MSG_ID_GUIDANCEINFO = 15;//导航Guidance信息
    private static final int MSG_ID_GUIDANCEINFO_CAMERA = 16;//发送电子眼信息
    
	//携带的导航Guidance信息
	private static final int MSG_ID_GUIDANCEINFO_DIRECTION 		      = 0; 
	/**
	 * Slot positions inside the broadcast array; receivers must read values at these same indices.
	 */
	private static final int MSG_ID_GUIDANCEINFO_DISTANCE               = 1;
	private static final int MSG_ID_GUIDANCEINFO_REMAINDISTANCE         = 2;
	private static final int MSG_ID_GUIDANCEINFO_TOTALDISTANCE          = 3;
	private static final int MSG_ID_GUIDANCEINFO_REMAINTIME             = 4;
	private static final int MSG_ID_GUIDANCEINFO_TOTALTIME              = 5;
	private static final int MSG_ID_GUIDANCEINFO_CURRENTROADNAME        = 6;
	private static final int MSG_ID_GUIDANCEINFO_NEXTROADNAME           = 7;
	private static final int MSG_ID_GUIDANCEINFO_CURRENTROADTYPE        = 8;
	private static final int MSG_ID_GUIDANCEINFO_CURRENTSPEED           = 9;
	private static final int MSG_ID_GUIDANCEINFO_CUREENTLIMITEDSPEED    = 10;
	private static final int MSG_ID_GUIDANCEINFO_CURRENTGPSANGLE        = 11;
	private static final int MSG_ID_GUIDANCEINFO_EXITINDEXROADS         = 12;
	private static final int MSG_ID_GUIDANCEINFO_NUMOFOUTROADS          = 13;
	private static final int MSG_ID_GUIDANCEINFO_CURRENTAREA            = 14;	
	
	
	CldGuidanceInfoMsg(Context context)
	{
		mContext = context;
		mUseCameraInfo = AppConfig.mUseCameraTurnInfo;
	}
	
	
	static void NaviSendGuidanceInfoMsg(Context context, String[] param)
	{
		Bundle b = new Bundle();
        b.putInt(ACTION_TYPE, MSG_ID_GUIDANCEINFO);
        // For a null array only the type extra is sent, and the GUIDANCE_ARRAY_PARAM key is absent
        // from the bundle.
        if(param != null)
        {
        	b.putStringArray(GUIDANCE_ARRAY_PARAM, param);
        }
        Intent i = new Intent(ACTION);
        i.putExtras(b);
        // No package is set on the intent, so any receiver registered for this action can get it.
        context.sendBroadcast(i);
	}	
	
	static void NaviSendGuidanceInfoMsgForCamera(Context context, String[] param)
	{
		Bundle b = new Bundle();
        b.putInt(ACTION_TYPE, MSG_ID_GUIDANCEINFO_CAMERA);
        if(param != null)
        {
        	b.putStringArray(GUIDANCE_ARRAY_PARAM, param);
        }
        Intent i = new Intent(ACTION);
        i.putExtras(b);
        context.sendBroadcast(i);
	}	
	
	public int sendGuidanceMessage(long lDirection, 
            long lDistance,
            long lRemainDistance,
            long lTotalDistance,
            long lRemainTime,
            long lTotalTime,
            String szCurrentRoadName,
            String szNextRoadName,
            long lCurrentRoadType,
            long lCurrentSpeed,
            long lCurrentLimitedSpeed,
            long  lCurrentGPSAngle,
            long  lExitIndexRoads,
            long  lNumOfOutRoads,		
            long  lReserve)
	{
		// Sixteen slots, but only indices 0 to 14 are filled, so slot 15 reaches receivers as
		// null.
		String[] param = new String[16];
		
		param[MSG_ID_GUIDANCEINFO_DIRECTION] 			= Long.toString(lDirection);     
		param[MSG_ID_GUIDANCEINFO_DISTANCE] 			= Long.toString( lDistance);           
		param[MSG_ID_GUIDANCEINFO_REMAINDISTANCE] 		= Long.toString( lRemainDistance);        
		param[MSG_ID_GUIDANCEINFO_TOTALDISTANCE] 		= Long.toString(lTotalDistance);      
		param[MSG_ID_GUIDANCEINFO_REMAINTIME] 			= Long.toString(lRemainTime);    
		param[MSG_ID_GUIDANCEINFO_TOTALTIME] 			= Long.toString( lTotalTime);    
	
		// Road names are passed through as given, so a null name stays null in its slot.
		param[MSG_ID_GUIDANCEINFO_CURRENTROADNAME] 	    = szCurrentRoadName;   
		param[MSG_ID_GUIDANCEINFO_NEXTROADNAME] 		= szNextRoadName;
	
		param[MSG_ID_GUIDANCEINFO_CURRENTROADTYPE] 	    = Long.toString( lCurrentRoadType); 
		param[MSG_ID_GUIDANCEINFO_CURRENTSPEED] 		= Long.toString(lCurrentSpeed);
		param[MSG_ID_GUIDANCEINFO_CUREENTLIMITEDSPEED] 	= Long.toString(lCurrentLimitedSpeed);
		param[MSG_ID_GUIDANCEINFO_CURRENTGPSANGLE] 		= Long.toString(lCurrentGPSAngle);
	
		param[MSG_ID_GUIDANCEINFO_EXITINDEXROADS] 		= Long.toString(lExitIndexRoads);	
		param[MSG_ID_GUIDANCEINFO_NUMOFOUTROADS] 		= Long.toString(lNumOfOutRoads);
	
		// In this variant the reserve value goes into slot 14, the current-area slot.
		param[MSG_ID_GUIDANCEINFO_CURRENTAREA] 		    = Long.toString(lReserve);
		
	    NaviSendGuidanceInfoMsg(mContext, param);
		
		return 0;
	}
	
	
	public int sendGuidanceMessageEX(long lDirection, 
            long lDistance,
            long lRemainDistance,
            long lTotalDistance,
            long lRemainTime,
            long lTotalTime,
            String szCurrentRoadName,
            String szNextRoadName,
            long lCurrentRoadType,
            long lCurrentSpeed,
            long lCurrentLimitedSpeed,
            long  lCurrentGPSAngle,
            long  lExitIndexRoads,
            long  lNumOfOutRoads,
            long  lJVType,
	        long  lNotification,
	        long  lHighWay,
	        String  szDestName,
            long  lReserve)
	{
		// Twenty slots: 0 to 13 use the same layout as sendGuidanceMessage, and 14 to 18 hold the
		// extra fields, for example CURRENTAREA+4 = 18 for lReserve; slot 19 is left null.
		String[] param = new String[20];
		
		param[MSG_ID_GUIDANCEINFO_DIRECTION] 			= Long.toString(lDirection);     
		param[MSG_ID_GUIDANCEINFO_DISTANCE] 			= Long.toString( lDistance);           
		param[MSG_ID_GUIDANCEINFO_REMAINDISTANCE] 		= Long.toString( lRemainDistance);        
		param[MSG_ID_GUIDANCEINFO_TOTALDISTANCE] 		= Long.toString(lTotalDistance);      
		param[MSG_ID_GUIDANCEINFO_REMAINTIME] 			= Long.toString(lRemainTime);    
		param[MSG_ID_GUIDANCEINFO_TOTALTIME] 			= Long.toString( lTotalTime);    
	
		param[MSG_ID_GUIDANCEINFO_CURRENTROADNAME] 	    = szCurrentRoadName;   
		param[MSG_ID_GUIDANCEINFO_NEXTROADNAME] 		= szNextRoadName;
	
		param[MSG_ID_GUIDANCEINFO_CURRENTROADTYPE] 	    = Long.toString( lCurrentRoadType); 
		param[MSG_ID_GUIDANCEINFO_CURRENTSPEED] 		= Long.toString(lCurrentSpeed);
		param[MSG_ID_GUIDANCEINFO_CUREENTLIMITEDSPEED] 	= Long.toString(lCurrentLimitedSpeed);
		param[MSG_ID_GUIDANCEINFO_CURRENTGPSANGLE] 		= Long.toString(lCurrentGPSAngle);
	
		param[MSG_ID_GUIDANCEINFO_EXITINDEXROADS] 		= Long.toString(lExitIndexRoads);	
		param[MSG_ID_GUIDANCEINFO_NUMOFOUTROADS] 		= Long.toString(lNumOfOutRoads);
	
		// Here slot 14 carries lJVType rather than an area value, so receivers must know which
		// variant they got, for example from the array length of 20 instead of 16.
		param[MSG_ID_GUIDANCEINFO_CURRENTAREA] 		    = Long.toString(lJVType);
		
		param[MSG_ID_GUIDANCEINFO_CURRENTAREA+1]          = Long.toString(lNotification);
		param[MSG_ID_GUIDANCEINFO_CURRENTAREA+2]          = Long.toString(lHighWay);		//当前是否在高速上或者类似区域
		param[MSG_ID_GUIDANCEINFO_CURRENTAREA+3]          = szDestName;  //所到地名
		param[MSG_ID_GUIDANCEINFO_CURRENTAREA+4]          = Long.toString(lReserve);
		
	    NaviSendGuidanceInfoMsg(mContext, param);
		
		return 0;
	}
	
	public int sendGuidanceMessageForCamera(short iType, 
            short iSpeed,
            long  lDistance)
	{
		// AppConfig.mUseCameraTurnInfo is false, so by default this method sends nothing and still
		// returns 0.
		if(mUseCameraInfo)
		{
			String[] param = new String[3];
			 
			// Camera array layout: 0 type, 1 speed, 2 distance, each written as decimal text.
			param[0] = Short.toString(iType);
			param[1] = Short.toString(iSpeed);
			param[2] = Long.toString(lDistance);
			
		    NaviSendGuidanceInfoMsgForCamera(mContext, param);
		}
	    
		return 0;
	}
	
	public void freeReference()
	{
		mContext = null;
	}

     //JNI Function:
     public native int InitFieldAndMethod();
	
	     	
}
