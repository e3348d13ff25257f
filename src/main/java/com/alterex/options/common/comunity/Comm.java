/*
 * Plain holder pairing a community's display name (cname) with its id (cid).
 */
package com.alterex.options.common.comunity;

public class Comm {
	public String cname;
	public String cid;
}
