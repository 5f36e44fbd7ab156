/*
 * Keeps at most one screen-bright wake lock in a static field. acquireWakeLock creates and takes
 * the lock only when the field is empty, so repeated calls don't stack. releaseWakeLock releases
 * the lock if it is held and always clears the field, so the next acquire builds a new lock.
 */
package com.cydelix.tangphone;

import android.content.Context;
import android.os.PowerManager;

/**
 * 会议界面在前台时保持屏幕常亮：只持有一个唤醒锁。
 */
public class PowerManagerWakeLock {

	private static final String TAG = PowerManagerWakeLock.class.getSimpleName();

	private static PowerManager.WakeLock wakeLock = null;

	public static void acquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
			wakeLock.acquire();
		}
	}

	public static void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
