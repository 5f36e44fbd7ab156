/*
 * Gives each Robolectric test a fresh app state. Before every test it clears the QtLayer call log
 * and, by reflection, resets the static fields that would otherwise carry singletons, receivers
 * and flags from one test into the next. Subclasses then start MainActivity with launch and run
 * the main looper with idle or idleUntil.
 */
package com.cydelix.tangphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cydelix.tangphone.addressbook.AddressbookGeter;
import com.cydelix.tangphone.share.ShareQQ;
import com.cydelix.tangphone.share.ShareWX;
import com.galmeza.GalmeZaClient;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.QtLayer;

/** Robolectric keeps the app's static singletons across tests: each test starts them afresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared first, so a test's assertions on QtLayer.calls see only calls made during that
        // test.
        QtLayer.calls.clear();
        set(PhoneState.class, "instance", null);
        set(PhoneState.class, "m_bIsNeedNotify", false);
        set(PhoneState.class, "nLastState", TelephonyManager.CALL_STATE_IDLE);
        set(Downloadupdate.class, "downloadupdate", null);
        set(Downloadupdate.class, "isVersionUpdateRunning", false);
        set(Downloadupdate.class, "sCookies", "");
        set(AddressbookGeter.class, "instance", null);
        set(GalmeZaClient.class, "mClient", null);
        set(ShareWX.class, "instance", null);
        set(ShareQQ.class, "instance", null);
        set(PowerManagerWakeLock.class, "wakeLock", null);
        set(WindowUtils.class, "isShown", false);
        set(WindowUtils.class, "dlgStatus", "");
        set(MainActivity.class, "param", null);
        set(MainActivity.class, "timeTickReceiver", null);
        set(MainActivity.class, "headsetPlugReceiver", null);
    }

    /**
     * Writes a static field, private or not. A name that no longer matches a declared field throws
     * NoSuchFieldException, so a renamed field fails every test at setup.
     */
    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity from creation through to resumed and visible before returning
        // the controller.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, failing after timeoutMillis. */
    protected static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns at once
        // without idling. Otherwise each round runs queued main-looper work, then sleeps 20 ms so
        // background threads can post more; once the wall clock passes the deadline it throws.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
