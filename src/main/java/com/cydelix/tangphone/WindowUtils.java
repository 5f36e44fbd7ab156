/*
 * Shows one two-button dialog as a system-alert window above other apps and records how it was
 * closed. showPopupWindow inflates the popupwindow layout, sets the title and message, wires both
 * buttons to hidePopupWindow and adds the view through WindowManager. While isShown is set,
 * further show requests are ignored. dlgStatus goes from "show" to "clickOk" or "clickCancel", so
 * callers learn the result by polling isShowDlg and getDlgStatus. Both fields are volatile so that
 * polling threads see the changes.
 */
package com.cydelix.tangphone;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galmeza.LogUtil;

/**
 * 以系统提示窗口显示全局对话框(layout popupwindow)，记录用户点击的按钮。
 */
public class WindowUtils {

	private static final String TAG = WindowUtils.class.getSimpleName();

	private static View mView = null;
	private static WindowManager mWindowManager = null;
	private static volatile boolean isShown = false;
	private static volatile String dlgStatus = "";

	public static void showPopupWindow(final Context context, String title, String text) {
		if (isShown) {
			LogUtil.i(TAG, "showPopupWindow - already shown");
			return;
		}
		LogUtil.i(TAG, "showPopupWindow - " + title);
		Context appContext = context.getApplicationContext();
		mWindowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		mView = LayoutInflater.from(appContext).inflate(R.layout.popupwindow, null);
		((TextView) mView.findViewById(R.id.title)).setText(title);
		((TextView) mView.findViewById(R.id.message)).setText(text);
		mView.findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hidePopupWindow("clickOk");
			}
		});
		mView.findViewById(R.id.negativeBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hidePopupWindow("clickCancel");
			}
		});

		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog's bounds pass through to the
		// windows behind it.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.CENTER;
		mWindowManager.addView(mView, params);
		// The flags are set only after addView returns, so if addView throws, the dialog is still
		// reported as not shown.
		isShown = true;
		dlgStatus = "show";
	}

	private static void hidePopupWindow(String status) {
		LogUtil.i(TAG, "hidePopupWindow - " + status);
		if (isShown && mView != null) {
			mWindowManager.removeView(mView);
		}
		isShown = false;
		dlgStatus = status;
	}

	public static boolean isShowDlg() {
		return isShown;
	}

	public static String getDlgStatus() {
		return dlgStatus;
	}
}
