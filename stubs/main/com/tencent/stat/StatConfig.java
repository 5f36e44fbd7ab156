/*
 * Each setter only stores its flag in a public static field and logs the new value.
 */
package com.tencent.stat;

import android.util.Log;

/**
 * Stand-in for MTA's analytics settings (a remote service, not rebuilt here): keeps and logs them.
 */
public class StatConfig {
    public static boolean debugEnable = false;
    public static boolean autoExceptionCaught = true;
    public static boolean enableStatService = true;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
        Log.i("StatConfig", "setDebugEnable " + enable);
    }

    public static void setAutoExceptionCaught(boolean enable) {
        autoExceptionCaught = enable;
        Log.i("StatConfig", "setAutoExceptionCaught " + enable);
    }

    public static void setEnableStatService(boolean enable) {
        enableStatService = enable;
        Log.i("StatConfig", "setEnableStatService " + enable);
    }
}
