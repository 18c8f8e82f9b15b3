/*
 * Static helpers that write messages to the Android log under one shared tag, which setTag
 * replaces for every later call. nPrintM reads this process's memory figures through
 * ActivityManager and logs them at debug level.
 */
package com.MV.NativeLog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

public class NativeLog {
	
	private static String _tag = "NativeLog";
	/**
	 * A reused one-element array that holds the current process id. nPrintM refills it on each
	 * call because getProcessMemoryInfo takes an array of pids.
	 */
	private static int pids[] = new int[1];
	
	public static void setTag(String tag) {
		_tag = tag;
	}
	
	public static int nPrint(String msg) {
    	return Log.i(_tag, msg);   
   }
	
	public static int nPrintI(String msg) {
		return Log.i(_tag, msg);
	}
	
	public static int nPrintD(String msg) {
    	return Log.d(_tag, msg);   
   }

	public static int nPrintW(String msg) {
    	return Log.w(_tag, msg);   
	}
	
	public static int nPrintE(String msg) {
    	return Log.e(_tag, msg);   
   }
	
	public static int nPrintM(Activity activity, String prepend) {
		String msg = "nPrintM:";
		try {
			pids[0] = android.os.Process.myPid();
			ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			Debug.MemoryInfo[] dmi = am.getProcessMemoryInfo(pids);
			int tpd = dmi[0].getTotalPrivateDirty();
			int tpss = dmi[0].getTotalPss();
			int tsd = dmi[0].getTotalSharedDirty();
			// Each figure is in KB. For example, 1000 + 2000 + 500 gives 3500, and dividing by
			// 1024 logs 3.4179688 MB.
			int tsum = tpd + tpss + tsd;
			float fsum = (float)tsum/1024.0f;
			msg = prepend + "  Priv:" + tpd + "  TPss:" + tpss + "  TShared:" + tsd + " --- Sum:" + tsum + "KB (" + fsum + "MB)";
		} catch(Exception e) {
            // On failure the message keeps the "nPrintM:" prefix and adds the exception text, so a
            // log line is still written.
            msg += "didn't work because Exception occured: " + e.getMessage();
			
		}
		return Log.d(_tag, msg);   
   }
}
