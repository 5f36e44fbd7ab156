package org.webrtc;

import android.util.Log;

/**
 * Stand-in for the native video engine (a device and renderer, not rebuilt here): keeps whether
 * the preview was stopped.
 */
public class JAVEngine {
    private static JAVEngine instance = null;
    public int stopPreviewCount = 0;

    public static synchronized JAVEngine GetInstance() {
        if (instance == null) {
            instance = new JAVEngine();
        }
        return instance;
    }

    public void StopPreview() {
        stopPreviewCount++;
        Log.i("JAVEngine", "StopPreview");
    }
}
