/*
 * Plain data holder extending BaseJB: eight public string fields that callers set and read
 * directly, with no methods of its own.
 */
package com.alterex.options.shop;

import com.alterex.base.BaseJB;

@SuppressWarnings("serial")
public class WeChatPayJB extends BaseJB{
	public String appid;
	public String noncestr;
	public String out_trade_no;
	public String partnerid;
	public String prepayid;
	public String sign;
	public String timestamp;
	public String wxpackage;
}
