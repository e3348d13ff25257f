/*
 * Data holder for one marketing news entry; the list displays title, begin_time, end_time and
 * createtime, and a tap forwards id.
 */
package com.alterex.options.mine.marketing;

public class MyShopNews {
    public String sid;
    public String title;
    public String detail;
    public String createtime;
    public String id;
    public String ext;
    public String type;
    public String num_heart;
    public String begin_time;
    public String num_share;
    public String fid;
    public String num_comment;
    public String uid;
    public String end_time;
    public boolean  is_heart;
    public String nickname;
}
