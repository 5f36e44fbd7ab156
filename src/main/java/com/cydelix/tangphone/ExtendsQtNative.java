/*
 * Declares native callbacks, implemented in a loaded native library, carrying message, headset,
 * phone, version-update, image-path and meeting-join events.
 */
package com.cydelix.tangphone;

public class ExtendsQtNative {
	
	public native void OnMsgArriveNotify(int nMsgId, String strTitle, String strMsg);
	public native void OnHeadsetPlugStateChangedNotify(int state);
	public native void OnPhoneStateChangedNotify(String strNumber);

	public native void OnVersionUpdateNotify(int nVersionUpdateStatus);

	public native void OnImagePathChangedNotify(String strImagePath);

	public native void onThirdPartyAppJoinMeeting(String meetingInfo);
}
