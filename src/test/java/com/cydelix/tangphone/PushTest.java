/*
 * Runs the push client end to end against a local PushServer stub. Login starts PushService, which
 * sends sign requests and then long-polls /sub; tests publish messages on the server and check the
 * requests it logged, the Qt calls and the notifications. The client works on its own thread, so
 * waits use wall-clock deadlines rather than only idling the looper.
 */
package com.cydelix.tangphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cydelix.tangphone.service.PushService;
import com.galmeza.GalmeZaClient;
import com.galmeza.GalmeZaUtility;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import stubs.PushServer;
import stubs.QtLayer;

public class PushTest extends AppTestBase {
    private PushServer server;
    private ServiceController<PushService> service;

    @Before
    public void startServer() throws Exception {
        server = new PushServer(0, 80, 30000).start();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = task.baseActivity = new ComponentName(app, MainActivity.class);
        // Makes MainActivity the top and base activity of the single running task, so code that
        // asks ActivityManager for tasks sees the app on top.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        launch(null);
    }

    @After
    public void stopClient() throws Exception {
        // Only tests that logged in have a service. They wait for the version notification, ask
        // the comet client to stop, then publish one more message so the poll in progress returns
        // and the thread sees its quit flag.
        if (service != null) {
            QtLayer.await("OnVersionUpdateNotify", 10000);
            GalmeZaClient.getInstance(app).stopComet();
            server.publish("alice", "bye");
            awaitClientExit();
        }
        server.stop();
    }

    /** The client's thread checks its quit flag once a poll returns, then exits. */
    private static boolean awaitClientExit() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Returns the final flag instead of throwing, so stopClient carries on when the client
        // never exits, while the logout test asserts on the result.
        while (!GalmeZaClient.getInstance(null).isCanExit() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GalmeZaClient.getInstance(null).isCanExit();
    }

    private void login() throws Exception {
        MainActivity.startPushMsgService(server.signHost(), "alice");
        // startPushMsgService only requests the service and Robolectric does not run it, so the
        // started intent is taken and the service is built from it and given one start command by
        // hand.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        service = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The first poll asks for seq 0 with noop 0 and a token parameter.
        awaitRequest("GET /sub?cname=alice&seq=0&noop=0&token=");
    }

    private void awaitRequest(String prefix) throws InterruptedException {
        awaitRequests(prefix, 1);
    }

