/*
 * Each shadowed callback only prints and records its name and arguments through QtLayer.call.
 */
package stubs;

import com.cydelix.tangphone.ExtendsQtNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt C++ layer's side of ExtendsQtNative's native callbacks (see QtLayer).
 */
@Implements(ExtendsQtNative.class)
public class ShadowExtendsQtNative {
    @Implementation
    public void OnMsgArriveNotify(int nMsgId, String strTitle, String strMsg) {
        QtLayer.call("OnMsgArriveNotify", nMsgId, strTitle, strMsg);
    }

    @Implementation
    public void OnHeadsetPlugStateChangedNotify(int state) {
        QtLayer.call("OnHeadsetPlugStateChangedNotify", state);
    }

    @Implementation
    public void OnPhoneStateChangedNotify(String strNumber) {
        QtLayer.call("OnPhoneStateChangedNotify", strNumber);
    }

    @Implementation
    public void OnVersionUpdateNotify(int nVersionUpdateStatus) {
        QtLayer.call("OnVersionUpdateNotify", nVersionUpdateStatus);
    }

    @Implementation
    public void OnImagePathChangedNotify(String strImagePath) {
        QtLayer.call("OnImagePathChangedNotify", strImagePath);
    }

    @Implementation
    public void onThirdPartyAppJoinMeeting(String meetingInfo) {
        QtLayer.call("onThirdPartyAppJoinMeeting", meetingInfo);
    }
}
