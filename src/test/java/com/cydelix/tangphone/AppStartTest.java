/*
 * Robolectric tests for MainActivity's startup and its static entry points. They cover the wake
 * lock and window flags on start, join-meeting parameters taken from a view link or from extras,
 * the mapping of network status and type, soft-input and system-UI modes, analytics and
 * crash-report forwarding, and the video messages handled on the main thread. Stub classes record
 * what they receive (QtLayer.calls, StatService.calls, CrashReport fields and JAVEngine's
 * stop-preview counter), and the assertions read those records.
 */
package com.cydelix.tangphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galmeza.GalmeZaUtility;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.stat.StatService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.webrtc.JAVEngine;

import stubs.QtLayer;

public class AppStartTest extends AppTestBase {

    @Test
    public void startHoldsTheWakeLockUntilPause() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        // Launching takes a wake lock and pause releases it. Start also sets
        // FLAG_TRANSLUCENT_STATUS and leaves the stored version-update flag at "0".
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertEquals("0", GalmeZaUtility.getVersionUpdateFlag(app));
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.appId);
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void viewLinkGivesTheJoinParametersOnce() {
        // The percent-encoded password decodes to p"w, and the quote is then escaped as \" in the
        // JSON. The keys appear in the order pcode, username, password.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tangphone://join?pcode=123456&username=bob&password=p%22w")));
        assertEquals("{\"pcode\":\"123456\",\"username\":\"bob\",\"password\":\"p\\\"w\"}",
                MainActivity.getThirdPartyAppJoinMeetingParam());
        // A second read returns "", so the parameters are handed out only once.
        assertEquals("", MainActivity.getThirdPartyAppJoinMeetingParam());
    }

    @Test
    public void extrasGiveTheJoinParametersAndNoPcodeGivesNone() {
        // A missing username or password becomes "" in the JSON, but without a pcode no parameters
        // are produced at all.
        launch(new Intent().putExtra("pcode", "42").putExtra("username", "amy"));
        assertEquals("{\"pcode\":\"42\",\"username\":\"amy\",\"password\":\"\"}", MainActivity.getThirdPartyAppJoinMeetingParam());
        launch(new Intent().putExtra("username", "amy"));
        assertEquals("", MainActivity.getThirdPartyAppJoinMeetingParam());
    }

    @Test
    public void newIntentWhileRunningReachesQt() {
        // When the activity is already running, join data in a new intent, whether from extras or
        // from a view link, reaches the Qt layer as onThirdPartyAppJoinMeeting with the same JSON
        // once the main looper has idled.
        ActivityController<MainActivity> controller = launch(null).newIntent(new Intent().putExtra("pcode", "77"));
        idle();
        assertTrue(QtLayer.calls.contains("onThirdPartyAppJoinMeeting({\"pcode\":\"77\",\"username\":\"\",\"password\":\"\"})"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tangphone://join?pcode=88&username=ann")));
        idle();
        assertTrue(QtLayer.calls.contains("onThirdPartyAppJoinMeeting({\"pcode\":\"88\",\"username\":\"ann\",\"password\":\"\"})"));
    }

    @Test
    public void networkStatusAndTypeFollowTheActiveNetwork() {
        launch(null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's default active network maps to status 2G and type SINGLE.
        assertEquals(NetworkUtil.NETWORKTYPE_2G, MainActivity.getNetworkStatus());
        assertEquals(NetworkUtil.NETWORKTYPE_SINGLE, MainActivity.getNetworkType());
        // Mapping traced through the cases below: mobile HSPA gives 3G and BOTH, NR gives 4G,
        // TD-SCDMA gives 3G, Wi-Fi gives status WIFI with type INVALID, and no active network
        // gives status INVALID.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtil.NETWORKTYPE_3G, MainActivity.getNetworkStatus());
        assertEquals(NetworkUtil.NETWORKTYPE_BOTH, MainActivity.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtil.NETWORKTYPE_4G, MainActivity.getNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_TD_SCDMA, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtil.NETWORKTYPE_3G, MainActivity.getNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtil.NETWORKTYPE_WIFI, MainActivity.getNetworkStatus());
        assertEquals(NetworkUtil.NETWORKTYPE_INVALID, MainActivity.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkUtil.NETWORKTYPE_INVALID, MainActivity.getNetworkStatus());
        // openNetworkSetting opens the general Settings.ACTION_SETTINGS screen.
        MainActivity.openNetworkSetting();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void windowModesSetSoftInputAndSystemUiFlags() {
        MainActivity activity = launch(null).get();
        // true selects SOFT_INPUT_ADJUST_RESIZE and false selects SOFT_INPUT_ADJUST_PAN. Only the
        // adjust bits are compared, masked with SOFT_INPUT_MASK_ADJUST.
        MainActivity.setInputMehodResize(true);
        idle();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        MainActivity.setInputMehodResize(false);
        idle();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        View decor = activity.getWindow().getDecorView();
        // The assertions compare the whole visibility value. Full screen leaves exactly
        // FULLSCREEN. Hiding the status bar gives LAYOUT_FULLSCREEN, FULLSCREEN and LOW_PROFILE,
        // and showing it again leaves only LAYOUT_FULLSCREEN.
        MainActivity.switchFullScreen(true);
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
        MainActivity.toggleStatusBar(false);
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE,
                decor.getSystemUiVisibility());
        MainActivity.toggleStatusBar(true);
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.getSystemUiVisibility());
    }

    @Test
    public void analyticsAndCrashReportCallsReachTheirServices() {
        launch(null);
        // The recorded calls are cleared after launch, so the count covers only the calls made
        // below. Seven calls are made but five are recorded: the first is the service start with
        // the configured key, and the fifth is the page-end call. The JSON values of a KV event
        // arrive as string properties, so 3 becomes "3".
        StatService.calls.clear();
        MainActivity.setMTAEnable(true);
        MainActivity.trackCustomKVEvent("join", "{\"room\":\"12\",\"n\":3}");
        assertEquals("12", StatService.lastProperties.getProperty("room"));
        assertEquals("3", StatService.lastProperties.getProperty("n"));
        MainActivity.trackCustomKVEventBegin("talk", "");
        MainActivity.trackCustomKVEventEnd("talk", "not json");
        MainActivity.trackCustomEvent("tap", "x");
        MainActivity.onPageStart("home");
        MainActivity.onPageEnd("home");
        assertEquals(5, StatService.calls.size());
        assertTrue(StatService.calls.get(0).startsWith("startStatService YOUR_MTA_APP_KEY"));
        assertEquals("trackEndPage home", StatService.calls.get(4));
        // The crash-report user id is the name followed by the id in parentheses: "bob(7)".
        MainActivity.setCrashReportUserInfo("bob", "7");
        assertEquals("bob(7)", CrashReport.userId);
    }

    @Test
    public void videoMessagesAddTheRendererWakeTheWaiterAndStopPreview() throws Exception {
        MainActivity activity = launch(null).get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        // The waiter sends message 101 while holding m_handler's monitor and then waits on it.
        // wait() releases the monitor, so the main-thread handling can notify the waiter, and the
        // thread ends only if that happens. The renderer is expected as a SurfaceView added after
        // the children that were already there.
        Thread waiter = new Thread(() -> {
            synchronized (MainActivity.m_handler) {
                MainActivity.SendMessage(MainActivity.GetMessage(101));
                try {
                    MainActivity.m_handler.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        waiter.start();
        idleUntil(() -> !waiter.isAlive(), 5000);
        assertTrue(content.getChildAt(views) instanceof SurfaceView);
        int stops = JAVEngine.GetInstance().stopPreviewCount;
        // Message 102 stops the preview once, as counted by the engine stub.
        MainActivity.SendMessage(MainActivity.GetMessage(102));
        idle();
        assertEquals(stops + 1, JAVEngine.GetInstance().stopPreviewCount);
        SurfaceView remote = new SurfaceView(activity);
        // SetSurface gives the view the passed width and height and attaches it to a parent. The x
        // and y arguments are not checked here.
        activity.SetSurface(remote, 10, 20, 320, 240);
        assertEquals(320, remote.getLayoutParams().width);
        assertNotNull(remote.getParent());
    }

    @Test
    public void appTypeComesFromTheManifest() {
        launch(null);
        assertEquals(2, MainActivity.getAppType());
    }
}
