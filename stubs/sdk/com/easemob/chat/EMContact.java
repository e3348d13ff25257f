// Stand-in for Easemob IM 2.x (com.easemob.chat): base of contacts and groups.
package com.easemob.chat;

public class EMContact {

	protected String username;

	EMContact(String username) {
		this.username = username;
	}
}
