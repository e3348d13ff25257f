// Stand-in for the Baidu map SDK (com.baidu.mapapi.SDKInitializer): nothing to initialise.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {

	public static void initialize(Context context) {
		Log.i("SDKInitializer", "initialize");
	}
}
