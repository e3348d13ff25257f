package com.alterex.options.common;

import java.io.Serializable;

/**
 * Serializable, so every field must stay Serializable. All of them are Strings now.
 */
public class Comment implements Serializable {
	/*
	 * id: 社区回复id
	 * 
	 * uid: 会员id
	 * 
	 * nickname: 用户昵称
	 * 
	 * detail: 回复内容
	 * 
	 * timestamp: 回复时间
	 * 
	 * to_nickname: 回复至会员昵称
	 */
	public String id;
	public String uid;
	public String nickname;
	public String detail;
	public String timestamp;
	public String to_nickname;
}
