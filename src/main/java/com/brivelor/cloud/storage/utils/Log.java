package com.brivelor.cloud.storage.utils;

/**
 * The SDK's logging, handed on to android.util.Log.
 */
public class Log {

    /**
     * Verbose, the lowest of android.util.Log's levels.
     */
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
