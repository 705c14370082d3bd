// Stand-in for the proprietary OSMP player SDK's logger (com.telvinex.OSMPUtils.voLog): it prints through
// android.util.Log, with only the members the project calls.
package com.telvinex.OSMPUtils;

import android.util.Log;

public class voLog {
    // Printing is on: every call below goes to android.util.Log.
    public static boolean enablePrintLog() {
        return true;
    }

    // printf style ("%s") when arguments are given, the plain message otherwise.
    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, args.length == 0 ? fmt : String.format(fmt, args));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
