/*
 * Passes messages straight to Android's log, at debug or error level, under the caller's tag.
 */
package com.ixvano.cb.game.mv.summonrevolucia.util;

import android.util.Log;

public class UtilMvLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
