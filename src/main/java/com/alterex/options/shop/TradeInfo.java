package com.alterex.options.shop;

/**
 * Trade record whose fields are all kept as strings, as received.
 */
public class TradeInfo {
	public String out_trade_no;
	public String pay_time;
	public String pay_type;
	public String pay_state;
	public String point;
	public String comment_url;
}
