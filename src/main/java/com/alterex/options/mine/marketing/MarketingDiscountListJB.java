/*
 * Parsed marketing response; the activity checks the inherited errcode before reading newslist.
 */
package com.alterex.options.mine.marketing;

import com.alterex.base.BaseListJB;

import java.util.List;

public class MarketingDiscountListJB extends BaseListJB {

    public List<MyShopNews> newslist;
}
