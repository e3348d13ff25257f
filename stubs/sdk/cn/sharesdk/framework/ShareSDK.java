// Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): nothing to initialise.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {

	public static void initSDK(Context context) {
		Log.i("ShareSDK", "initSDK");
	}
}
