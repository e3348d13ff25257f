/*
 * Turns emoticon tokens in chat text into inline images. A static table maps each of 35 tokens to
 * a drawable. getSmiledText scans the text with a regex for "[e", two digits and "]", and attaches
 * an ImageSpan only when the token is in the table. The characters stay in the text, and the span
 * draws over them.
 */
package com.alterex.util;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import cn.com.alterex.ailink.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情：文字中的 [e01]..[e35] 显示为 ee_1..ee_35 图片
 */
public class SmileUtils {
	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	/**
	 * Keyed by the exact token text, brackets included.
	 */
	private static final Map<String, Integer> emoticons = new LinkedHashMap<String, Integer>();

	static {
		put("[e01]", R.drawable.ee_1);
		put("[e02]", R.drawable.ee_2);
		put("[e03]", R.drawable.ee_3);
		put("[e04]", R.drawable.ee_4);
		put("[e05]", R.drawable.ee_5);
		put("[e06]", R.drawable.ee_6);
		put("[e07]", R.drawable.ee_7);
		put("[e08]", R.drawable.ee_8);
		put("[e09]", R.drawable.ee_9);
		put("[e10]", R.drawable.ee_10);
		put("[e11]", R.drawable.ee_11);
		put("[e12]", R.drawable.ee_12);
		put("[e13]", R.drawable.ee_13);
		put("[e14]", R.drawable.ee_14);
		put("[e15]", R.drawable.ee_15);
		put("[e16]", R.drawable.ee_16);
		put("[e17]", R.drawable.ee_17);
		put("[e18]", R.drawable.ee_18);
		put("[e19]", R.drawable.ee_19);
		put("[e20]", R.drawable.ee_20);
		put("[e21]", R.drawable.ee_21);
		put("[e22]", R.drawable.ee_22);
		put("[e23]", R.drawable.ee_23);
		put("[e24]", R.drawable.ee_24);
		put("[e25]", R.drawable.ee_25);
		put("[e26]", R.drawable.ee_26);
		put("[e27]", R.drawable.ee_27);
		put("[e28]", R.drawable.ee_28);
		put("[e29]", R.drawable.ee_29);
		put("[e30]", R.drawable.ee_30);
		put("[e31]", R.drawable.ee_31);
		put("[e32]", R.drawable.ee_32);
		put("[e33]", R.drawable.ee_33);
		put("[e34]", R.drawable.ee_34);
		put("[e35]", R.drawable.ee_35);
	}

	private static void put(String token, int resId) {
		emoticons.put(token, resId);
	}

	/**
	 * 把文字中的表情标记替换为图片
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = spannableFactory.newSpannable(text);
		// The pattern also matches tokens such as [e00] or [e99]; the map lookup below leaves
		// those as plain text.
		Matcher matcher = Pattern.compile("\\[e\\d{2}\\]").matcher(text);
		while (matcher.find()) {
			Integer resId = emoticons.get(matcher.group());
			if (resId != null) {
				// Example: in "hi[e05]" the match covers indexes 2 to 7, and those five characters
				// are drawn as ee_5. Exclusive-exclusive means text typed later at either edge is
				// not pulled into the span.
				spannable.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
