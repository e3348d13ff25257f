// Stand-in for Umeng push (com.umeng.message.entity.UMessage): a push message; custom is body.custom of its JSON.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

	public String custom;

	public UMessage(JSONObject json) {
		JSONObject body = json.optJSONObject("body");
		custom = body == null ? null : body.optString("custom", null);
	}
}
