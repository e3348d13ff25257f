package com.alterex.util;

import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 检查用户输入
 *
 */
public class CheckUtil {
	/**
	 * 检查EditText是否为空
	 */
	public static boolean checkNull(EditText view) {
		String cont = view.getText().toString().trim();
		if ("".equals(cont)) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 判断字符串是否为空 if str is empty 
	 * or str="" or str="null" or str=" " ........return true; 
	 * if str is not empty return false;
	 */
	public static boolean isEmpty(String str) {
		if (str == null || "".equals(str) || "null".equals(str))
			return true;
		char ch = ' ';
		char tab = '\t';
		char cr = 13;
		char lf = 10;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != ch && str.charAt(i) != tab && str.charAt(i) != cr && str.charAt(i) != lf) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Validate phone with regular expression
	 * 
	 * @param phone
	 *            phone for validation
	 * @return true valid phone, otherwise false invalid phone
	 */
	public static boolean ValidPhone(String phone) {
		Pattern pattern = Pattern.compile("^[\\d]{11}"); 
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}
	/**
	 * Validate phone with regular expression
	 * 
	 * @param phone
	 *            phone for validation
	 * @return true valid phone, otherwise false invalid phone
	 */
	public static boolean ValidPhone2(String phone) {

		Pattern pattern = Pattern.compile("^1[\\d]{10}");

		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}
}
