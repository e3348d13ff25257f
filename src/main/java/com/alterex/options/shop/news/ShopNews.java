package com.alterex.options.shop.news;

/**
 * Plain data holder. Every field is a string except is_heart, the counts included.
 */
public class ShopNews {
	public String id; //系统通知id
	public String uid;//创建人id
	public String type;//信息类型
	public String title;//标题
	public String detail;//详细信息
	public String begin_time;//开始时间
	public String end_time;//结束时间
	public String timestamp;//发送服务器时间戳
	public String createtime;//发送客户端时间
	public String sid;//店铺id
	public String fid;//源信息id
	public String ext;//扩展字段
	public String nickname;//用户昵称
	public String num_comment;//评论
	public String num_heart;//点赞
	public String num_share;//分享
	public boolean is_heart;//是否点赞
}
