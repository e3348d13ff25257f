package com.alterex.options.shop;

/**
 * Bulletin display settings, all kept as strings, including ratio and width.
 */
public class Bulletin {

    public String fullscreen;
    public String ratio;
    public String width;
    public String url;
    public String has_close;
    public String last_unixtime;
}
