package com.alterex.options.shop;

import com.alterex.base.BaseJB;

/**
 * Response fields for a payment: trade number, order info, signature and notify URL.
 */
public class ALiPayJB extends BaseJB {
    public String out_trade_no;
    public String orderinfo;
    public String sign;
    public String notify_url;

}
