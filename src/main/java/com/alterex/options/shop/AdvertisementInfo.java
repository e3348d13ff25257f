package com.alterex.options.shop;

/**
 * 广告详情
 */
public class AdvertisementInfo {
    /**
     * 宣传图标题
     */
    public String title;
    /**
     * 宣传图地址
     */
    public String thumb_url;
    /**
     * 广告跳转url
     */
    public String url;
}
