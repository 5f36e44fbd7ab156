/*
 * Each tracking call is only appended as text to calls and logged, and the KV variants also keep
 * their Properties in lastProperties; nothing is sent.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for MTA's analytics service (a remote service, not rebuilt here): keeps and logs each
 * call and sends nothing.
 */
public class StatService {
    public static final List<String> calls = new ArrayList<String>();
    public static Properties lastProperties;

    private static void keep(String call) {
        calls.add(call);
        Log.i("StatService", call);
    }

    public static void startStatService(Context context, String appKey, String sdkVersion) throws Exception {
        keep("startStatService " + appKey + " " + sdkVersion);
    }

    public static void trackCustomEvent(Context context, String eventName, String... args) {
        keep("trackCustomEvent " + eventName + " " + Arrays.toString(args));
    }

    public static void trackCustomKVEvent(Context context, String eventName, Properties props) {
        lastProperties = props;
        keep("trackCustomKVEvent " + eventName + " " + props);
    }

    public static void trackCustomBeginKVEvent(Context context, String eventName, Properties props) {
        lastProperties = props;
        keep("trackCustomBeginKVEvent " + eventName + " " + props);
    }

    public static void trackCustomEndKVEvent(Context context, String eventName, Properties props) {
        lastProperties = props;
        keep("trackCustomEndKVEvent " + eventName + " " + props);
    }

    public static void trackBeginPage(Context context, String pageName) {
        keep("trackBeginPage " + pageName);
    }

    public static void trackEndPage(Context context, String pageName) {
        keep("trackEndPage " + pageName);
    }
}
