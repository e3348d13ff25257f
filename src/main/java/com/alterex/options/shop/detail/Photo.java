/*
 * Holds one photo, known either by its server id pid or by its local path.
 */
package com.alterex.options.shop.detail;

import java.io.Serializable;

public class Photo implements Serializable {
	
	public Photo(String pid) {
		this.pid = pid;
	}
	public Photo() {
	}

	public String pid;     //id
	public String path;    //本地路径
}
