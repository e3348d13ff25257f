package com.alterex.base;

/**
 * 网络请求回调
 */
public interface IRequest {

	/**
	 * @param key 请求标志
	 * @param t   解析后的返回对象
	 */
	<T> void onResponse(int key, T t);
}
