/*
 * Reacts to the system headset-plug broadcast by passing its state to
 * OnHeadsetPlugStateChangedNotify on an ExtendsQtNative held in a static field, which is created
 * on the first broadcast and reused after that.
 */
package com.cydelix.tangphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmeza.LogUtil;

/**
 * 耳机插拔广播，把状态(1 插入，0 拔出)通知Qt C++层
 */
public class HeadsetPlugStateReceiver extends BroadcastReceiver {

	private static final String TAG = HeadsetPlugStateReceiver.class.getSimpleName();

	public static ExtendsQtNative m_nativeNotify = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			// A broadcast without a "state" extra falls back to 0, so it is reported the same way
			// as an unplug.
			int state = intent.getIntExtra("state", 0);
			LogUtil.i(TAG, "headset plug state: " + state);
			if (m_nativeNotify == null) {
				m_nativeNotify = new ExtendsQtNative();
			}
			m_nativeNotify.OnHeadsetPlugStateChangedNotify(state);
		}
	}
}
