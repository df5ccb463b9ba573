/*
 * Serves a bound interface through which other processes fetch identifiers from the running
 * navigation engine. Three of the calls build an 8-byte request, send it to the engine's main
 * thread together with a latch, wait on that latch, and then read the value held by the main
 * activity. The fourth call reads a stored id from private preferences instead. Every call is
 * synchronized on the one stub, so requests run one at a time.
 */
package cld.navi.position.frame;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import cld.navi.MainActivity;
import cld.navi.NaviUtils;

public class ReportService extends Service {

	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}

	/**
	 * Each engine query goes ahead only when the engine state is inited and both the main activity
	 * and its message wrapper exist. Otherwise it sends nothing and returns -1, null or "".
	 */
	public IGetParamFromNavi.Stub mBinder = new IGetParamFromNavi.Stub() {

		public synchronized int getKuidFromNavi() throws RemoteException {

			MainActivity.CustomLatch latch = null;
			if (MainActivity.mNaviState == MainActivity.NaviState.inited
					&& MainActivity.locMainActivity != null
					&& MainActivity.locMainActivity.mNaviMsgWrapper != null) {

				latch = MainActivity.locMainActivity.new CustomLatch(
						1);
				// The request holds two ints. The first is 8, the buffer's own length, and the one
				// at offset 4 names the parameter being asked for.
				byte[] naviParam = new byte[8];
				NaviUtils.int2byte(8, naviParam, 0);
				// parameter id 0: kuid
				NaviUtils.int2byte(0, naviParam, 4);
				// The value does not come back from this call. The sender's thread id and the
				// latch travel with the message, and getKuid is read only once the wait has ended.
				MainActivity.locMainActivity.mNaviMsgWrapper
						.packAndSendMessage(
								MainActivity.MSG_ID_GET_UPPOSION_PARAMS,
								android.os.Process.myTid(),
								MainActivity.locMainActivity.mNaviMsgWrapper
										.getMainThreadId(), naviParam,
								latch);
				// The value is read only after await returns on the latch passed with the
				// message. An interrupt is logged and the value is still read.
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return MainActivity.locMainActivity.getKuid();
			}
			return -1;
		}

		public synchronized GpsDataParam getRuidXYFromNavi()
				throws RemoteException {

			MainActivity.CustomLatch latch = null;
			if (MainActivity.mNaviState == MainActivity.NaviState.inited
					&& MainActivity.locMainActivity != null
					&& MainActivity.locMainActivity.mNaviMsgWrapper != null) {

				latch = MainActivity.locMainActivity.new CustomLatch(
						1);
				byte[] naviParam = new byte[8];
				NaviUtils.int2byte(8, naviParam, 0);
				// parameter id 2: ruid position
				NaviUtils.int2byte(2, naviParam, 4);
				MainActivity.locMainActivity.mNaviMsgWrapper
						.packAndSendMessage(
								MainActivity.MSG_ID_GET_UPPOSION_PARAMS,
								android.os.Process.myTid(),
								MainActivity.locMainActivity.mNaviMsgWrapper
										.getMainThreadId(), naviParam,
								latch);
				// Unlike the kuid and session calls, an interrupt here skips the read and falls
				// through to return null.
				try {
					latch.await();

					return MainActivity.locMainActivity.getRuidXY();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public synchronized String getSessionFromNavi() throws RemoteException {

			MainActivity.CustomLatch latch = null;
			if (MainActivity.mNaviState == MainActivity.NaviState.inited
					&& MainActivity.locMainActivity != null
					&& MainActivity.locMainActivity.mNaviMsgWrapper != null) {

				latch = MainActivity.locMainActivity.new CustomLatch(
						1);
				byte[] naviParam = new byte[8];
				NaviUtils.int2byte(8, naviParam, 0);
				// parameter id 1: session
				NaviUtils.int2byte(1, naviParam, 4);
				MainActivity.locMainActivity.mNaviMsgWrapper
						.packAndSendMessage(
								MainActivity.MSG_ID_GET_UPPOSION_PARAMS,
								android.os.Process.myTid(),
								MainActivity.locMainActivity.mNaviMsgWrapper
										.getMainThreadId(), naviParam,
								latch);
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String strSession = MainActivity.locMainActivity
						.getSession();
				// A missing session is reported as an empty string, the same as the not-ready case
				// below.
				if (strSession == null)
					return "";

				return strSession;
			}
			return "";
		}

		// Needs no engine round trip. It reads "duid" from the private "upservice" preferences,
		// giving -1 when the key is absent.
		public synchronized int getDuidFromNavi() throws RemoteException {

			SharedPreferences sharePreferences = getApplicationContext()
					.getSharedPreferences("upservice", Context.MODE_PRIVATE);

			if (sharePreferences != null)
				return sharePreferences.getInt("duid", -1);

			return -1;
		}
	};
}
