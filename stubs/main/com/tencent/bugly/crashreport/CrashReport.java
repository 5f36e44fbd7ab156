package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Bugly's crash report service (a remote service, not rebuilt here): keeps and logs
 * what it is given and sends nothing.
 */
public class CrashReport {
    private static final String TAG = "CrashReport";
    public static String appId;
    public static String userId;
    public static final List<Throwable> caughtExceptions = new ArrayList<Throwable>();

    public static void initCrashReport(Context context, String appIdValue, boolean isDebug) {
        appId = appIdValue;
        Log.i(TAG, "initCrashReport " + appIdValue + " debug=" + isDebug);
    }

    public static void postCatchedException(Throwable e) {
        caughtExceptions.add(e);
        Log.i(TAG, "postCatchedException " + e);
    }

    public static void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }
}
