/*
 * Static logger state shared by the whole process: a volatile flag that gates info lines, and a
 * version prefix. Every line is built as "[version][id] message".
 */
package com.letv.tracker2.util;

import android.util.Log;

/**
 * Logging of the tracker. log writes only while logging is on (off by default); error always
 * writes. Each line carries the tracker version and the id it is about.
 */
public final class TrackerLog {

    private static volatile boolean needLog = false;
    private static String agnesVersion = "";

    private TrackerLog() {
    }

    public static void setNeedLog(boolean need) {
        needLog = need;
    }

    public static void setAgnesVersion(String version) {
        agnesVersion = version;
    }

    public static void log(String tag, String id, String msg) {
        if (needLog) {
            Log.i(tag, line(id, msg));
        }
    }

    public static void error(String tag, String id, String msg) {
        Log.e(tag, line(id, msg));
    }

    public static void error(String tag, String id, String msg, Throwable t) {
        Log.e(tag, line(id, msg), t);
    }

    private static String line(String id, String msg) {
        // For example, version "2.0", id "demo.app" and msg "sent" give "[2.0][demo.app] sent"; a
        // null id prints as "[null]".
        return "[" + agnesVersion + "][" + id + "] " + msg;
    }
}
