/*
 * Shares text to the package in WX_PACKAGE_NAME with the same ACTION_SEND intent and install check
 * that ShareQQ provides, and adds the app id saved by registerWXApi as an extra. Like ShareQQ, it
 * is a singleton tied to the activity passed on the first getInstance call.
 */
package com.cydelix.tangphone.share;

import android.app.Activity;
import android.content.Intent;

import com.galmeza.LogUtil;

/**
 * 通过系统分享 Intent 把文本分享到微信会话。
 */
public class ShareWX {

	private static final String TAG = ShareWX.class.getSimpleName();
	public static final String WX_PACKAGE_NAME = "com.tencent.mm";

	private static ShareWX instance = null;
	private final Activity mActivity;
	private String mAppId = null;

	private ShareWX(Activity activity) {
		mActivity = activity;
	}

	public static ShareWX getInstance(Activity activity) {
		if (instance == null) {
			instance = new ShareWX(activity);
		}
		return instance;
	}

	public void registerWXApi(String appId) {
		LogUtil.i(TAG, "registerWXApi appId: " + appId);
		mAppId = appId;
	}

	public void sendTextToWXSceneSession(String title, String description, String clickUrl, String imageName) {
		LogUtil.i(TAG, "sendTextToWXSceneSession title: " + title + " ,imageName: " + imageName);
		if (!isWXAppInstalled()) {
			LogUtil.i(TAG, "sendTextToWXSceneSession - WeChat is not installed.");
			return;
		}
		Intent intent = ShareQQ.buildShareIntent(WX_PACKAGE_NAME, title, description, clickUrl);
		// If registerWXApi was never called, this extra is null. imageName is only written to the
		// log and never put into the intent.
		intent.putExtra("appId", mAppId);
		mActivity.startActivity(intent);
	}

	public boolean isWXAppInstalled() {
		return ShareQQ.isPackageInstalled(mActivity, WX_PACKAGE_NAME);
	}
}
