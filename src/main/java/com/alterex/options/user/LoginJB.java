/*
 * Login reply for both member and guest login, parsed by NetUtils into these fields.
 */
package com.alterex.options.user;

import com.alterex.base.BaseJB;
import com.alterex.options.common.jsonbean.URLListJB;

public class LoginJB extends BaseJB {
	public URLListJB urllist;

	Im im;

	class Im {
		String orgname;
		String appname;
	}

	public int uid;
	public String access_token;
	public String api;


}
