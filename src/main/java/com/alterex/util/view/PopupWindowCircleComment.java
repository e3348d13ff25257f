/*
 * A popup from popwindow_circle_comment with a heart item and a comment item, both wired to the
 * one listener the caller passes in. It sizes to its content, takes focus, has a transparent
 * background, and closes when a touch is released above pop_layout. setBtn1 changes the heart
 * label, and getMyWidth reports the root view's width.
 */
package com.alterex.util.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

public class PopupWindowCircleComment extends PopupWindow {

	LinearLayout ll_heart;
	TextView heart;
	LinearLayout ll_comment;
	private View mMenuView;

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	public PopupWindowCircleComment(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popwindow_circle_comment, null);
		
		ll_heart = (LinearLayout) mMenuView.findViewById(R.id.ll_heart);
		ll_comment = (LinearLayout) mMenuView.findViewById(R.id.ll_comment);

		heart = (TextView) mMenuView.findViewById(R.id.heart);

		// Both items share one listener, so the caller tells them apart by the clicked view's id.
		ll_comment.setOnClickListener(itemsOnClick);
		ll_heart.setOnClickListener(itemsOnClick);
		
		
		// 设置弹出窗体的View
		this.setContentView(mMenuView);

		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.WRAP_CONTENT);

		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);

		// 设置弹出窗体可点击
		this.setFocusable(true);

		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// A release with y above pop_layout's top offset closes the popup, for example top
				// 200 and release at 150; releases at or below it do nothing here.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the root view.
				return true;
			}
		});

	}
	
	public void setBtn1(String str){
		// The heart text is the only label this class lets callers change.
		if (heart != null)
			heart.setText(str);
	}
	
	public int getMyWidth(){
		// Returns 0 before the view has been laid out, since a view's width is 0 until layout.
		if (mMenuView != null)
			return mMenuView.getWidth();
		return 0;
	}
	
}
