/*
 * Robolectric tests for the global alert popup and for launcher badge broadcasts. The popup tests
 * take the newest view held by the shadow WindowManager, read its texts and click its buttons,
 * then check WindowUtils' shown flag and close status. One test sets a manufacturer for which a
 * notification replaces the popup. The badge test switches the reported manufacturer and inspects
 * the last broadcast that was sent.
 */
package com.cydelix.tangphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class AlertAndBadgeTest extends AppTestBase {

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void alertShowsAfterItsTimeoutAndButtonsCloseItWithTheirStatus() {
        launch(null);
        // The first argument is a delay in seconds. After 1900 ms of idling the popup is still
        // hidden, and after 100 ms more (2000 ms in total) it is shown.
        MainActivity.showGlobalAlertDialog(2, "Meeting", "Starts in 5 minutes");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(WindowUtils.isShowDlg());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(WindowUtils.isShowDlg());
        // The popup is the newest window, so it is taken from the end of the shadow's view list.
        View popup = windows().get(windows().size() - 1);
        assertEquals("Meeting", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        assertEquals("Starts in 5 minutes", ((TextView) popup.findViewById(R.id.message)).getText().toString());
        popup.findViewById(R.id.positiveBtn).performClick();
        assertFalse(WindowUtils.isShowDlg());
        assertFalse(windows().contains(popup));
        assertEquals("clickOk", WindowUtils.getDlgStatus());
    }

    @Test
    public void modalAlertWaitsForTheUsersButton() throws Exception {
        launch(null);
        // showModalGlobalAlertDialog blocks its thread until a button is pressed, so it runs in a
        // FutureTask on another thread. The main looper is idled until the popup appears, and
        // pressing the negative button makes the call return false.
        FutureTask<Boolean> modal = new FutureTask<Boolean>(() -> CommonFunUtils.showModalGlobalAlertDialog(app, 0, "Again", "?"));
        new Thread(modal).start();
        idleUntil(WindowUtils::isShowDlg, 5000);
        assertFalse(modal.isDone());
        windows().get(windows().size() - 1).findViewById(R.id.negativeBtn).performClick();
        assertFalse(modal.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void xiaomiGetsANotificationInsteadOfThePopup() {
        // With this manufacturer, no popup is shown. A notification is posted instead, with
        // R.drawable.logo as its icon and the title and text joined by ":" as its ticker.
        ShadowBuild.setManufacturer("Xiaomi");
        launch(null);
        MainActivity.showGlobalAlertDialog(0, "Meeting", "Starts now");
        idle();
        assertFalse(WindowUtils.isShowDlg());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Meeting:Starts now", notification.tickerText.toString());
        assertEquals(R.drawable.logo, notification.icon);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void badgeNumberGoesToTheLauncherOfEachMaker() {
        // Each manufacturer gets its own broadcast shape. The first sends the count as a string
        // extra. The second sends an int "badge_count", and reset sends 0. The third uses a
        // dedicated action with a string message, and reset sets SHOW_MESSAGE to false.
        ShadowBuild.setManufacturer("Xiaomi");
        CommonFunUtils.sendBadgeNumber(app, "3");
        assertEquals("3", lastBroadcast().getStringExtra("android.intent.extra.update_application_message_text"));
        ShadowBuild.setManufacturer("samsung");
        CommonFunUtils.sendBadgeNumber(app, "4");
        assertEquals(4, lastBroadcast().getIntExtra("badge_count", -1));
        CommonFunUtils.resetBadgeNumber(app);
        assertEquals(0, lastBroadcast().getIntExtra("badge_count", -1));
        ShadowBuild.setManufacturer("Sony");
        CommonFunUtils.sendBadgeNumber(app, "5");
        assertEquals("com.sonyericsson.home.action.UPDATE_BADGE", lastBroadcast().getAction());
        assertEquals("5", lastBroadcast().getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));
        CommonFunUtils.resetBadgeNumber(app);
        assertFalse(lastBroadcast().getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true));
        // The last manufacturer has no badge handling: the broadcast count recorded here must be
        // unchanged after both send and reset.
        int sent = shadowOf(app).getBroadcastIntents().size();
        ShadowBuild.setManufacturer("Google");
        CommonFunUtils.sendBadgeNumber(app, "6");
        CommonFunUtils.resetBadgeNumber(app);
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }
}
