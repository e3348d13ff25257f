package com.alterex.base;

/**
 * 接口返回的公共字段
 */
public class BaseJB {
	/** 0 成功，大于0 错误提示 */
	public int errcode;
	public String errmsg;
	/** 请求时传递的值 */
	public Object obj;
	/** 上传文件的id */
	public String fid;
	/** 店铺id */
	public String sid;
}
