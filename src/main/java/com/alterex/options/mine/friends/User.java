package com.alterex.options.mine.friends;

/**
 * 用户（好友、客户、新朋友、群成员等列表项）
 */
public class User {
	public String uid;
	public String nickname; // 昵称
	public String uname; // 邻客号
	public String alias; // 备注名
	public String py; // 拼音索引
	public String hobby; // 爱好
	public String reason; // 申请理由
	public String sid_count; // "1" 已在店铺中
	public String sid_list; // 所在店铺的 sid
	public String cfg_silent; // 消息免打扰

	public User() {
	}

	public User(String uid, String nickname) {
		this.uid = uid;
		this.nickname = nickname;
	}
}
