// Stand-in for Umeng update (com.umeng.update): the answer of an update check.
package com.umeng.update;

public class UpdateResponse {

	public boolean hasUpdate;

	UpdateResponse(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}
}
