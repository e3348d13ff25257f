/*
 * Result of group creation: the status fields plus the new gid and im_gid.
 */
package com.alterex.options.talk.group;

import com.alterex.base.BaseJB;

public class CreateGroupJB extends BaseJB {

	public String gid, im_gid;
}
