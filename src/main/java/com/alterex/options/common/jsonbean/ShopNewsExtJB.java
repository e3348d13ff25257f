/*
 * Plain holder for one shop news item: fid, link, title, thumbnail URL and detail text.
 */
package com.alterex.options.common.jsonbean;

public class ShopNewsExtJB {
    public String fid;
    public String url;
    public String title;
    public String thumb_url;
    public String detail;
}
