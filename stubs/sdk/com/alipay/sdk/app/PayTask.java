// Stand-in for Alipay (com.alipay.sdk.app.PayTask): billing. No Alipay app or account is reachable, so pay() answers
// "user cancelled" (resultStatus 6001), unless a test sets paidForTests (9000, paid).
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {

	/** Test hook, set by tests only: pay() answers paid. */
	public static boolean paidForTests = false;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		Log.i("PayTask", "pay " + orderInfo);
		if (paidForTests) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}

	public boolean checkAccountIfExist() {
		return false;
	}

	public String getVersion() {
		return "stand-in 1.0";
	}
}
