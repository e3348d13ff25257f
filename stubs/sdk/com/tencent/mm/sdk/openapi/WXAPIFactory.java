// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): billing. No WeChat app is reachable, so a
// request is kept (lastRequest) and not sent: sendReq answers false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	/** Test hook: the last request handed to sendReq. */
	public static BaseReq lastRequest;

	/** Does not touch the context (it is called from an Activity's field initializer). */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				Log.i("WXAPI", "registerApp " + appId);
				return true;
			}

			public boolean sendReq(BaseReq req) {
				lastRequest = req;
				Log.i("WXAPI", "sendReq not sent");
				return false;
			}
		};
	}
}
