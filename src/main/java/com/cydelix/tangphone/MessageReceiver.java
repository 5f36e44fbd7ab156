/*
 * Handles two broadcasts. A custom message-arrival action is forwarded to a shared native notify
 * object. The system time tick, which Android sends once a minute, is used to check whether
 * PushService is running and to start it when a sign URL has been stored. The notify object is
 * held in a static field and created on first use, so every receiver instance calls the same one.
 */
package com.cydelix.tangphone;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galmeza.GalmeZaUtility;
import com.galmeza.LogUtil;
import com.cydelix.tangphone.service.PushService;

public class MessageReceiver extends BroadcastReceiver {

	private static final String TAG = MessageReceiver.class.getSimpleName();
	
	/**
	 * Shared by every instance of this receiver; notifyQt fills it in on first use if it is still
	 * null.
	 */
	public static ExtendsQtNative m_nativeNotify = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		// 消息到达广播，通知Qt C++层
		if (intent.getAction().equals(ConstantsUtils.BROADCAST_MSGARRIAVE_TO_TANGA_APP)) {
			
			Bundle bundle = intent.getExtras();
			
			String strParam1 = (String) bundle.get("name1");
			String strParam2 = (String) bundle.get("name2");
			
			LogUtil.i(TAG, "Java native receive messageand need notify app QT C++ layer.");
			
			notifyQt(0, "test", "message arrive, please notice...");
		}

		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {

			boolean isServiceRunning = false;

			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			// Integer.MAX_VALUE puts no cap on how many running services are listed; the loop
			// stops at the first one whose class name matches.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

				// Matched by fully qualified class name.
				if (PushService.class.getName().equals(service.service.getClassName())) {

					isServiceRunning = true;
					break;
				}
			}

			if (isServiceRunning) {

				LogUtil.i(TAG, "System time tick message arrive... and service is running.");
			}
			else {

				LogUtil.i(TAG, "System time tick message arrive... and service is not running.");
			}

			if (!isServiceRunning) {

				String strSignUrl = GalmeZaUtility.getSignUrl(context);
				String strCname = GalmeZaUtility.getCname(context);

				// A null or empty sign URL means no start parameters were saved, so nothing is
				// started; the cname is only logged.
				if (strSignUrl != null && strSignUrl.length() > 0) {

					LogUtil.i(TAG, "onReceive - get sign url and cname from SharedPreferences, and can start comet service. strSignUrl: " + strSignUrl + " ,strCname: " + strCname);

					// 记录服务的启动来源
					GalmeZaUtility.setServiceFromStart(context, ConstantsUtils.actiionTimeTick);
					
					// The tick is recorded as the start source before startService is called.
					Intent i = new Intent(context, PushService.class);
					context.startService(i);
				}
				else {
					
					LogUtil.i(TAG, "onReceive - no start service parameter.");
				}
			}

			return;
		}
	}

	/**
	 * @brief  回调qt c++接口
	 * @param result 执行结果
	 * @param actioncode 执行操作码
	 * @param strData 回调的字符串
	 */
	private void notifyQt(int result, String actioncode, String strData) {
		// Created lazily so that a broadcast arriving before any other setup still has an object
		// to call.
		if (m_nativeNotify == null) {
			m_nativeNotify = new ExtendsQtNative();
		}
	    
		m_nativeNotify.OnMsgArriveNotify(result, actioncode, strData);
	}
}
