/*
 * Declares a single callback, OnViewChange, that receives an int view value.
 */
package com.alterex.util.view;

/**
 *	pageviewchange监听事件
 */
public interface OnViewChangeListener {

	void OnViewChange(int view);
}
