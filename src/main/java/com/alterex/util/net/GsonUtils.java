/*
 * Converts between JSON text and objects with one shared Gson instance.
 */
package com.alterex.util.net;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * json 与 bean 互转
 */
public class GsonUtils {
	private static Gson gson = new Gson();

	/**
	 * 解析失败返回 null
	 */
	public static <T> T json2bean(String json, Class<T> clazz) {
		try {
			return gson.fromJson(json, clazz);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public static String bean2json(Object obj) {
		return gson.toJson(obj);
	}
}
