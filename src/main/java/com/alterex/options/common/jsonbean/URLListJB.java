/*
 * Holds the set of URL strings that AppConfigJB exposes as its urllist field; each is a plain
 * string with no parsing or checks.
 */
package com.alterex.options.common.jsonbean;

public class URLListJB
{
    public String url_ad;
    public String url_mycard;
    public String url_myserve;
    public String url_mybill;
    public String url_mypay;
    public String url_mba;
    public String url_baike;
    public String url_discount;
    public String url_active;
}
