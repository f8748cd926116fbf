package com.umeng.socialize.utils;

/**
 * Stand-in for the social SDK's logger, which is not served: the app calls only e(String, String),
 * and this hands it on to android.util.Log.
 */
public class Log {
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
