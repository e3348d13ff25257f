// Stand-in for Umeng push (com.umeng.message.UTrack): message statistics, only logged.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {

	private static final UTrack instance = new UTrack();

	public static UTrack getInstance(Context context) {
		return instance;
	}

	public void trackMsgClick(UMessage msg, boolean clicked) {
		Log.d("UTrack", "trackMsgClick " + clicked);
	}
}
