/*
 * Parses a raw payment result of semicolon-separated key={value} items and keeps only
 * resultStatus, which stays null when no item starts with that key.
 */
package com.alterex.alipay;

/**
 * 支付宝返回结果：resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	private String resultStatus;

	public PayResult(String rawResult) {
		for (String item : rawResult.split(";")) {
			if (item.startsWith("resultStatus")) {
				resultStatus = getValue(item, "resultStatus");
			}
		}
	}

	/** key={value} 中取 value */
	private String getValue(String content, String key) {
		String prefix = key + "={";
		// Takes the text between the key's opening brace and the last closing brace, so
		// "resultStatus={9000}" yields "9000".
		return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
	}

	/** 9000 成功，8000 确认中，其它失败 */
	public String getResultStatus() {
		return resultStatus;
	}
}
