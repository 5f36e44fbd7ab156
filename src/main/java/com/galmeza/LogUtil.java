/*
 * Writes each info or error message to logcat and also appends it as one line to a per-day file
 * under ConstantsUtils.LOG_DIR, creating the directory if it is missing. deleteOldLogFile removes
 * plain files in that directory that are older than the retention period. Both file methods are
 * static synchronized, so writes and cleanup from different threads run one at a time.
 */
package com.galmeza;

import android.util.Log;

import com.cydelix.tangphone.ConstantsUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 推送日志：写入 android.util.Log，同时追加到 ConstantsUtils.LOG_DIR 下按日期命名的文件。
 */
public class LogUtil {
    /**
     * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
     */
    private static final long LOG_KEEP_MILLIS = 7L * 24 * 60 * 60 * 1000;

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        writeFile("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        writeFile("E", tag, msg);
    }

    private static synchronized void writeFile(String level, String tag, String msg) {
        Date now = new Date();
        File dir = new File(ConstantsUtils.LOG_DIR);
        dir.mkdirs();
        // The file name is the current local date plus ".log", so logging moves to a new file
        // after midnight. Each line starts with the time to the millisecond, then the level letter
        // and the tag, for example "09:15:02.031 I/Tag: msg". A failed write is reported only to
        // logcat.
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS").format(now) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e(tag, "write log file failed: " + e.getMessage());
        }
    }

    /**
     * 删除日志目录中超过保留期的旧日志文件
     */
    public static synchronized void deleteOldLogFile() {
        File[] files = new File(ConstantsUtils.LOG_DIR).listFiles();
        if (files == null) {
            return;
        }
        // Age is judged by each file's last-modified time, not by the date in its name, and
        // directories are skipped.
        long oldest = System.currentTimeMillis() - LOG_KEEP_MILLIS;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < oldest) {
                file.delete();
            }
        }
    }
}
