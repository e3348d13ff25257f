/*
 * Plain holder for a community's id, name and address; UserInfoJB keeps a list of these as
 * addresslist.
 */
package com.alterex.options.common.jsonbean;

public class Community
{
    public String cid;
    public String cname;
    public String address;
}
