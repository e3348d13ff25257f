/*
 * A group record with all-string fields, used by the list and detail responses.
 */
package com.alterex.options.talk.group;

public class Group {
	public String gid, nickname, creator, creator_name, gname, createtime, cfg_silent, cid, desc, im_gid, type, manager, manager_name, transfer_uid;

}
