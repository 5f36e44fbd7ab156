/*
 * Runs on the test thread, idling the main looper between sleeps so that work posted to it from
 * other threads gets run.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.cydelix.tangphone.MainActivity;
import com.cydelix.tangphone.service.PushService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the run command (Android through Robolectric, the Qt layer through its
 * stand-in): launches MainActivity, logs in to the stand-in push server as the Qt layer does,
 * starts the services Android would start, sends the app to the background and idles the main
 * looper for -Dhost.seconds, printing each Qt call and status-bar notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + 1000 * Long.getLong("host.seconds", 60);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        PushServer server = new PushServer(8443, 80, 25000).start();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = task.baseActivity = new ComponentName(app, MainActivity.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));

        MainActivity.startPushMsgService(server.signHost(), "demo");
        Intent start;
        // Idles until a service start reaches Robolectric, which records the intent instead of
        // running the service, so buildService then creates and starts PushService from that
        // intent by hand.
        while ((start = shadowOf(app).getNextStartedService()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        activity.pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        System.out.println("[host] MainActivity is in the background. Publish a push message with:");
        System.out.println("[host]   curl -d '{\"msgid\":1,\"title\":\"Hello\",\"text\":\"A meeting starts\"}' 'http://127.0.0.1/pub?cname=demo'");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> notifications = shadowOf(nm).getAllNotifications();
            for (; shown < notifications.size(); shown++) {
                Notification n = notifications.get(shown);
                System.out.println("[status bar] " + n.tickerText);
            }
            Thread.sleep(100);
        }
        service.destroy();
    }
}
