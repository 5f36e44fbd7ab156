/*
 * Drives MainActivity's static device entry points under Robolectric and checks what each passes
 * to the Qt layer or starts as an activity: headset broadcasts, telephony call states, the phone
 * number and dialing, camera and album photo results, and sharing to the two messaging apps. Each
 * test launches the activity first, feeds input through shadows, then compares QtLayer.calls or
 * the next started intent with exact expected values.
 */
package com.cydelix.tangphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import stubs.QtLayer;

public class DeviceJobsTest extends AppTestBase {

    @Test
    public void headsetPlugInAndOutReachQt() {
        launch(null);
        // The receiver is started after launch; the two broadcasts are delivered when idle runs
        // the main looper, in send order, so Qt sees state 1 and then 0.
        MainActivity.startHeadsetPlugStateReceiver();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(Arrays.asList("OnHeadsetPlugStateChangedNotify(1)", "OnHeadsetPlugStateChangedNotify(0)"), QtLayer.calls);
    }

    @Test
    public void callStatesReachQtOnlyAfterTheListenerStarts() {
        MainActivity activity = launch(null).get();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // These two changes come before startPhoneStateListener, so the empty call log shows
        // nothing is forwarded while no listener is registered.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(QtLayer.calls.isEmpty());
        MainActivity.startPhoneStateListener();
        // The reported state depends on the one before it. RINGING gives RINGING, IDLE after
        // RINGING gives NOTCALL_HANGUP, OFFHOOK gives CALLING, and IDLE after OFFHOOK gives
        // CALL_HANGUP.
        int[] states = {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE,
                TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE};
        for (int state : states) {
            shadowOf(tm).setCallState(state);
        }
        assertEquals(Arrays.asList("OnPhoneStateChangedNotify(PHONE_STATE_RINGING)",
                "OnPhoneStateChangedNotify(PHONE_STATE_NOTCALL_HANGUP)", "OnPhoneStateChangedNotify(PHONE_STATE_RINGING)",
                "OnPhoneStateChangedNotify(PHONE_STATE_CALLING)", "OnPhoneStateChangedNotify(PHONE_STATE_CALL_HANGUP)"), QtLayer.calls);
        // Once the listener runs, the activity's volume keys control the voice-call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());

        shadowOf(tm).setLine1Number("13800000000");
        assertEquals("13800000000", MainActivity.getPhoneNumber());
        // ACTION_CALL places the call directly, unlike ACTION_DIAL, and the number arrives as a
        // tel: URI.
        MainActivity.callNumbers("10086");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    private void assertQtGotASavedPng() {
        String call = QtLayer.calls.get(0);
        String prefix = "OnImagePathChangedNotify(file://" + ConstantsUtils.PHOTO_DIR + File.separator;
        assertTrue(call, call.startsWith(prefix) && call.endsWith(".png)"));
        assertTrue(new File(call.substring("OnImagePathChangedNotify(file://".length(), call.length() - 1)).length() > 0);
    }

    @Test
    public void cameraPhotoIsCroppedSavedAndReachesQt() {
        MainActivity activity = launch(null).get();
        ShadowActivity shadow = shadowOf(activity);
        MainActivity.takeImageFromCamera();
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data. After idle the app starts a crop activity, and the
        // 20×20 bitmap in the crop result is what ends up saved as the PNG.
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle();
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadow.receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        assertQtGotASavedPng();
    }

    @Test
    public void albumPhotoIsSavedAndACancelReachesNothing() {
        MainActivity activity = launch(null).get();
        ShadowActivity shadow = shadowOf(activity);
        MainActivity.takeImageFromAlbum();
        Intent album = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // A canceled pick with null data must not reach Qt; the same request can still be answered
        // afterwards with a bitmap.
        shadow.receiveResult(album, Activity.RESULT_CANCELED, null);
        assertTrue(QtLayer.calls.isEmpty());
        shadow.receiveResult(album, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        assertQtGotASavedPng();
    }

    /**
     * Registers a bare package with Robolectric's package manager, which is enough for the
     * installed-app checks to find it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void shareGoesToTheInstalledAppOnly() {
        launch(null);
        install("com.tencent.mm");
        assertTrue(MainActivity.isWXAppInstalled());
        assertFalse(MainActivity.isQQAppInstalled());
        // With only WeChat installed, the QQ share starts nothing.
        MainActivity.sendTextToQQSceneSession("Join", "Room 12", "http://127.0.0.1/logo.png", "http://127.0.0.1/j/12");
        assertNull(shadowOf(app).getNextStartedActivity());

        MainActivity.sendTextToWXSceneSession("Join", "Room 12", "http://127.0.0.1/j/12", "logo");
        Intent wx = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", wx.getPackage());
        assertEquals("Join", wx.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text extra joins the description and the link with a newline; the fourth argument
        // does not appear in it.
        assertEquals("Room 12\nhttp://127.0.0.1/j/12", wx.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("YOUR_WECHAT_APP_ID", wx.getStringExtra("appId"));

        install("com.tencent.mobileqq");
        MainActivity.sendTextToQQSceneSession("Join", "Room 12", "http://127.0.0.1/logo.png", "http://127.0.0.1/j/12");
        Intent qq = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("Room 12\nhttp://127.0.0.1/j/12", qq.getStringExtra(Intent.EXTRA_TEXT));
    }
}
