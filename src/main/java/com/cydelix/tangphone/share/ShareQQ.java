/*
 * Shares a title, a summary and a link through an ACTION_SEND text/plain intent addressed to the
 * package in QQ_PACKAGE_NAME, after checking that the package is installed. If it is not
 * installed, the call only logs. The package-private helpers buildShareIntent and
 * isPackageInstalled are also used by ShareWX. The singleton keeps the activity from the first
 * getInstance call; later calls return that instance and ignore their argument.
 */
package com.cydelix.tangphone.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galmeza.LogUtil;

/**
 * 通过系统分享 Intent 把文本分享到 QQ 会话。
 */
public class ShareQQ {

	private static final String TAG = ShareQQ.class.getSimpleName();
	public static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";

	private static ShareQQ instance = null;
	private final Activity mActivity;

	private ShareQQ(Activity activity) {
		mActivity = activity;
	}

	public static ShareQQ getInstance(Activity activity) {
		if (instance == null) {
			instance = new ShareQQ(activity);
		}
		return instance;
	}

	public void sendTextToQQSceneSession(String title, String summary, String imageUrl, String clickUrl) {
		LogUtil.i(TAG, "sendTextToQQSceneSession title: " + title);
		if (!isQQAppInstalled()) {
			LogUtil.i(TAG, "sendTextToQQSceneSession - QQ is not installed.");
			return;
		}
		Intent intent = buildShareIntent(QQ_PACKAGE_NAME, title, summary, clickUrl);
		intent.putExtra("imageUrl", imageUrl);
		mActivity.startActivity(intent);
	}

	public boolean isQQAppInstalled() {
		return isPackageInstalled(mActivity, QQ_PACKAGE_NAME);
	}

	static Intent buildShareIntent(String packageName, String title, String text, String clickUrl) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(packageName);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + clickUrl);
		return intent;
	}

	static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, and
			// that case is returned as false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