    private void awaitRequests(String prefix, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Matches on the start of each logged request, so a prefix ending at token= accepts
        // whatever token the client sends.
        while (server.requests.stream().filter(r -> r.startsWith(prefix)).count() < count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no request " + prefix + " in " + server.requests);
            }
            Thread.sleep(20);
        }
    }

    private void setAppImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                ConstantsUtils.TANGPHONE_PKG_NAME, 1, null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void loginSignsInAfterTheCookieAndLongPolls() throws Exception {
        login();
        assertEquals("login", app.getSharedPreferences("com.cydelix.tangphone", 0).getString("isLogout", null));
        assertEquals(server.signHost() + "/message/message/signMessage", GalmeZaUtility.getSignUrl(app));
        assertTrue(GalmeZaUtility.getSignMessageCookie(app).startsWith("SERVERID="));
        assertEquals(2, server.requests.stream().filter(r -> r.startsWith("GET /message/message/signMessage?cname=alice")).count());
        boolean timeTick = false;
        // Searches all registered receivers for a MessageReceiver whose filter has
        // ACTION_TIME_TICK, showing that login registered the time-tick receiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            timeTick |= wrapper.getBroadcastReceiver() instanceof MessageReceiver
                    && wrapper.getIntentFilter().hasAction(Intent.ACTION_TIME_TICK);
        }
        assertTrue(timeTick);
    }

    @Test
    public void publishedMessageReachesQtTheAppAndTheStatusBar() throws Exception {
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        login();
        // The JSON reaches Qt verbatim. With the app in the background, msgid 7 becomes the
        // notification id, and the ticker joins title and text with a colon: "Meeting:starts now".
        server.publish("alice", "{\"msgid\":7,\"title\":\"Meeting\",\"text\":\"starts now\"}");
        assertEquals("callNativeProcessPush({\"msgid\":7,\"title\":\"Meeting\",\"text\":\"starts now\"})",
                QtLayer.await("callNativeProcessPush", 10000));
        idleUntil(() -> QtLayer.calls.contains("OnMsgArriveNotify(0, test, message arrive, please notice...)"), 5000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(nm).getNotification(7) != null, 5000);
        assertEquals("Meeting:starts now", shadowOf(nm).getNotification(7).tickerText.toString());
    }

    @Test
    public void messagesMoveTheSeqOnAndABadContentIsSkipped() throws Exception {
        login();
        // The unparseable message still moves the seq on: two publishes give seq=2 on the next
        // poll, while only the valid message reaches Qt.
        server.publish("alice", "not a message");
        server.publish("alice", "{\"msgid\":8,\"title\":\"a\",\"text\":\"b\"}");
        awaitRequest("GET /sub?cname=alice&seq=2&noop=0");
        assertEquals(1, QtLayer.calls.stream().filter(c -> c.startsWith("callNativeProcessPush")).count());
    }

    @Test
    public void foregroundAppGetsNoStatusBarNotification() throws Exception {
        // In the foreground the push still reaches Qt but posts no notification under its msgid.
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        login();
        server.publish("alice", "{\"msgid\":9,\"title\":\"a\",\"text\":\"b\"}");
        assertNotNull(QtLayer.await("callNativeProcessPush", 10000));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9));
    }

    @Test
    public void revokedTokenMakesTheClientSignAgain() throws Exception {
        login();
        // After revoking, the publish wakes the poll. The client then signs a third time and sends
        // two polls starting with seq=1 and a token.
        server.revokeTokens();
        server.publish("alice", "{\"msgid\":1,\"title\":\"a\",\"text\":\"b\"}");
        awaitRequests("GET /message/message/signMessage?cname=alice", 3);
        awaitRequests("GET /sub?cname=alice&seq=1&noop=0&token=", 2);
    }

    @Test
    public void noopIsCountedInTheNextPoll() throws Exception {
        server.stop();
        // Replaces the setup server with one whose last argument is 200 instead of 30000; with it,
        // a later poll from the client carries noop=1.
        server = new PushServer(0, 80, 200).start();
        login();
        awaitRequest("GET /sub?cname=alice&seq=0&noop=1&token=");
    }

    @Test
    public void logoutClearsTheLoginAndStopsServiceAndClient() throws Exception {
        login();
        MainActivity.stopPushMsgService();
        Intent[] stopped = new Intent[1];
        // The intent is stored in a one-element array because a lambda may capture only
        // effectively final locals.
        idleUntil(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null, 5000);
        assertEquals(PushService.class.getName(), stopped[0].getComponent().getClassName());
        assertTrue(GalmeZaUtility.isLogout(app));
        assertEquals("", GalmeZaUtility.getSignMessageCookie(app));
        assertEquals("0", GalmeZaUtility.getVersionUpdateFlag(app));
        // Destroying the service and publishing once more releases the client's pending poll so it
        // can exit. service stays non-null, so stopClient still runs its shutdown steps
        // afterwards.
        service.destroy();
        server.publish("alice", "{\"msgid\":2,\"title\":\"a\",\"text\":\"b\"}");
        assertTrue(awaitClientExit());
    }

    @Test
    public void serviceDoesNothingWhenLoggedOut() {
        GalmeZaUtility.setLogout(app);
        Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void timeTickRestartsTheServiceOnlyWithASavedSignUrl() {
        MainActivity.registerSysTemTimeTickReceiver();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        // No sign URL is saved yet, so a tick starts no service. After setLogin saves one, the
        // next tick starts PushService and records actiionTimeTick as where it started from.
        assertNull(shadowOf(app).getNextStartedService());
        GalmeZaUtility.setLogin(app, server.signHost() + "/message/message/signMessage", "alice");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("actiionTimeTick", GalmeZaUtility.getServiceFromStart(app));
    }

    @Test
    public void keepAliveMessageReachesThePushServer() throws Exception {
        login();
        GalmeZaClient.getInstance(app).sendActiveConnectionMsg();
        awaitRequest("GET /rest/message/message/createMessage?msgType=10000&fromUser=1000001");
        assertEquals(1, server.messages("user@mail.example").size());
    }
}
