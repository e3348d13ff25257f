package com.alterex.options.shop;

import com.alterex.base.BaseJB;

/**
 * tradeinfo is package-private, so only com.alterex.options.shop can read it.
 */
public class ALiPayCompleteJB extends BaseJB {

    TradeInfo tradeinfo;
}
