/*
 * Runs the navigation engine behind a full-screen activity. It loads the native libraries, builds
 * the view, audio, location and phone helpers and the broadcast receivers, then funnels touches,
 * keys, timer ticks and broadcast results into one message queue. That queue is drained on a
 * dedicated looper thread, and each message is handed to the native mainThreadEventHandler. The
 * looper thread is started by the main view's surface callback and creates the static mHandler;
 * until then packAndSendMessage drops every message. Per-type counters in mEventFlag are raised
 * when an input event is queued and lowered once it is handled, and new touches and keys are
 * throttled on them. finish posts an exit message and waits briefly for the looper thread; native
 * return codes 1 and 2 trigger finish or stop the looper.
 */
package cld.navi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cld.custom.AppConfig;
import cld.navi.c3525.mainframe.NaviMainActivity;
import cld.navi.c3525.mainframe.R;
import cld.navi.position.frame.GpsDataParam;

import com.belbetra.utils.CldPackage;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class MainActivity extends Activity
{

	//////////////////////////////////////////////////////////////////////
	// Constant Define
	//////////////////////////////////////////////////////////////////////

	private static final int DIALOG_ID_MESSAGE = 0;
	/**
	 * Both ids serve as showDialog and removeDialog ids. onCreateDialog maps them back to
	 * mMessageDialog and mProgressDialog.
	 */
	private static final int DIALOG_ID_PROGRESS = 1;

	/**
	 * A common dialog has one button and reports 1 to native code when dismissed. A GPS-setting
	 * dialog has two buttons that report 0 and 1.
	 */
	private static final int DIALOG_TYPE_COMMON = 0;
	private static final int DIALOG_TYPE_GPS_SETTING = 1;

	// states of CLD application in main thread
	private static final int CLD_TASK_NOTRUN = 0;
	private static final int CLD_TASK_RUN = 1;
	private static final int CLD_TASK_READY_TO_EXIT = 2;
	private static final int CLD_TASK_EXIT = 3;
	private static final int CLD_MAX_STATE_NUM = 4;
	private static final int MAIN_SCREEN_STATE_OFF = 0;
	static final int MAIN_SCREEN_STATE_ON = 1;

	public static final int MAIN_VIEW_ID = 10000;

	// control event types
	protected static final int CTL_NONE = 0x0000;
	/**
	 * These values index mEventFlag, so CTL_TOTAL (7) sizes that array. The take, give and check
	 * methods accept only 1 to 6, so CTL_NONE is never counted.
	 */
	protected static final int CTL_TOUCH_DOWN = 0x0001;
	protected static final int CTL_TOUCH_UP = 0x0002;
	protected static final int CTL_TOUCH_MOVE = 0x0003;
	protected static final int CTL_KEY_DOWN = 0x0004;
	protected static final int CTL_KEY_UP = 0x0005;
	protected static final int CTL_MTOUCH_MOVE = 0x0006;
	protected static final int CTL_TOTAL = 7;

	private static final int eCLD_KEY_MESTYPE = 1;
	private static final int eCLD_KEY_DEST = 1;
	private static final int eCLD_KEY_LOCAL = 2;
	private static final int eCLD_KEY_ZOOM_IN = 3;
	private static final int eCLD_KEY_ZOOM_OUT = 4;
	private static final int eCLD_KEY_MUTE_ON = 5;
	private static final int eCLD_KEY_MUTE_OFF = 6;
	private static final int eCLD_SW_MESTYPE = 3;
	private static final int eCLD_SW_SUSPEND = 1;
	private static final int eCLD_SW_WAKEUP = 2;
	/**
	 * Message type and day/night values that InteractiveStdLightReceiver writes into the
	 * MSG_ID_COMMON_MES_EVENT payload.
	 */
	private static final int eCLD_BIGLIGHT_MESTYPE = 2;
	private static final int eCLD_BIGLIGHT_DAY = 0;
	private static final int eCLD_BIGLIGHT_NIGHT = 1;

	/**
	 * These become Message.what and reach mainThreadEventHandler unchanged. The handler does extra
	 * Java-side work only for key, touch, timer, init and the two delayed-touch ids.
	 */
	protected static final int MSG_ID_INIT_NAVI = 0;
	protected static final int MSG_ID_RESUME_NAVI = 1;
	protected static final int MSG_ID_PAUSE_NAVI = 2;
	protected static final int MSG_ID_STOP_NAVI = 3;
	protected static final int MSG_ID_EXIT_NAVI = 4;
	protected static final int MSG_ID_TOUCH_EVENT = 5;
	protected static final int MSG_ID_KEY_EVENT = 6;
	protected static final int MSG_ID_TIMER_EVENT = 7;
	protected static final int MSG_ID_EMU_NAVI = 8;
	protected static final int MSG_ID_GPS_LOCATION_EVENT = 9;
	protected static final int MSG_ID_GPS_DEVICE_EVENT = 10;
	protected static final int MSG_ID_SDCARD_REMOVED = 11;
	protected static final int MSG_ID_SCREEN_ORIENTATION_EVENT = 12;
	protected static final int MSG_ID_CONTACT_FEEDBACK = 13;

	protected static final int MSG_ID_USER_CONTROLLER = 14;
	protected static final int MSG_ID_VOICE_ORDER = 15;
	protected static final int MSG_ID_TNC_SMS = 16;
	protected static final int MSG_ID_TNC_XY = 17;
	protected static final int MSG_ID_TNC_KCODE = 18;
	protected static final int MSG_ID_CUSTOM_MES_EVENT = 19;

	protected static final int MSG_ID_USER_PHONESTATUS_CALLTALKING = 20;
	protected static final int MSG_ID_USER_PHONESTATUS_CALLCALLING = 21;
	protected static final int MSG_ID_USER_PHONESTATUS_CALLDISCONNECTED = 22;
	protected static final int MSG_ID_COMMON_MES_EVENT = 23;
	protected static final int MSG_ID_DR_EVENT = 24;
	protected static final int MSG_ID_VOLUME_CHANGED = 25;

	/**
	 * Posted by the 150 ms touch timers. After the native call, the handler replays the matching
	 * cached down or up event.
	 */
	protected static final int MSG_ID_DELAY_SEND_TOUCH_DOWN = 26;
	protected static final int MSG_ID_DELAY_SEND_TOUCH_UP = 27;

	// message id max value
	protected static final int MSG_ID_MAX = 28;

	// for forward C(dll) messages to java, notify lc tnc feed back results
	protected static final int MSG_ID_TNC_RET_MES_EVENT = 100;

	// request for the position upload parameters
	public static final int MSG_ID_GET_UPPOSION_PARAMS = 31;

	// timer id range
	private static final int TIMER_ID_BASE = 0;
	/**
	 * Valid timer ids are 0 to 149. mTimerTasks gets TIMER_ID_MAX + 1 slots, but start, stop and
	 * reset only touch ids below TIMER_ID_MAX.
	 */
	private static final int TIMER_ID_MAX = 150;

	// broadcast for call ui
	static final String NAVI_ACTION = "CLD.NAVI.TO.SERVICE";

	/**
	 * Used by the Startup, Foreground, Background and Exit status broadcasts, which carry the
	 * status in the "Status" extra.
	 */
	private static final String ACTIVITY_STATUS_ACTION_NAME = "android.NaviOne.ActivityStatusBroadcast";

	/**
	 * This is the same action string as FeigeTncMesReceiver.ACTION_TNC_RESULT. The activity
	 * therefore receives its own fgTncOnCall broadcast, which carries no result extra, reads as
	 * -99 and is ignored.
	 */
	private static final String FG_TNC_ON_CALL_ACTION = "CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE";
	private static final String FG_TNC_SEND_BINDED_NUM_ACTION = "CLD.NAVI.MSG.BINDED_NUMBER";
	private static final String FG_TNC_SEND_BINDED_NUM_KEY = "MSG_ID_BIND_NUMBER";
	private static final String FG_TNC_SEND_SERVICE_NUM_ACTION = "CLD.NAVI.MSG.CUSTOMER_SERVICE_NUMBER";
	private static final String FG_TNC_SEND_SERVICE_NUM_KEY = "MSG_ID_CUSTOMER_SERVICE_NUMBER";

	//////////////////////////////////////////////////////////////////////
	// Variable Define and initial
	//////////////////////////////////////////////////////////////////////
	protected static boolean mIsInitOK = false;
	/**
	 * Set once in onCreate. When false, onCreate returns before anything else is built, onResume
	 * shows the missing-card dialog, and onDestroy skips all unregistering and freeing.
	 */
	protected static boolean mIsCardExist = false;

	protected static volatile boolean mIsTouchDownMsgProcessing = false;

	/**
	 * Static handler created on the looper thread in MainViewThread. packAndSendMessage queues
	 * nothing while it is null or its mActive flag is false, and freeAll sets it back to null.
	 */
	protected static NaviMainHandler mHandler = null;

	protected static Handler mUiHandler = null;

	/**
	 * Moves from uninit (static init) to initing in onCreate, and to inited only when native init
	 * returns 0.
	 */
	public static NaviState mNaviState;
	public static MainActivity locMainActivity;

	/**
	 * Wraps a CountDownLatch so it can be put into a Bundle under "CustomLatch" for an
	 * MSG_ID_GET_UPPOSION_PARAMS request. The handler counts it down after processing.
	 */
	public class CustomLatch implements Serializable
	{
		private CountDownLatch mCountDownLatch = null;

		public CustomLatch(int count)
		{
			mCountDownLatch = new CountDownLatch(count);
		}

		public CountDownLatch getLatch()
		{
			return mCountDownLatch;
		}

		/**
		 * Waits at most 2 seconds. The boolean result of the timed await is dropped, so the caller
		 * cannot tell a timeout from a count-down.
		 */
		public void await() throws InterruptedException
		{
			mCountDownLatch.await(2, TimeUnit.SECONDS);
		}

		public void countDown()
		{
			mCountDownLatch.countDown();
		}

	}

	/**
	 * Loads the native libraries in a fixed order before any instance exists. A failed load only
	 * prints the stack trace, so the error surfaces later as UnsatisfiedLinkError at the first
	 * native call. This block also sets SERVICE_CLASS_NAME, which onCreate reads.
	 */
	static
	{
		try
		{
			// load navi libraries
			System.loadLibrary("expat_2.0.1");
			System.loadLibrary("log4c_1.2.4");
			System.loadLibrary("navione");
			System.loadLibrary("cldnavi");
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
		mNaviState = NaviState.uninit;
		locMainActivity = null;
		SERVICE_CLASS_NAME = "cld.navi.position.frame.MainService";
	}

	/**
	 * Created at most once by CreateMainViewThreadCallback; being non-null keeps a second surface
	 * callback from starting another looper thread.
	 */
	private MainViewThread mMainViewThread;

	private AlertDialog mMessageDialog = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * popupDialog writes these on the caller's thread, and the posted UI-thread Runnable reads
	 * them later. closeDialog also overwrites mDialogId, so only the values from the last call are
	 * seen.
	 */
	private int mDialogId = -1;
	private int mDialogType = -1;
	private String mDialogTitle = null;
	private String mDialogContent = null;

	/**
	 * Delayed touch-down state for browse mode. A down on the map is cached and sent 150 ms later
	 * by touchDownTimer; a newer down inside that window sends the cached one at once and replaces
	 * it.
	 */
	private boolean touchDownTaskActived = false;
	private Timer touchDownTimer = new Timer();
	private TimerTask touchDownTimerTask = null;

	/**
	 * Same scheme for touch-up, on its own timer thread, so a down and an up can be pending at the
	 * same time.
	 */
	private boolean touchUpTaskActived = false;
	private Timer touchUpTimer = new Timer();
	private TimerTask touchUpTimerTask = null;

	/**
	 * Indexed by timer id; a slot is non-null while that timer is scheduled.
	 */
	protected NaviTimerTask[] mTimerTasks = null;
	private Timer mTimer = null;

	/**
	 * While non-zero, dispatchTouchEvent drops every touch except a touch-up, and it drops that
	 * too when the volume slider is visible.
	 */
	private volatile int mPeekControlLock = 0;
	private volatile int mListScrollLock = 0;

	/**
	 * Per-type count of input events queued to the looper thread and not yet handled. It is raised
	 * before sending, and lowered after native handling or when the send fails.
	 */
	private volatile int[] mEventFlag = null;

	/**
	 * The latest touch, already scaled to the logical screen. Writes and peekControlEvent's reads
	 * are guarded by mTouchEventSyn.
	 */
	protected int mTouchEventType = CTL_NONE;
	protected int mTouchEventCode = 0;
	protected int mTouchEventParam1 = 0;
	protected int mTouchEventParam2 = 0;
	protected int mTouchEventParam3 = 0;
	protected int mTouchEventParam4 = 0;

	/**
	 * The last touch actually sent. The jitter filter, isMoveEffective and the move throttle
	 * compare against it.
	 */
	protected int mTouchLastEventType = CTL_NONE;
	protected int mTouchLastEventCode = 0;
	protected int mTouchLastEventParam1 = 0;
	protected int mTouchLastEventParam2 = 0;
	protected int mTouchLastEventParam3 = 0;
	protected int mTouchLastEventParam4 = 0;

	/**
	 * Copy of a browse-mode touch-down held until its timer fires or another down flushes it.
	 */
	protected int mTouchCacheDownEventType = CTL_NONE;
	protected int mTouchCacheDownEventCode = 0;
	protected int mTouchCacheDownEventParam1 = 0;
	protected int mTouchCacheDownEventParam2 = 0;
	protected int mTouchCacheDownEventParam3 = 0;
	protected int mTouchCacheDownEventParam4 = 0;

	/**
	 * Copy of a browse-mode touch-up held the same way; sending it also rewrites the current-touch
	 * fields.
	 */
	protected int mTouchCacheUpEventType = CTL_NONE;
	protected int mTouchCacheUpEventCode = 0;
	protected int mTouchCacheUpEventParam1 = 0;
	protected int mTouchCacheUpEventParam2 = 0;
	protected int mTouchCacheUpEventParam3 = 0;
	protected int mTouchCacheUpEventParam4 = 0;

	/**
	 * Lock object for the mTouchEvent fields.
	 */
	private String mTouchEventSyn = "Touch Event Synchronized";

	protected int mKeyEventType = CTL_NONE;
	protected int mKeyEventCode = 0;
	protected int mKeyEventParam1 = 0;
	protected int mKeyEventParam2 = 0;
	protected int mKeyEventParam3 = 0;
	protected int mKeyEventParam4 = 0;

	/**
	 * While true, single-finger moves are dropped; an up or cancel clears it.
	 */
	protected boolean mIsNeedFilterMoveMsg = false;
	protected long mLastMoveTimeMillion = 0;

	/**
	 * Logical screen size set in appConfigInit (1024x600). Scaled touch coordinates are clamped to
	 * one less than these.
	 */
	private static int mMainScrWidth;
	private static int mMainScrHeight;
	private static int mHwScrWidth;
	private static int mHwScrHeight;
	private static boolean mIsScreenFittable;
	private static boolean mIs3DAEncry;

	private SmsHandlerReceiver mSmsHandlerReceiver = null;
	private LCTNCHandlerReceiver mLCTNCHandlerReceiver = null;
	private InteractiveStdLightReceiver mInteractiveStdLightReceiver = null;
	private NaviMainExitReceiver mNaviMainExitReceiver = null;
	private ActivityStatusReceiver mActivityStatusReceiver = null;
	private FeigeTncMesReceiver mFeigeTncMesReceiver = null;

	/**
	 * finish sets this to OFF so both dispatch methods ignore input during shutdown.
	 */
	private int mMainScreenState = MAIN_SCREEN_STATE_ON;

	private MainView mView = null;
	private HandwriteView mHandwriteView = null;
	private NaviPath mNaviPath = null;

	private NaviAudio mNaviAudio = null;

	/**
	 * Thread id of the thread running onCreate; it is stamped as the sender on most messages.
	 */
	private int mAppThreadId = 0;
	protected ThreadGroup mThreadGroup = null;
	protected Thread mMainThread = null;
	/**
	 * Never changes from 0. packAndSendMessage delivers only when its target equals this value,
	 * which callers obtain through getMainThreadId.
	 */
	private int mMainThreadId = 0;
	public NaviMsgWrapper mNaviMsgWrapper = null;
	protected NaviLocation mNaviLocation = null;
	protected NaviPhone mNaviPhone = null;
	protected CldGuidanceInfoMsg mCldGuidanceInfoMsg = null;
	protected CldCardRemovedWarning mCldCardRemovedWarning = null;
	protected NaviUtils mNaviUtils = null;

	// save the last system time
	private long lastSystemTime = 0;
	// used to get the current system time
	private long currentSystemTime = 0;
	// is the sub thread that is used to monitor system time change running
	private volatile boolean isSystemTimeMonitorRun = true;
	// sub thread that is used to monitor system time change
	private Thread mSystemTimeMonitorThread = null;

	private native int InitFieldAndMethod();

	/**
	 * Runs one queued message in native code. A return of 1 makes the handler call finish on the
	 * UI thread, 2 stops the looper, and 0 on MSG_ID_INIT_NAVI marks initialisation complete.
	 */
	private native int mainThreadEventHandler(int msgId, int param1, int param2, byte[] extra);

	private native int CldTaskState();

	private native int msgFilter();

	private native boolean isTouchOnMapView(int x, int y);

	private native String getNaviVersion();

	private native boolean isBrowseMode();

	private native boolean isMapMoving();

	private native int messageDialogCallback(int result);

	private native boolean isVolumeSliderVisible();

	/**
	 * Runs first in onCreate, before super.onCreate, and fixes the layout mode and screen sizes.
	 * The play stream type starts at the AppConfig default and is replaced by "PlayStreamType"
	 * from the "VolumeShare" preferences, which falls back to that same default when the key is
	 * absent.
	 */
	public void appConfigInit()
	{
		HandwriteView.hwOffsetx = 0;
		HandwriteView.hwOffsety = 150;

		mMainScrWidth = 1024;
		mMainScrHeight = 600;

		mHwScrWidth = 551;
		mHwScrHeight = 600;

		mIsScreenFittable = true;
		mIs3DAEncry = false;

		NaviAudio.mUsePlayStreamType = AppConfig.NaviAudio_mUsePlayStreamType;
		SharedPreferences share = getSharedPreferences("VolumeShare", Context.MODE_PRIVATE);
		if (share != null)
		{
			int type = share.getInt("PlayStreamType", AppConfig.NaviAudio_mUsePlayStreamType);
			NaviAudio.mUsePlayStreamType = type;
		}

		NaviLocation.lIsGpsPlusBD = false;

		NaviDebug.mUseCommonLog = false;
	}

	/**
	 * The native version string serves as both the crash-report channel and the first half of the
	 * app version. For example, version "X" and Revision meta-data "r9" give the app version
	 * "X+r9". The user id comes from NaviUtils.getUID.
	 */
	public void buglyInit()
	{
		String naviVersion = getNaviVersion();
		String channel = naviVersion;
		String revision = (String) NaviUtils.getMetaData(getApplicationContext(), "Revision");
		String appVersion = naviVersion + "+" + revision;

		// crash report of bugly
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
		strategy.setAppChannel(channel);
		strategy.setAppVersion(appVersion);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);

		// set user id for bugly crash report
		CrashReport.setUserId(NaviUtils.getUID(getApplicationContext()));

	}

	/**
	 * The order matters: configuration and crash reporting come before super.onCreate, and the
	 * card check returns early with every helper still null. requestWindowFeature must be called
	 * before setContentView. initFieldAndMethodOfAllClass runs only after all helpers exist,
	 * because it skips null ones.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		appConfigInit();

		buglyInit();

		mNaviState = NaviState.initing;
		locMainActivity = MainActivity.this;

		mNaviPath = NaviPath.getDefaultInstance(getBaseContext());

		super.onCreate(savedInstanceState);

		// 该语句主要用以检测SD卡数据路径是否存在
		if ((mNaviPath == null) || (mNaviPath.getNaviOneCardPath() == null))
		{
			// No card path: skip all setup. onResume will show the warning dialog, and onDestroy
			// will skip cleanup.
			mIsCardExist = false;
			return;
		}
		else
		{
			mIsCardExist = true;
		}

		mUiHandler = new Handler();

		// 全屏幕显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 设置屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The flag set in appConfigInit picks the layout. In fittable mode, touch coordinates are
		// later divided by MainView.msx and msy to map them onto the 1024x600 logical screen.
		if (mIsScreenFittable == true)
		{
			setContentView(R.layout.fittable1024x600);
			mView = (MainView) findViewById(R.id.fittable1024x600view);
			mHandwriteView = (HandwriteView) findViewById(R.id.fittable1024x600viewhw);
		}
		else
		{
			setContentView(R.layout.nonfittable1024x600);
			mView = (MainView) findViewById(R.id.nonfittable1024x600view);
			mHandwriteView = (HandwriteView) findViewById(R.id.nonfittable1024x600viewhw);
		}

		mView.setKeepScreenOn(true);

		// The configuration argument is not read; the view is sized from mMainScrWidth and
		// mMainScrHeight.
		changeScreenOrientation(getResources().getConfiguration());
		mView.createViewPixel();

		mTouchEventType = CTL_NONE;
		mTouchEventCode = 0;
		mKeyEventType = CTL_NONE;
		mKeyEventCode = 0;

		int z;
		// One counter for each control type, indices 0 to 6, all starting at zero.
		mEventFlag = new int[CTL_TOTAL];
		for (z = 0; z < CTL_TOTAL; z++)
		{
			mEventFlag[z] = 0;
		}

		mIsNeedFilterMoveMsg = false;
		// create message wrapper
		mNaviMsgWrapper = new NaviMsgWrapper();

		// create audio running support
		mNaviAudio = new NaviAudio(this, mNaviMsgWrapper);

		// create the timer that runs the navi timer tasks
		mTimer = new Timer("NaviTimer");
		// The NaviTimer thread runs every NaviTimerTask; freeAll cancels it.
		mTimerTasks = new NaviTimerTask[TIMER_ID_MAX + 1];

		// create java thread group for management
		mThreadGroup = new ThreadGroup("NaviThreadGroup");

		// Captured on the UI thread and returned by NaviMsgWrapper.getAppThreadId as the sender of
		// most messages.
		mAppThreadId = android.os.Process.myTid();

		mMainThreadId = 0;

		// the main view starts the navi main thread once its surface is ready
		mView.setCreateMainViewThreadCallback(new CreateMainViewThreadCallback());

		// create location monitor and get the best provider
		mNaviLocation = new NaviLocation(this, mNaviMsgWrapper, new GPSLocationRegisterCallback());
		// Location updates are registered through GPSLocationRegisterCallback, which moves the
		// registration onto the UI thread.
		mNaviLocation.startGpsMonitor();

		// create phone management module
		mNaviPhone = new NaviPhone(this, mNaviMsgWrapper, mNaviAudio);

		// register lc tnc message receiver,
		mSmsHandlerReceiver = new SmsHandlerReceiver(this, mNaviMsgWrapper);
		mSmsHandlerReceiver.registerReceiver();
		mLCTNCHandlerReceiver = new LCTNCHandlerReceiver(this, mNaviMsgWrapper);
		mLCTNCHandlerReceiver.registerReceiver();

		// 发送日志广播,通知ui层，底层启动
		sendStartupBroadcast();

		// register interactive standard of light changed receiver
		mInteractiveStdLightReceiver = new InteractiveStdLightReceiver();
		IntentFilter InteractiveReceiverFeedbackIF = new IntentFilter(InteractiveStdLightReceiver.ACTION_NAME);
		this.registerReceiver(mInteractiveStdLightReceiver, InteractiveReceiverFeedbackIF);

		// register naviMain exit receiver
		mNaviMainExitReceiver = new NaviMainExitReceiver();
		IntentFilter naviMainExitIF = new IntentFilter(NaviMainExitReceiver.ACTION_NAME);
		this.registerReceiver(mNaviMainExitReceiver, naviMainExitIF);

		// register FeigeTnc receiver
		mFeigeTncMesReceiver = new FeigeTncMesReceiver();
		IntentFilter FeigeTncMesFeedbackIF = new IntentFilter(FeigeTncMesReceiver.ACTION_TNC_RESULT);
		FeigeTncMesFeedbackIF.addAction(FeigeTncMesReceiver.ACTION_TNC_CONNECTED);
		this.registerReceiver(mFeigeTncMesReceiver, FeigeTncMesFeedbackIF);

		// register the activity status receiver
		mActivityStatusReceiver = new ActivityStatusReceiver();
		IntentFilter activityStatusReceiverIF = new IntentFilter(ActivityStatusReceiver.ACTION);
		this.registerReceiver(mActivityStatusReceiver, activityStatusReceiverIF);

		// create guidance information message
		mCldGuidanceInfoMsg = new CldGuidanceInfoMsg(this);

		// create card removed and ignore warning handler when user remove the
		// sd card directy.
		mCldCardRemovedWarning = new CldCardRemovedWarning(this, mNaviMsgWrapper);

		mNaviUtils = new NaviUtils((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));

		startSystemTimeMonitor();

		initFieldAndMethodOfAllClass();

		// Always false with the current appConfigInit, so the 3DA environment is initialised only
		// if that setting changes.
		if (getIs3DAEncry() && (mNaviLocation != null))
		{
			mNaviLocation.init3DASysEnv();
		}

		// Starts the position-upload service only if no running service has the class name
		// SERVICE_CLASS_NAME.
		if (!isServiceRunning(this, SERVICE_CLASS_NAME))
		{
			startUpServ();
		}

		Intent intent = new Intent();
		intent.setAction(NAVI_ACTION);
		sendBroadcast(intent);

	}

	/**
	 * Binds native field and method ids for this activity first, then for each helper that exists,
	 * and finally for NaviDebug's static members. Helpers left null (for example after an early
	 * return) are skipped.
	 */
	public void initFieldAndMethodOfAllClass()
	{

		InitFieldAndMethod();

		if (mView != null)
		{
			mView.InitFieldAndMethod();
		}

		if (mHandwriteView != null)
		{
			mHandwriteView.InitFieldAndMethod();
		}

		if (mNaviAudio != null)
		{
			mNaviAudio.InitFieldAndMethod();
		}

		if (mNaviLocation != null)
		{
			mNaviLocation.InitFieldAndMethod();
		}

		if (mNaviPhone != null)
		{
			mNaviPhone.InitFieldAndMethod();
		}

		if (mCldGuidanceInfoMsg != null)
		{
			mCldGuidanceInfoMsg.InitFieldAndMethod();
		}

		if (mNaviUtils != null)
		{
			mNaviUtils.InitFieldAndMethod();
		}

		NaviDebug.InitStaticFieldAndMethod();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		sendForegroundBroadcast();
		// With no card, nothing was set up in onCreate, so only the warning dialog is shown.
		if (!mIsCardExist)
		{
			CardNonexistWarningPopDialog();
		}
		else
		{
			// Clearing the pending types makes peekControlEvent return -1 until new input arrives.
			mTouchEventType = CTL_NONE;
			mKeyEventType = CTL_NONE;

			if (mView != null)
			{
				mView.setFocusable(true);
				mView.onResume();
			}

			// Before the looper thread exists this resume is dropped; MainViewThread then queues
			// its own resume right after init.
			if (mNaviMsgWrapper != null)
			{
				mNaviMsgWrapper.packAndSendMessage(MSG_ID_RESUME_NAVI, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), null);
			}
		}
	}

	@Override
	public void onPause()
	{

		super.onPause();
		sendBackgroundBroadcast();

		// The exit broadcast is sent only when the pause is part of finishing, not on an ordinary
		// move to the background.
		if (isFinishing())
		{ // 退出时发广播
			sendExitBroadcast();
		}

		if (mView != null)
		{
			mView.onPause();
		}

		// Tells native code the activity is paused; it is dropped if the handler is missing or
		// inactive.
		if (mNaviMsgWrapper != null)
		{
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_PAUSE_NAVI, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), null);
		}
	}

	/**
	 * Releases helper references after onDestroy has unregistered the receivers. Setting the
	 * static mHandler to null makes any later packAndSendMessage a no-op. The view's draw bitmap
	 * is recycled before the view reference is dropped.
	 */
	public void freeAll()
	{
		mEventFlag = null;

		if (mView != null)
		{
			mView.freeReference();
			mView.mDrawBitmap.recycle();
			mView.mDrawBitmap = null;

			mView = null;
		}

		if (mHandwriteView != null)
		{
			mHandwriteView.freeReference();
			mHandwriteView = null;
		}

		mMainThread = null;
		mThreadGroup = null;

		mTimerTasks = null;
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}

		if (mNaviAudio != null)
		{
			mNaviAudio.freeReference();
			mNaviAudio = null;
		}

		if (mNaviLocation != null)
		{
			mNaviLocation.freeReference();
			mNaviLocation = null;
		}

		if (mNaviPhone != null)
		{
			mNaviPhone.freeReference();
			mNaviPhone = null;
		}

		if (mCldGuidanceInfoMsg != null)
		{
			mCldGuidanceInfoMsg.freeReference();
			mCldGuidanceInfoMsg = null;
		}

		if (mCldCardRemovedWarning != null)
		{
			mCldCardRemovedWarning.freeReference();
			mCldCardRemovedWarning = null;
		}

		if (mNaviUtils != null)
		{
			mNaviUtils.freeReference();
			mNaviUtils = null;
		}

		mMessageDialog = null;
		mProgressDialog = null;

		mHandler = null;
		mNaviMsgWrapper = null;

		mSmsHandlerReceiver = null;
		mLCTNCHandlerReceiver = null;
		mInteractiveStdLightReceiver = null;
		mNaviMainExitReceiver = null;
		mActivityStatusReceiver = null;
		mFeigeTncMesReceiver = null;

		// request garbage collection
		System.gc();
	}

	@Override
	public void onDestroy()
	{

		// The receivers are registered only when the card exists, so unregistering is gated on the
		// same flag.
		if (mIsCardExist)
		{

			if (mCldCardRemovedWarning != null)
			{
				mCldCardRemovedWarning.endCardMonitor();
			}

			if (mSmsHandlerReceiver != null)
			{
				mSmsHandlerReceiver.unregisterReceiver();
			}

			if (mLCTNCHandlerReceiver != null)
			{
				mLCTNCHandlerReceiver.unregisterReceiver();
			}

			this.unregisterReceiver(mInteractiveStdLightReceiver);

			this.unregisterReceiver(mNaviMainExitReceiver);

			this.unregisterReceiver(mActivityStatusReceiver);

			if (mFeigeTncMesReceiver != null)
			{
				this.unregisterReceiver(mFeigeTncMesReceiver);
			}

			if (mNaviAudio != null)
			{
				mNaviAudio.destroyAudioTrackPlayer();
			}

			// free resources, and system will collect all memory begin
			// destroyed
			freeAll();
		}

		// The process is killed right after super.onDestroy, so static state such as mIsInitOK or
		// mNaviState does not carry into a relaunch.
		super.onDestroy();

		// kill the process
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void finish()
	{
		// Turning the screen state off first makes both dispatch methods drop input while shutdown
		// runs.
		setMainScreenState(MAIN_SCREEN_STATE_OFF);

		// stop gps monitor thread and SystemTimeMonitorThread
		if (mNaviLocation != null)
		{
			mNaviLocation.stopGpsMonitor();
		}
		stopSystemTimeMonitor();

		// ask the native main thread to exit
		if (mNaviMsgWrapper != null)
		{
			// Native code handles the exit request; a return of 2 quits the looper, which lets the
			// thread exit and free GL.
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_EXIT_NAVI, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), null);
		}

		try
		{
			if (mMainThread != null)
			{
				// Waits at most one second for the looper thread, then finishes anyway.
				mMainThread.join(1000);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// finish the activity
		super.finish();
	}

	public void changeScreenOrientation(Configuration newConfig)
	{
		mView.changeScreenOrientation(mMainScrWidth, mMainScrHeight);
	}

	/**
	 * Removes queued messages of one id. For touch or key ids it also zeroes the related counters,
	 * so dropped events cannot leave throttling stuck at three or more. Other ids from 0 to
	 * MSG_ID_MAX are removed as they are. Nothing happens without a handler or when none are
	 * queued.
	 */
	public void removeMessage(int iType)
	{
		if (mHandler == null)
		{
			return;
		}

		if (!mHandler.hasMessages(iType))
		{
			return;
		}

		if (iType == MSG_ID_TOUCH_EVENT)
		{
			mHandler.removeMessages(MSG_ID_TOUCH_EVENT);
			mEventFlag[CTL_TOUCH_DOWN] = 0;
			mEventFlag[CTL_TOUCH_UP] = 0;
			mEventFlag[CTL_TOUCH_MOVE] = 0;
			mEventFlag[CTL_MTOUCH_MOVE] = 0;
		}
		else if (iType == MSG_ID_KEY_EVENT)
		{
			mHandler.removeMessages(MSG_ID_KEY_EVENT);
			mEventFlag[CTL_KEY_DOWN] = 0;
			mEventFlag[CTL_KEY_UP] = 0;
		}
		else if ((iType >= MSG_ID_INIT_NAVI) && (iType <= MSG_ID_MAX))
		{
			mHandler.removeMessages(iType);
		}
	}

	public int getMainScreenState()
	{
		return mMainScreenState;
	}

	public void setMainScreenState(int state)
	{
		mMainScreenState = state;
	}

	/**
	 * Turns each MotionEvent into a control event, filters and throttles it, and sends it to the
	 * looper thread as MSG_ID_TOUCH_EVENT. In browse mode, taps on the map may be delayed 150 ms
	 * instead. Always returns true, so views under the activity never receive touches.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		int type = CTL_NONE;
		int code = 0;
		int param1, param2, param3, param4;

		param1 = param2 = param3 = param4 = 0;

		byte[] extra = null;

		// for touch event, message type, param1,param2 must save in global
		// variable,
		// ensure to get the real value when it is processed.

		int MESSAGE_LEN = 6 * 4;
		// Payload layout: six 4-byte ints holding length 24, type, x1, y1, x2, y2 at offsets 0 to
		// 20. The event code is not included.
		extra = new byte[MESSAGE_LEN];

		if (getMainScreenState() == MAIN_SCREEN_STATE_OFF)
		{
			mTouchEventType = CTL_NONE;
			mTouchLastEventType = CTL_NONE;
			return true;
		}
		else
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					type = CTL_TOUCH_DOWN;
					code = 0;
					param1 = (int) event.getX();
					param2 = (int) event.getY();
					break;

				case MotionEvent.ACTION_UP:
					if (getIsNeedFilterMoveMsg())
					{
						setIsNeedFilterMoveMsg(false);
					}

					type = CTL_TOUCH_UP;
					code = 0;
					param1 = (int) event.getX();
					param2 = (int) event.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					// Jitter filter: after a down, a move within 3 logical pixels of the last sent
					// point is dropped. With scale 1, a last point of (100,200) and a move to
					// (102,201) differ by 2 and 1, so the move is dropped.
					if ((mTouchEventType == CTL_TOUCH_DOWN) && (Math.abs((mIsScreenFittable ? event.getX() / MainView.msx : event.getX()) - mTouchLastEventParam1) < 3.0)
							&& (Math.abs((mIsScreenFittable ? event.getY() / MainView.msy : event.getY()) - mTouchLastEventParam2) < 3.0))
					{
						return true;
					}

					code = 0;
					param1 = (int) event.getX();
					param2 = (int) event.getY();
					if (event.getPointerCount() >= 2)
					{
						// While the map is already panning, a two-finger move is sent as a plain
						// single-pointer move; it is also dropped when move filtering is on.
						if (isMapMoving())
						{
							type = CTL_TOUCH_MOVE;
							param3 = 0;
							param4 = 0;
							if (getIsNeedFilterMoveMsg())
							{
								return true;
							}
							else
							{
								break;
							}
						}

						type = CTL_MTOUCH_MOVE;
						param3 = (int) event.getX(1);
						param4 = (int) event.getY(1);

						// Both pointers must lie on the map view, tested in logical coordinates,
						// or the pinch is dropped.
						if (mIsScreenFittable)
						{
							if (!isTouchOnMapView((int) (param1 / MainView.msx), (int) (param2 / MainView.msy))
									|| !isTouchOnMapView((int) (param3 / MainView.msx), (int) (param4 / MainView.msy)))
							{
								return true;
							}
						}
						else
						{
							if (!isTouchOnMapView(param1, param2) || !isTouchOnMapView(param3, param4))
							{
								return true;
							}
						}
					}
					else
					{
						type = CTL_TOUCH_MOVE;
						param3 = 0;
						param4 = 0;
						if (getIsNeedFilterMoveMsg())
						{
							return true;
						}
					}

					break;

				case MotionEvent.ACTION_CANCEL:
					if (getIsNeedFilterMoveMsg())
					{
						setIsNeedFilterMoveMsg(false);
					}
					type = CTL_TOUCH_UP;
					code = 0;

					param1 = (int) event.getX();
					param2 = (int) event.getY();
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_2_DOWN:
				case MotionEvent.ACTION_POINTER_3_DOWN:
					// A pointer-down starts a pinch only with at least two pointers and while the
					// map is not panning.
					if ((event.getPointerCount() < 2) || (isMapMoving()))
					{
						return true;
					}

					type = CTL_MTOUCH_MOVE;
					code = 0;
					param1 = (int) event.getX();
					param2 = (int) event.getY();
					param3 = (int) event.getX(1);
					param4 = (int) event.getY(1);

					if (mIsScreenFittable)
					{
						if (!isTouchOnMapView((int) (param1 / MainView.msx), (int) (param2 / MainView.msy))
								|| !isTouchOnMapView((int) (param3 / MainView.msx), (int) (param4 / MainView.msy)))
						{
							return true;
						}
					}
					else
					{
						if (!isTouchOnMapView(param1, param2) || !isTouchOnMapView(param3, param4))
						{
							return true;
						}
					}

					break;

				// Other actions are swallowed without being sent.
				default:
					return true;
			}

			// Coordinates are divided by the view scale and clamped only at the upper edge. For
			// example, with msx 1.25 a raw x of 1300 becomes 1040 and is clamped to 1023.
			synchronized (mTouchEventSyn)
			{
				mTouchEventType = type;
				mTouchEventCode = code;
				mTouchEventParam1 = param1;
				mTouchEventParam2 = param2;
				mTouchEventParam3 = param3;
				mTouchEventParam4 = param4;

				if (mIsScreenFittable)
				{
					mTouchEventParam1 = (int) (mTouchEventParam1 / MainView.msx);
					mTouchEventParam2 = (int) (mTouchEventParam2 / MainView.msy);
					mTouchEventParam3 = (int) (mTouchEventParam3 / MainView.msx);
					mTouchEventParam4 = (int) (mTouchEventParam4 / MainView.msy);

					if (mTouchEventParam1 >= mMainScrWidth)
					{
						mTouchEventParam1 = mMainScrWidth - 1;
					}

					if (mTouchEventParam2 >= mMainScrHeight)
					{
						mTouchEventParam2 = mMainScrHeight - 1;
					}

					if (mTouchEventParam3 >= mMainScrWidth)
					{
						mTouchEventParam3 = mMainScrWidth - 1;
					}

					if (mTouchEventParam4 >= mMainScrHeight)
					{
						mTouchEventParam4 = mMainScrHeight - 1;
					}
				}
			}

			// In browse mode, consecutive moves pass only when isMoveEffective allows them.
			if ((mTouchLastEventType == CTL_TOUCH_MOVE) && (mTouchEventType == CTL_TOUCH_MOVE) && !isMoveEffective() && isBrowseMode())
			{
				return true;
			}

			if ((type == CTL_TOUCH_UP) || (type == CTL_TOUCH_DOWN))
			{
				// Both downs and ups are gated on the pending touch-up count. Three or more queued
				// ups drop the new event.
				if (checkControlEventDispose(CTL_TOUCH_UP) >= 3)
				{
					return true;
				}
			}

			// While the peek lock is held, only a touch-up gets through, and only when the volume
			// slider is hidden.
			if ((getPeekControlLock() != 0) && ((type != CTL_TOUCH_UP) || isVolumeSliderVisible()))
			{
				return true;
			}

			// Touches off the map view fall through and are sent at once; on the map, downs and
			// ups are held for 150 ms.
			if (isBrowseMode())
			{
				// logic for deal the touch up and down event
				if (!isTouchOnMapView(mTouchEventParam1, mTouchEventParam2))
				{
				}
				else
				{
					// A second down while one is still cached sends the older down immediately, so
					// no down is lost. The older timer is then cancelled and this one is cached.
					if (type == CTL_TOUCH_DOWN)
					{
						// send cache touch down event to sdk
						if (touchDownTaskActived)
						{
							sendTouchDownEventInCache();
						}

						if (touchDownTaskActived && (touchDownTimerTask != null))
						{
							touchDownTimerTask.cancel();
							touchDownTaskActived = false;
						}
						mTouchCacheDownEventType = mTouchEventType;
						mTouchCacheDownEventCode = mTouchEventCode;
						mTouchCacheDownEventParam1 = mTouchEventParam1;
						mTouchCacheDownEventParam2 = mTouchEventParam2;
						mTouchCacheDownEventParam3 = mTouchEventParam3;
						mTouchCacheDownEventParam4 = mTouchEventParam4;

						// start task
						touchDownTimerTask = new TimerTask()
						{

							// Runs on the touchDownTimer thread. It only posts
							// MSG_ID_DELAY_SEND_TOUCH_DOWN, so the actual send happens on the
							// looper thread.
							@Override
							public void run()
							{
								Message msg = new Message();
								msg.what = MSG_ID_DELAY_SEND_TOUCH_DOWN;
								mHandler.sendMessage(msg);
								touchDownTaskActived = false;
							}
						};
						// No counter is raised while the event is cached; takeControlEventDispose
						// is called when the cached event is really sent.
						touchDownTimer.schedule(touchDownTimerTask, 150);
						touchDownTaskActived = true;
						return true;
					}
					else if (type == CTL_TOUCH_UP)
					{

						// send cache touch up event to sdk
						if (touchUpTaskActived)
						{
							sendTouchUpEventInCache();
						}

						if (touchUpTaskActived && (touchUpTimerTask != null))
						{
							touchUpTimerTask.cancel();
							touchUpTaskActived = false;
						}

						mTouchCacheUpEventType = mTouchEventType;
						mTouchCacheUpEventCode = mTouchEventCode;
						mTouchCacheUpEventParam1 = mTouchEventParam1;
						mTouchCacheUpEventParam2 = mTouchEventParam2;
						mTouchCacheUpEventParam3 = mTouchEventParam3;
						mTouchCacheUpEventParam4 = mTouchEventParam4;

						// start task
						touchUpTimerTask = new TimerTask()
						{

							@Override
							public void run()
							{
								Message msg = new Message();
								msg.what = MSG_ID_DELAY_SEND_TOUCH_UP;
								mHandler.sendMessage(msg);

								touchUpTaskActived = false;
							}
						};
						// Up events get the same 150 ms hold on their own timer.
						touchUpTimer.schedule(touchUpTimerTask, 150);
						touchUpTaskActived = true;
						return true;
					}
					else if (type == CTL_MTOUCH_MOVE)
					{
						// drop the cached touch down and touch up events
						if (touchDownTaskActived && (touchDownTimerTask != null))
						{
							// A pinch cancels both pending timers without sending the cached down
							// or up, so the tap that began the gesture is discarded.
							touchDownTimerTask.cancel();
							touchDownTaskActived = false;
						}

						if (touchUpTaskActived && (touchUpTimerTask != null))
						{
							touchUpTimerTask.cancel();
							touchUpTaskActived = false;
						}
					}
				}
			}
			NaviUtils.int2byte(MESSAGE_LEN, extra, 0);
			NaviUtils.int2byte(mTouchEventType, extra, 4);
			NaviUtils.int2byte(mTouchEventParam1, extra, 8);
			NaviUtils.int2byte(mTouchEventParam2, extra, 12);
			NaviUtils.int2byte(mTouchEventParam3, extra, 16);
			NaviUtils.int2byte(mTouchEventParam4, extra, 20);
			// The counter is raised before sending. If the send fails, packAndSendMessage lowers
			// it again, which keeps the count balanced.
			takeControlEventDispose(mTouchEventType);
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_TOUCH_EVENT, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), extra);

			// Only events that were actually sent update the last-event fields used by the
			// filters.
			mTouchLastEventType = mTouchEventType;
			mTouchLastEventCode = mTouchEventCode;
			mTouchLastEventParam1 = mTouchEventParam1;
			mTouchLastEventParam2 = mTouchEventParam2;
			mTouchLastEventParam3 = mTouchEventParam3;
			mTouchLastEventParam4 = mTouchEventParam4;
		}

		return true;
	}

	/**
	 * Sends the cached down as a normal touch message and makes it the last sent event. It runs on
	 * the UI thread when a newer down flushes it, or on the looper thread after the timer. Unlike
	 * the up variant, it leaves the current-touch fields unchanged.
	 */
	public void sendTouchDownEventInCache()
	{
		int MESSAGE_LEN = 6 * 4;
		byte[] extra = new byte[MESSAGE_LEN];

		NaviUtils.int2byte(MESSAGE_LEN, extra, 0);
		NaviUtils.int2byte(mTouchCacheDownEventType, extra, 4);
		NaviUtils.int2byte(mTouchCacheDownEventParam1, extra, 8);
		NaviUtils.int2byte(mTouchCacheDownEventParam2, extra, 12);
		NaviUtils.int2byte(mTouchCacheDownEventParam3, extra, 16);
		NaviUtils.int2byte(mTouchCacheDownEventParam4, extra, 20);
		takeControlEventDispose(mTouchCacheDownEventType);
		mNaviMsgWrapper.packAndSendMessage(MSG_ID_TOUCH_EVENT, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), extra);
		mTouchLastEventType = mTouchCacheDownEventType;
		mTouchLastEventCode = mTouchCacheDownEventCode;
		mTouchLastEventParam1 = mTouchCacheDownEventParam1;
		mTouchLastEventParam2 = mTouchCacheDownEventParam2;
		mTouchLastEventParam3 = mTouchCacheDownEventParam3;
		mTouchLastEventParam4 = mTouchCacheDownEventParam4;
	}

	/**
	 * Sends the cached up and also writes it into the current-touch fields under the lock, so
	 * peekControlEvent then reports the up rather than a later state.
	 */
	public void sendTouchUpEventInCache()
	{

		int MESSAGE_LEN = 6 * 4;
		byte[] extra = new byte[MESSAGE_LEN];

		NaviUtils.int2byte(MESSAGE_LEN, extra, 0);
		NaviUtils.int2byte(mTouchCacheUpEventType, extra, 4);
		NaviUtils.int2byte(mTouchCacheUpEventParam1, extra, 8);
		NaviUtils.int2byte(mTouchCacheUpEventParam2, extra, 12);
		NaviUtils.int2byte(mTouchCacheUpEventParam3, extra, 16);
		NaviUtils.int2byte(mTouchCacheUpEventParam4, extra, 20);
		takeControlEventDispose(mTouchCacheUpEventType);
		mNaviMsgWrapper.packAndSendMessage(MSG_ID_TOUCH_EVENT, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), extra);

		synchronized (mTouchEventSyn)
		{
			mTouchEventType = mTouchCacheUpEventType;
			mTouchEventCode = 0;
			mTouchEventParam1 = mTouchCacheUpEventParam1;
			mTouchEventParam2 = mTouchCacheUpEventParam2;
			mTouchEventParam3 = mTouchCacheUpEventParam3;
			mTouchEventParam4 = mTouchCacheUpEventParam4;
		}

		mTouchLastEventType = mTouchCacheUpEventType;
		mTouchLastEventCode = mTouchCacheUpEventCode;
		mTouchLastEventParam1 = mTouchCacheUpEventParam1;
		mTouchLastEventParam2 = mTouchCacheUpEventParam2;
		mTouchLastEventParam3 = mTouchCacheUpEventParam3;
		mTouchLastEventParam4 = mTouchCacheUpEventParam4;
	}

	/**
	 * A browse-mode move counts only if at least 100 ms have passed since the last move that
	 * counted and it moved 20 or more logical pixels on an axis. For example, last (100,100), now
	 * (115,130), after 150 ms: y moved 30, so it returns true and the time is recorded. At 50 ms
	 * it returns false.
	 */
	boolean isMoveEffective()
	{
		long curTimeMillion = System.currentTimeMillis();
		int xMoved = Math.abs(mTouchEventParam1 - mTouchLastEventParam1);
		int yMoved = Math.abs(mTouchEventParam2 - mTouchLastEventParam2);
		if ((curTimeMillion - mLastMoveTimeMillion < 100) || ((xMoved < 20) && (yMoved < 20)))
		{
			return false;
		}

		mLastMoveTimeMillion = curTimeMillion;
		return true;
	}

	/**
	 * Sends key down and up as three-int payloads of length 12, type and key code. Home and volume
	 * keys go to the default dispatch; every other key is consumed even when dropped.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		byte[] extra = null;

		int MESSAGE_LEN = 3 * 4;
		// The payload holds length, type and key code at offsets 0, 4 and 8.
		extra = new byte[MESSAGE_LEN];

		if (getMainScreenState() == MAIN_SCREEN_STATE_OFF)
		{
			mKeyEventType = CTL_NONE;
			return true;
		}
		else
		{
			// home and volume keys are left to the system
			if (KeyEvent.KEYCODE_HOME == event.getKeyCode() || KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode() || KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode())
			{
				return super.dispatchKeyEvent(event);
			}
			
			switch (event.getAction())
			{
				case KeyEvent.ACTION_DOWN:
					mKeyEventType = CTL_KEY_DOWN;
					mKeyEventCode = event.getKeyCode();
					mKeyEventParam1 = 0;
					mKeyEventParam2 = 0;
					// Auto-repeat downs are swallowed, so holding a key sends a single down.
					if (event.getRepeatCount() > 0)
					{
						return true;
					}

					// Three or more queued key-downs drop the new one.
					if (checkControlEventDispose(CTL_KEY_DOWN) >= 3)
					{
						return true;
					}

					break;

				case KeyEvent.ACTION_UP:
					mKeyEventType = CTL_KEY_UP;
					mKeyEventCode = event.getKeyCode();
					mKeyEventParam1 = 0;
					mKeyEventParam2 = 0;

					if (checkControlEventDispose(CTL_KEY_UP) >= 3)
					{
						return true;
					}

					break;

				default:
					return true;
			}

			NaviUtils.int2byte(MESSAGE_LEN, extra, 0);
			NaviUtils.int2byte(mKeyEventType, extra, 4);
			NaviUtils.int2byte(mKeyEventCode, extra, 8);
			takeControlEventDispose(mKeyEventType);
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_KEY_EVENT, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), extra);
		}

		return true;
	}

	// count of control events per type that have been sent to the main
	// thread and not yet processed; used to throttle new events.

	public synchronized int takeControlEventDispose(int evtType)
	{
		if (evtType > CTL_NONE && evtType < CTL_TOTAL)
		{
			++mEventFlag[evtType];
			return 0;
		}

		return -1;
	}

	/**
	 * Called on the looper thread after native handling, or by packAndSendMessage when a send
	 * fails. Types outside 1 to 6 return -1 and change nothing.
	 */
	public synchronized int giveControlEventDispose(int evtType)
	{
		if (evtType > CTL_NONE && evtType < CTL_TOTAL)
		{
			--mEventFlag[evtType];
			return 0;
		}
		return -1;
	}

	/**
	 * Returns the current pending count for a type, or -1 for a type outside 1 to 6.
	 */
	public int checkControlEventDispose(int evtType)
	{
		if (evtType > CTL_NONE && evtType < CTL_TOTAL)
		{
			return mEventFlag[evtType];
		}
		return -1;
	}

	public void setIsNeedFilterMoveMsg(boolean b)
	{
		mIsNeedFilterMoveMsg = b;
	}

	public boolean getIsNeedFilterMoveMsg()
	{
		return mIsNeedFilterMoveMsg;
	}

	public void setPeekControlLock(int flag)
	{
		mPeekControlLock = flag;
	}

	public int getPeekControlLock()
	{
		return mPeekControlLock;
	}

	public void setListScrollLock(int flag)
	{
		mListScrollLock = flag;
	}

	public int getListScrollLock()
	{
		return mListScrollLock;
	}

	/**
	 * Copies the current touch into params as type, code, x1, y1, x2, y2 and returns 0. It returns
	 * -1 when the card is removed, when params holds fewer than six slots, or when no touch is
	 * pending. It does not clear the event.
	 */
	public int peekControlEvent(int[] params)
	{
		int ret = -1;

		// no control events are reported while the SD card is removed
		if (CldCardRemovedWarning.isSDCardRemoved())
		{
			return ret;
		}
		if ((params.length < 6) || (mTouchEventType == CTL_NONE))
		{
			return ret;
		}

		synchronized (mTouchEventSyn)
		{
			params[0] = mTouchEventType;
			params[1] = mTouchEventCode;
			params[2] = mTouchEventParam1;
			params[3] = mTouchEventParam2;
			params[4] = mTouchEventParam3;
			params[5] = mTouchEventParam4;
			ret = 0;
		}

		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (mNaviMsgWrapper != null)
		{
			// Re-sends a resume message to the looper thread after a configuration change.
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_RESUME_NAVI, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), null);
		}
	}

	/**
	 * Stops any previous monitor first, so at most one monitor thread runs.
	 */
	public void startSystemTimeMonitor()
	{
		stopSystemTimeMonitor();
		isSystemTimeMonitorRun = true;
		mSystemTimeMonitorThread = new Thread(new SystemTimeMonitorRunnable());
		mSystemTimeMonitorThread.start();
	}

	public void stopSystemTimeMonitor()
	{
		if ((mSystemTimeMonitorThread != null) && mSystemTimeMonitorThread.isAlive())
		{
			isSystemTimeMonitorRun = false;
			try
			{
				// The join can take up to the monitor's one-second sleep before the loop sees the
				// cleared flag.
				mSystemTimeMonitorThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		mSystemTimeMonitorThread = null;
	}

	// a positive delay repeats the timer, a zero delay fires it once
	public int startTimer(int timerId, int delay)
	{
		// Ids must be 0 to 149 and the delay must be at least 0, or -1 is returned. An existing
		// timer with the same id is replaced. For example, startTimer(5, 200) ticks every 200 ms
		// starting 200 ms from now.
		if ((timerId < TIMER_ID_BASE) || (timerId >= TIMER_ID_MAX) || (delay < 0))
		{
			return -1;
		}

		stopTimer(timerId);
		mTimerTasks[timerId] = new NaviTimerTask(timerId, delay);
		if (delay > 0)
		{
			mTimer.schedule(mTimerTasks[timerId], delay, delay);
		}
		else if (delay == 0)
		{
			mTimer.schedule(mTimerTasks[timerId], delay);
		}

		return 0;
	}

	public int stopTimer(int timerId)
	{
		if ((timerId < TIMER_ID_BASE) || (timerId >= TIMER_ID_MAX))
		{
			return -1;
		}

		// Only a task still marked active is cancelled and cleared; an out-of-range id returns -1.
		if ((mTimerTasks[timerId] != null) && mTimerTasks[timerId].mActived)
		{
			mTimerTasks[timerId].cancel();
			mTimerTasks[timerId] = null;
		}

		return 0;
	}

	/**
	 * Reschedules every active timer with its saved delay. java.util.Timer schedules against
	 * System.currentTimeMillis, so after the clock jumps back, existing schedules would stall
	 * until the clock caught up again.
	 */
	public void resetTimer()
	{
		for (int timerId = TIMER_ID_BASE; timerId < TIMER_ID_MAX; timerId++)
		{
			if ((mTimerTasks[timerId] != null) && mTimerTasks[timerId].mActived)
			{
				int delay = mTimerTasks[timerId].mdelay;
				mTimerTasks[timerId].cancel();
				mTimerTasks[timerId] = null;
				startTimer(timerId, delay);
			}
		}
	}

	// copies the card path into buffer; returns its length, -3 if buffer is too small
	public int getExternalStoragePath(byte[] buffer, int length)
	{
		// Nothing is written past the path bytes and no terminator is added; the caller relies on
		// the returned length. For example, a 20-byte path with length 16 returns -3 and leaves
		// the buffer unchanged.
		int ret = -1;

		String path = mNaviPath.getNaviOneCardPath();
		if (path == null)
		{
			return ret;
		}

		byte[] temp;
		try
		{
			temp = path.getBytes("ASCII");

			if (length < temp.length)
			{
				ret = -3;
				return ret;
			}

			System.arraycopy(temp, 0, buffer, 0, temp.length);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return ret;
		}

		ret = temp.length;
		return ret;
	}

	public int popupDialog(int id, int type, String title, String content)
	{
		// Both close calls post removeDialog to the UI thread before the Runnable below, so the
		// old dialog is removed before the new one is built.
		closeDialog(DIALOG_ID_MESSAGE);
		closeDialog(DIALOG_ID_PROGRESS);

		mDialogId = id;
		mDialogType = type;
		mDialogTitle = title;
		mDialogContent = content;

		// Builds the dialog on the UI thread. showDialog then calls onCreateDialog, which returns
		// the newly built instance because removeDialog dropped the managed copy.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch (mDialogId)
				{
					case DIALOG_ID_MESSAGE:
						mMessageDialog = new AlertDialog.Builder(MainActivity.this).create();
						mMessageDialog.setIcon(R.drawable.message_dialog_icon);
						mMessageDialog.setTitle(mDialogTitle);
						mMessageDialog.setMessage(mDialogContent);
						mMessageDialog.setCancelable(false);

						switch (mDialogType)
						{
							case DIALOG_TYPE_COMMON:
								mMessageDialog.setButton("\u786e\u5b9a", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
									}
								});
								// A common dialog reports 1 to native code however it is
								// dismissed, whether by the button or otherwise.
								mMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog)
									{
										messageDialogCallback(1);
									}
								});
								showDialog(mDialogId);
								return;

							case DIALOG_TYPE_GPS_SETTING:
								// The GPS-setting dialog's first button reports 0 and its second
								// reports 1.
								mMessageDialog.setButton("\u786e\u5b9a", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										messageDialogCallback(0);
									}
								});
								mMessageDialog.setButton2("\u53d6\u6d88", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										messageDialogCallback(1);
									}
								});
								showDialog(mDialogId);
								return;

							default:
								showDialog(mDialogId);
								return;
						}

					case DIALOG_ID_PROGRESS:
						// A progress dialog falls through to the shared showDialog call below.
						mProgressDialog = new ProgressDialog(MainActivity.this);
						mProgressDialog.setTitle(mDialogTitle);
						mProgressDialog.setMessage(mDialogContent);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setCancelable(false);
						break;

					default:
						break;
				}

				showDialog(mDialogId);
			}
		});

		return 0;
	}

	public int closeDialog(int id)
	{
		boolean validflag = false;

		switch (id)
		{
			case DIALOG_ID_MESSAGE:
				validflag = true;
				break;

			case DIALOG_ID_PROGRESS:
				validflag = true;
				break;

			default:
				break;
		}

		if (!validflag)
		{
			return -1;
		}

		// Only ids 0 and 1 are accepted; any other id returns -1. Removal is posted to the UI
		// thread, as removeDialog requires.
		mDialogId = id;
		final int dialogId = id;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(dialogId);
			}
		});

		return 0;
	}

	/**
	 * Returns the instance prepared by popupDialog for the managed-dialog mechanism; an unknown id
	 * yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_ID_MESSAGE:
				return mMessageDialog;

			case DIALOG_ID_PROGRESS:
				return mProgressDialog;

			default:
				return null;
		}
	}

	public void StartHomeIntent()
	{
		// Queued touch and key messages are removed, and their counters reset, before moving to
		// the home screen.
		removeMessage(MSG_ID_TOUCH_EVENT);
		removeMessage(MSG_ID_KEY_EVENT);

		Intent homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
	}

	public static boolean getIsScreenFittable()
	{
		return mIsScreenFittable;
	}

	public static boolean getIs3DAEncry()
	{
		return mIs3DAEncry;
	}

	// copies the package name into buffer; returns its length, -3 if buffer is too small
	public int getCurPackageName(byte[] buffer, int length)
	{
		// Same convention as getExternalStoragePath: it returns the ASCII length, -3 for a short
		// buffer, or -1 if the package lookup or encoding fails.
		int ret = -1;

		String packageName;
		try
		{
			packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
			if (packageName == null)
			{
				return ret;
			}
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
			return ret;
		}

		byte[] temp;
		try
		{
			temp = packageName.getBytes("ASCII");

			if (length < temp.length)
			{
				ret = -3;
				return ret;
			}

			System.arraycopy(temp, 0, buffer, 0, temp.length);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return ret;
		}

		ret = temp.length;
		return ret;
	}

	public boolean isAppOnForeground()
	{
		if (mView != null)
		{
			// Reflects the view's surfaceOnForeGround flag; it is false once the view has been
			// freed.
			return mView.surfaceOnForeGround;
		}
		return false;
	}

	public class FeigeTncMesReceiver extends BroadcastReceiver
	{
		public static final String ACTION_TNC_RESULT = "CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE";
		public static final String MSG_KEY_TNC_RESULT = "MSG_ID_CALL_CUSTOMER_SERVICE_RESULT";
		public static final String ACTION_TNC_CONNECTED = "CLD.NAVI.MSG.NOTIFY_SERVICE_CONNECTED";
		public static final String MSG_KEY_TNC_CONNECTED = "MSG_ID_NOTIFY_SERVICE_CONNECTED";

		public FeigeTncMesReceiver()
		{

		}

		/**
		 * A result intent is forwarded only if it carries MSG_KEY_TNC_RESULT; a missing extra
		 * reads as -99 and is ignored. A connected notice is always forwarded with value 1.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String mes_key = null;
			int mes_ret = -99;
			Log.d("NaviOne", "Action - " + intent.getAction());
			if (intent.getAction().equals(ACTION_TNC_RESULT))
			{
				mes_key = MSG_KEY_TNC_RESULT;
				mes_ret = intent.getIntExtra(mes_key, -99);
				if (mes_ret != -99)
				{
					ChangeAndSentFeigeTncMessage2Navi(mes_key, mes_ret);
				}
			}
			else if (intent.getAction().equals(ACTION_TNC_CONNECTED))
			{
				mes_key = MSG_KEY_TNC_CONNECTED;
				mes_ret = 1;
				ChangeAndSentFeigeTncMessage2Navi(mes_key, mes_ret);
			}

		}

		// forwards the tnc result to the navi main thread
		public void ChangeAndSentFeigeTncMessage2Navi(String meskey, int mesret)
		{
			// Encodes the key as 0 for a result and 1 for a connected notice. For example, result
			// 3 becomes the payload [12, 0, 3]. A key that is neither, or a value of -1, is not
			// sent.
			int ikey = -1;
			int imes = -1;
			if (meskey != null)
			{
				if (meskey.equals(MSG_KEY_TNC_RESULT))
				{
					ikey = 0;
					imes = mesret;
					System.out.println("MSG_ID_TNC_RET_MES_EVENT--->CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE一键通返回值" + mesret);
				}
				else if (meskey.equals(MSG_KEY_TNC_CONNECTED))
				{
					ikey = 1;
					imes = mesret;
					System.out.println("MSG_ID_TNC_RET_MES_EVENT--->CLD.NAVI.MSG.NOTIFY_SERVICE_CONNECTED一键通挂断消息");
				}

				if ((ikey != -1) && (imes != -1))
				{
					// uniform use same MESSAGE_LEN at devices
					int MESSAGE_LEN = 3 * 4;
					byte[] extra = new byte[MESSAGE_LEN];

					NaviUtils.int2byte(MESSAGE_LEN, extra, 0);
					NaviUtils.int2byte(ikey, extra, 4);
					NaviUtils.int2byte(imes, extra, 8);
					mNaviMsgWrapper.packAndSendMessage(MSG_ID_TNC_RET_MES_EVENT, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), extra);
				}
			}
		}

	}

	// for naviutil
	public class ActivityStatusReceiver extends BroadcastReceiver
	{
		public static final String ACTION = "android.NaviOne.ActivityStatus";

		public ActivityStatusReceiver()
		{

		}

		/**
		 * APPEAR broadcasts a start request only when the view is not in the foreground; HIDE goes
		 * to the home screen only when it is. Other commands do nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{

			if (intent.getAction().equals(ACTION))
			{
				String command = intent.getStringExtra("CMD");
				if (command != null)
				{
					if (command.equals("APPEAR"))
					{
						if (!isAppOnForeground())
						{
							Intent in = new Intent("android.NaviOne.AutoStartReceiver");
							in.putExtra("CMD", "Start");
							sendBroadcast(in);
						}
					}
					else if (command.equals("HIDE"))
					{
						if (isAppOnForeground())
						{
							StartHomeIntent();
						}
					}
				}
			}
		}
	}

	public class InteractiveStdLightReceiver extends BroadcastReceiver
	{
		private static final String ACTION_NAME = "android.NaviOne.CldStdLightReceiver";
		private static final String CLD_LIGHT = "CLDLIGHT";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Builds a [12, type, value] payload. MODE_DAY sends value 0 and MODE_NIGHT sends
			// value 1, both as message type 2; any other value sends nothing.
			int msgType = eCLD_BIGLIGHT_MESTYPE;
			int param = 0;

			int MESSAGE_LEN = 3 * 4;
			byte[] extra = new byte[MESSAGE_LEN];

			NaviUtils.int2byte(MESSAGE_LEN, extra, 0);

			if (intent.getAction().equals(ACTION_NAME))
			{
				String bufferStr = intent.getStringExtra(CLD_LIGHT);
				if ("MODE_DAY".equals(bufferStr))
				{
					NaviUtils.int2byte(bufferStr.length(), extra, 4);

					msgType = eCLD_BIGLIGHT_MESTYPE;
					param = eCLD_BIGLIGHT_DAY;
					NaviUtils.int2byte(MESSAGE_LEN, extra, 0);
					NaviUtils.int2byte(msgType, extra, 4);
					NaviUtils.int2byte(param, extra, 8);
					mNaviMsgWrapper.packAndSendMessage(MSG_ID_COMMON_MES_EVENT, android.os.Process.myTid(), mNaviMsgWrapper.getMainThreadId(), extra);
				}
				else if ("MODE_NIGHT".equals(bufferStr))
				{
					NaviUtils.int2byte(bufferStr.length(), extra, 4);

					msgType = eCLD_BIGLIGHT_MESTYPE;
					param = eCLD_BIGLIGHT_NIGHT;
					NaviUtils.int2byte(MESSAGE_LEN, extra, 0);
					NaviUtils.int2byte(msgType, extra, 4);
					NaviUtils.int2byte(param, extra, 8);
					mNaviMsgWrapper.packAndSendMessage(MSG_ID_COMMON_MES_EVENT, android.os.Process.myTid(), mNaviMsgWrapper.getMainThreadId(), extra);
				}
			}
		}

	}

	private class CreateMainViewThreadCallback implements MainView.CreateThreadCallback
	{

		@Override
		public void createMainViewThread()
		{
			// start thread to do all navi things
			if (mMainViewThread == null)
			{
				mMainViewThread = new MainViewThread();

				// Requests a 200 * 256 = 51200-byte stack. The thread is put in mThreadGroup and
				// named "MainThread".
				mMainThread = new Thread(mThreadGroup, mMainViewThread, "MainThread", 200 * 256); // stack size 50k
				mMainThread.start();
			}
		}

	}

	private class GPSLocationRegisterCallback implements NaviLocation.GPSRegisterCallback
	{

		@Override
		public void registerGPS(final LocationManager locationManager, final GpsStatus.Listener gpsStatusListener, final String provider, final long minTime, final float minDistance, final LocationListener locationListener, final CountDownLatch latch)
		{
			// Registration is done on the UI thread, which has a Looper that LocationManager can
			// deliver updates on.
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						if ((locationManager != null) && (gpsStatusListener != null) && (locationListener != null))
						{
							locationManager.addGpsStatusListener(gpsStatusListener);
							locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
						}
					}
					catch (Exception e)
					{
						Log.e("NaviOne", "requestLocationUpdates", e);
					}
					finally
					{
						// The latch is counted down in finally, so a waiting caller is released
						// even if registration throws or is skipped.
						if (latch != null)
						{
							latch.countDown();
						}
					}
				}

			});
		}

	}

	public class MainViewThread implements Runnable
	{

		@Override
		public void run()
		{
			// GL setup and teardown both run on this thread, which owns the rendering context.
			mView.gl = mView.initGL();

			// Looper.prepare must come before the Handler is created, so the handler binds to this
			// thread's queue.
			Looper.prepare();
			mHandler = new NaviMainHandler();
			
			// Init is queued ahead of resume, so native code is initialised before its first
			// resume.
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_INIT_NAVI, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), null);
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_RESUME_NAVI, mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), null);
			// Blocks until the handler quits the looper when native code returns 2; only then does
			// GL teardown run.
			Looper.loop();
			// deinitialize all application resource before exit.
			mView.deinitGL();
			mView.gl = null;
		}
	}

	public class NaviMainExitReceiver extends BroadcastReceiver
	{
		private static final String ACTION_NAME = "android.NaviOne.AutoExitReceiver";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ACTION_NAME))
			{
				finish();
			}
		}
	}

	/**
	 * Passes every message to native code, then does the Java-side follow-up for that message id.
	 * mActive turns false when the looper is quit, which stops packAndSendMessage from queuing.
	 */
	public class NaviMainHandler extends Handler
	{
		public boolean mActive = false;

		NaviMainHandler()
		{
			mActive = true;
		}

		@Override
		public void handleMessage(Message msg)
		{
			int ret = -1;

			byte[] extra = null;

			Bundle b = (Bundle) msg.obj;

			CustomLatch latch = null;

			if (b != null)
			{
				extra = b.getByteArray("extra");
				// For an upload-parameter request, kuid, session and mGpsDataParam are cleared
				// before native code runs, so it fills them from scratch.
				if (msg.what == MSG_ID_GET_UPPOSION_PARAMS)
				{
					latch = (CustomLatch) b.getSerializable("CustomLatch");
					clearUpParams();
				}	
			}
			ret = mainThreadEventHandler(msg.what, msg.arg1, msg.arg2, extra);

			// The event type is read from payload offset 4, and its counter is lowered after
			// native handling.
			if (msg.what == MSG_ID_KEY_EVENT)
			{
				int evtType = NaviUtils.byte2int(extra, 4);
				giveControlEventDispose(evtType);
			}
			else if (msg.what == MSG_ID_TOUCH_EVENT)
			{
				int evtType = NaviUtils.byte2int(extra, 4);
				giveControlEventDispose(evtType);

				// Once an up is handled, any touch messages still queued are discarded and their
				// counters zeroed.
				if (evtType == CTL_TOUCH_UP)
				{
					removeMessage(MSG_ID_TOUCH_EVENT);
				}
			}
			else if (msg.what == MSG_ID_TIMER_EVENT)
			{
				// Marking the timer executed lets its NaviTimerTask post the next tick.
				int timerId = NaviUtils.byte2int(extra, 4);
				if (mTimerTasks[timerId] != null)
				{
					mTimerTasks[timerId].mExecuted = true;
				}
			}
			else if (msg.what == MSG_ID_INIT_NAVI)
			{
				if (ret == 0)
				{
					mIsInitOK = true;
					mNaviState = NaviState.inited;
				}
			}
			else if (msg.what == MSG_ID_DELAY_SEND_TOUCH_DOWN)
			{
				// Sends the cached event from the looper thread; its own timer has already cleared
				// the active flag.
				sendTouchDownEventInCache();
			}
			else if (msg.what == MSG_ID_DELAY_SEND_TOUCH_UP)
			{
				sendTouchUpEventInCache();
			}
			else if (msg.what == MSG_ID_GET_UPPOSION_PARAMS && latch != null)
			{
				latch.countDown();
			}

			// A return of 1 asks for a full shutdown through finish, which must run on the UI
			// thread.
			if (ret == 1)
			{
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						finish();
					}
				});
			}
			else if (ret == 2)
			{
				mActive = false;
				this.getLooper().quit();
			}

			// Drops the payload from the bundle once it has been used.
			if (b != null)
			{
				b.remove("extra");
			}
		}
	}

	public enum NaviState
	{
		uninit, initing, inited
	}

	public class NaviMsgWrapper
	{
		public int getAppThreadId()
		{
			return mAppThreadId;
		}

		public int getMainThreadId()
		{
			return mMainThreadId;
		}

		/**
		 * Returns 0 only when the message is queued. That needs an active handler and a target
		 * equal to mMainThreadId. When no handler is active, a touch or key event's counter is
		 * lowered again, undoing the rise made before sending.
		 */
		public int packAndSendMessage(int msgId, int from, int to, byte[] extra)
		{
			int ret = -1;
			Message msg;
			Bundle b = null;

			if (extra != null)
			{
				b = new Bundle();
				b.putByteArray("extra", extra);
			}

			if ((mHandler != null) && (mHandler.mActive))
			{
				if (to == mMainThreadId)
				{
					if ((mHandler != null) && (mHandler.mActive))
					{
						msg = mHandler.obtainMessage(msgId, from, to, b);
						mHandler.sendMessage(msg);

						ret = 0;
					}
				}
			}
			else
			{
				if ((msgId == MSG_ID_KEY_EVENT) || (msgId == MSG_ID_TOUCH_EVENT))
				{
					int eveType = NaviUtils.byte2int(extra, 4);
					giveControlEventDispose(eveType);
				}
			}

			return ret;
		}
		
		/**
		 * Same as the other overload, but a bundle is always created so the latch can travel with
		 * it.
		 */
		public int packAndSendMessage(int msgId, int from, int to, byte[] extra, CustomLatch latch)
		{
			int ret = -1;
			Message msg;
			Bundle b = new Bundle();

			if (extra != null)
			{				
				b.putByteArray("extra", extra);
			}
			
			if ( latch != null )
			{				
				b.putSerializable("CustomLatch", latch);
			}

			if ((mHandler != null) && (mHandler.mActive))
			{
				if (to == mMainThreadId)
				{
					if ((mHandler != null) && (mHandler.mActive))
					{
						msg = mHandler.obtainMessage(msgId, from, to, b);
						mHandler.sendMessage(msg);

						System.out.println("kldtest---packAndSendMessage--1-from="+from+",to="+to);
						ret = 0;
					}
				}
			}
			else
			{
				if ((msgId == MSG_ID_KEY_EVENT) || (msgId == MSG_ID_TOUCH_EVENT))
				{
					int eveType = NaviUtils.byte2int(extra, 4);
					giveControlEventDispose(eveType);
				}
			}

			return ret;
		}
	}

	public class NaviTimerTask extends TimerTask
	{
		int mTimerId = -1;
		boolean mActived = false;
		boolean mExecuted = false;
		int mdelay = 0;

		/**
		 * mExecuted starts true so the first tick can be sent.
		 */
		public NaviTimerTask(int timerId, int delay)
		{
			mTimerId = timerId;
			mActived = true;
			mExecuted = true;
			mdelay = delay;
		}

		@Override
		public void run()
		{
			int MESSAGE_LEN = 8;

			byte[] extra = new byte[MESSAGE_LEN];

			// Each tick clears mExecuted, and the handler sets it back after native code processes
			// the tick. So each timer has at most one tick queued. For example, a 100 ms timer
			// whose tick takes 250 ms to handle skips the ticks at 200 and 300 ms.
			if ((mTimerId != -1) && (mActived) && (mExecuted))
			{
				mExecuted = false;

				NaviUtils.int2byte(MESSAGE_LEN, extra, 0);
				NaviUtils.int2byte(mTimerId, extra, 4);

				mNaviMsgWrapper.packAndSendMessage(MSG_ID_TIMER_EVENT, android.os.Process.myTid(), mNaviMsgWrapper.getMainThreadId(), extra);
			}
		}
	}

	public class RouteCancelReceiver extends BroadcastReceiver
	{

		public static final String ACTION = "android.NaviOne.RouteCancel";

		public RouteCancelReceiver()
		{

		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ACTION))
			{
			}
		}
	}

	/**
	 * Polls the wall clock once a second. The first pass compares against 0, which gives a large
	 * positive interval, so no reset occurs. A backward jump gives a negative interval and
	 * reschedules the timers.
	 */
	class SystemTimeMonitorRunnable implements Runnable
	{
		long interval = 0;

		@Override
		public void run()
		{
			while (MainActivity.this.isSystemTimeMonitorRun)
			{
				currentSystemTime = System.currentTimeMillis();
				interval = currentSystemTime - lastSystemTime;

				// The current reading is stored as the base for the next check.
				lastSystemTime = currentSystemTime;

				// system time moved backwards, reschedule the timers
				if (interval < 0)
				{
					resetTimer();

				}
				NaviUtils.sleepThread(1000);
			}
		}
	}

	/**
	 * Sends the same start request that ActivityStatusReceiver sends on APPEAR.
	 */
	protected void showNavi()
	{
		Intent intent = new Intent("android.NaviOne.AutoStartReceiver");
		intent.putExtra("CMD", "Start");
		sendBroadcast(intent);
	}

	// warn that the map card is missing and close the activity
	public void CardNonexistWarningPopDialog()
	{
		// The key listener consumes every key, including back, so the dialog can only be left
		// through its button, which finishes the activity.
		new AlertDialog.Builder(this).setTitle("\u6ce8\u610f").setIcon(R.drawable.message_dialog_icon).setMessage("\u5730\u56fe\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8bf7\u63d2\u5165\u5730\u56fe\u5361!").setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				return true;
			}
		}).setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

				finish();
			}
		}).show();
	}

	// notify listeners that the activity is exiting
	public void sendExitBroadcast()
	{

		Intent intent = new Intent(ACTIVITY_STATUS_ACTION_NAME);
		intent.putExtra("Status", "Exit");
		this.sendBroadcast(intent);
	}

	// notify listeners that the activity has started
	public void sendStartupBroadcast()
	{

		Intent intent = new Intent(ACTIVITY_STATUS_ACTION_NAME);
		intent.putExtra("Status", "Startup");
		this.sendBroadcast(intent);
	}

	// notify listeners that the activity moved to the foreground
	public void sendForegroundBroadcast()
	{

		Intent intent = new Intent(ACTIVITY_STATUS_ACTION_NAME);
		intent.putExtra("Status", "Foreground");
		this.sendBroadcast(intent);
	}

	// notify listeners that the activity moved to the background
	public void sendBackgroundBroadcast()
	{

		Intent intent = new Intent(ACTIVITY_STATUS_ACTION_NAME);
		intent.putExtra("Status", "Background");
		this.sendBroadcast(intent);
	}

	/**
	 * Returns the external storage path when mounted; otherwise it shows a toast and returns null.
	 */
	private String getPrimitiveExternalStorage()
	{
		String primitiveExternalStoragePath = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			File sdcardFile = Environment.getExternalStorageDirectory();
			primitiveExternalStoragePath = sdcardFile.getAbsolutePath();
		}
		else
		{
			Toast.makeText(getBaseContext(), "ExternalStorage is not mounted", Toast.LENGTH_LONG).show();
		}
		return primitiveExternalStoragePath;
	}

	/**
	 * For one specific phone model a fixed path is used; otherwise NaviUserInfo under external
	 * storage is used. A plain file with that name is deleted and replaced by a directory. The
	 * method returns null when storage is not mounted.
	 */
	public String getParameterDirectory()
	{
		String filePath = null;
		if (NaviPhone.getPhoneModel().equals("QROi_X1_S"))
		{
			File file = new File("/sdcard/NaviOne");
			if (file.exists())
			{
				if (file.isFile())
				{
					file.delete();
					file.mkdir();
				}
			}
			else
			{
				file.mkdir();
			}

			filePath = file.getAbsolutePath();
		}
		else
		{
			String path = getPrimitiveExternalStorage();
			if ((path != null))
			{
				File file = new File(path + "/NaviUserInfo");
				if (file.exists())
				{
					if (file.isFile())
					{
						file.delete();
						file.mkdir();
					}
				}
				else
				{
					file.mkdir();
				}

				filePath = file.getAbsolutePath();
			}
		}

		return filePath;
	}

	public static int getAndroidSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	public static boolean needChangeParameterDirectory()
	{
		// True on API 19 (KitKat) and above, or on the same phone model that getParameterDirectory
		// treats specially.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) || NaviPhone.getPhoneModel().equals("QROi_X1_S");
	}

	public String getCertificateMD5()
	{
		return CldPackage.getSignature(this).MD5;
	}

	public void sendDestNameBroadcast(String destName)
	{
		Intent intent = new Intent("android.NaviOne.DestName");
		intent.putExtra("DestName", destName);
		this.sendBroadcast(intent);
	}

	public String getApkFileList(String apkDirectory)
	{
		return NaviUtils.getFileListEndsWith(apkDirectory, ".apk");
	}

	public void installApk(String apkFile)
	{
		NaviUtils.installAPK(this, apkFile);
	}

	public String getInstalledAppList()
	{
		String InstalledAppList = null;
		try
		{
			InstalledAppList = NaviUtils.getInstalledAppList(this);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return InstalledAppList;
	}

	public void startAppWithPackage(String packageName)
	{
		NaviUtils.startAppWithPackage(this, packageName);
	}

	// get the list of gps log files ending with .log
	public String getGpsLogFileList(String filePath)
	{
		return NaviUtils.getFileListEndsWith(filePath, ".log");
	}

	// send fm rate to fm
	public void setFMRate(long rate)
	{
		Intent i = new Intent("android.NaviOne.FM");
		i.putExtra("FMControl", "setFMRate");
		i.putExtra("Rate", rate);
		sendBroadcast(i);
	}

	/**
	 * Writes "1" (network connected) or "0" into buffer as ASCII.
	 * 
	 * @return length written, -3 if buffer is too small, -1 on error
	 */
	public int getNetWorkState(byte[] buffer, int length)
	{
		int ret = -1;

		String strNetWorkState = "";
		if (mNaviPhone.getNetworkStatus())
		{
			strNetWorkState = "1";
		}
		else
		{
			strNetWorkState = "0";
		}

		if (strNetWorkState == null)
		{
			return ret;
		}

		byte[] temp;
		try
		{
			temp = strNetWorkState.getBytes("ASCII");

			if (length < temp.length)
			{
				ret = -3;
				return ret;
			}

			System.arraycopy(temp, 0, buffer, 0, temp.length);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return ret;
		}

		ret = temp.length;
		return ret;
	}

	public void fgTncSendServiceNum(String serviceNum)
	{
		// send service number broadcast
		Intent intent = new Intent(FG_TNC_SEND_SERVICE_NUM_ACTION);
		intent.putExtra(FG_TNC_SEND_SERVICE_NUM_KEY, serviceNum);
		this.sendBroadcast(intent);
		System.out.println("fgTncSendServiceNum()-serviceNum=" + serviceNum + "-->CLD.NAVI.MSG.CUSTOMER_SERVICE_NUMBER");
	}

	public void fgTncSendBindedNum(String bindednum)
	{
		// send binded number broadcast
		Intent intent = new Intent(FG_TNC_SEND_BINDED_NUM_ACTION);
		intent.putExtra(FG_TNC_SEND_BINDED_NUM_KEY, bindednum);
		this.sendBroadcast(intent);
		System.out.println("fgTncSendBindedNum()-bindednum=" + bindednum + "-->CLD.NAVI.MSG.BINDED_NUMBER");
	}

	// send one key sos
	public void fgTncOnCall()
	{
		Intent intent = new Intent(FG_TNC_ON_CALL_ACTION);
		this.sendBroadcast(intent);
		System.out.println("fgTncOnCall()--->CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE");
	}

	/**
	 * Writes "1" (network connected) or "0" into buffer as ASCII.
	 * 
	 * @return length written, -3 if buffer is too small, -1 on error
	 */
	public int fgGetNetWorkState(byte[] buffer, int length)
	{
		int ret = -1;

		String strNetWorkState = "";
		if (mNaviPhone.getNetworkStatus())
		{
			strNetWorkState = "1";
		}
		else
		{
			strNetWorkState = "0";
		}

		if (strNetWorkState == null)
		{
			return ret;
		}

		byte[] temp;
		try
		{
			temp = strNetWorkState.getBytes("ASCII");

			if (length < temp.length)
			{
				ret = -3;
				return ret;
			}

			System.arraycopy(temp, 0, buffer, 0, temp.length);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return ret;
		}

		ret = temp.length;
		return ret;
	}

	public int kuid = -1;
	public String session = "";
	/**
	 * Filled by setRuidXY and cleared, along with kuid and session, when an upload-parameter
	 * request is handled.
	 */
	public GpsDataParam mGpsDataParam = new GpsDataParam();
	public static String SERVICE_CLASS_NAME;
	
	public int getKuid()
	{
		return kuid;
	}

	public void setKuid(final int kuid)
	{
		this.kuid = kuid;
	}

	public GpsDataParam getRuidXY()
	{
		return mGpsDataParam;
	}

	public void setRuidXY(final int ruid, final int x, final int y, final int speed, final short high, short derection, int time)
	{
		if (null != mGpsDataParam)
		{
			// setParam receives the arguments in its own order, with ruid passed last.
			mGpsDataParam.setParam(x, y, speed, high, derection, time, ruid);
		}
	}

	public String getSession()
	{
		return session;
	}

	public void setSession(String session)
	{
		this.session = session;
	}

	/**
	 * Restores the request state: mGpsDataParam is cleared, kuid is set to -1 and session to an
	 * empty string.
	 */
	public void clearUpParams()
	{
		if (null != mGpsDataParam)
		{
			mGpsDataParam.clearParam();
		}
		
		this.kuid = -1;
		this.session = "";
	}

	/**
	 * Searches every running service for an exact class-name match; an empty list returns false.
	 */
	public boolean isServiceRunning(Context context, String className)
	{
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
		if (!(serviceList.size() > 0))
		{
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++)
		{
			if (serviceList.get(i).service.getClassName().equals(className) == true)
			{
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	
	public boolean getServiceExist()
	{
		return isServiceRunning(this, SERVICE_CLASS_NAME);
	}

	/**
	 * Starts (or wakes up) the position upload service.
	 */
	public void startUpServ()
	{
		// The intent is limited to one package by setPackage.
		Intent intent = new Intent("cld.navi.mirrtalk.startService");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage("cld.navi.position.frame");
		startService(intent);
	}

	/**
	 * Saves the computed device id to preferences for later position uploads.
	 */
	public void saveDuidToPref(int duid)
	{
		// commit writes synchronously, so the value is stored when the method returns.
		SharedPreferences share = getSharedPreferences("upservice", Context.MODE_PRIVATE);
		Log.i("log30", "saveDuidToPref-1-duid=" + duid);
		if (share != null)
		{
			Log.i("kldtest", "saveDuidToPref-2");
			SharedPreferences.Editor editor = share.edit();
			editor.putInt("duid", duid);
			editor.commit();
		}
	}

	/**
	 * Runs an UpdateApk check against the navi data path on the UI thread.
	 */
	public void needUpPosition()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				UpdateApk updateApk = new UpdateApk(MainActivity.this);
				// Subclasses of type NaviMainActivity are also passed to UpdateApk.
				if (MainActivity.this instanceof NaviMainActivity)
				{
					updateApk.setNaviMainActivity((NaviMainActivity) MainActivity.this);
				}

				updateApk.CheckUpdate(mNaviPath.getNaviOneDataPath());
			}
		});
	}
	
	
}
