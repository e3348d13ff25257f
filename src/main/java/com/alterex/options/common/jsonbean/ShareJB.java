/*
 * Plain holder for share data: source, id, title, content and the first-level category id pid.
 */
package com.alterex.options.common.jsonbean;

public class ShareJB
{
    public String from;
    public String id;
    public String title;
    public String content;
    public String pid;//一级分类id
}
