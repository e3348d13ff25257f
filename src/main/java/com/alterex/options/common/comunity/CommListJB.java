/*
 * Reply type for community lists: a city field plus a page of Comm entries, with cursor inherited.
 */
package com.alterex.options.common.comunity;

import com.alterex.base.BaseListJB;

import java.util.List;

public class CommListJB extends BaseListJB {
	public String city;
	List<Comm> commlist;
}
