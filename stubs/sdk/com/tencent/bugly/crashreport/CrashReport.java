// Stand-in for Bugly (com.tencent.bugly.crashreport.CrashReport): reports nothing, only logs.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

	private static final String TAG = "CrashReport";

	/**
	 * Unlike Bugly, this installs no uncaught-exception handler, so crashes go unrecorded.
	 */
	public static void initCrashReport(Context context, String appId, boolean debug) {
		Log.i(TAG, "init " + appId);
	}

	public static void postCatchedException(Throwable throwable) {
		Log.w(TAG, "caught exception", throwable);
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "user " + userId);
	}
}
