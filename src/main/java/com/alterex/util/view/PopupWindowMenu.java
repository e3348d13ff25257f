/*
 * A small menu popup from popwindow_menu, as wide as its content and fixed at 100dp tall, over a
 * transparent background. The listener passed in is stored and attached to btn1 or btn2 only when
 * showBtn1 or showBtn2 is called with that item's label. A touch released above pop_layout closes
 * it.
 */
package com.alterex.util.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

public class PopupWindowMenu extends PopupWindow {

	View.OnClickListener listener;
	private View mMenuView;

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	public PopupWindowMenu(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		// Kept because the items are wired later, in showBtn1 and showBtn2, not in the
		// constructor.
		listener = itemsOnClick;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popwindow_menu, null);
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的高
		this.setHeight(dp2px(context, 100));
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// A release above pop_layout's top offset closes the popup, and every touch on the
				// root view is consumed.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}
	/**
	 * 	显示btn1
	 * @param text
	 */
	public void showBtn1(String text) {
		((LinearLayout) mMenuView.findViewById(R.id.btn1)).setVisibility(View.VISIBLE);
		((LinearLayout) mMenuView.findViewById(R.id.btn1)).setOnClickListener(listener);
		((TextView) mMenuView.findViewById(R.id.text1)).setText(text);
	}
	
	/**
	 * 	显示btn2
	 * @param text
	 */
	public void showBtn2(String text) {
		((LinearLayout) mMenuView.findViewById(R.id.btn2)).setVisibility(View.VISIBLE);
		((LinearLayout) mMenuView.findViewById(R.id.btn2)).setOnClickListener(listener);
		((TextView) mMenuView.findViewById(R.id.text2)).setText(text);
	}
	
	/**
	 * 	dp转px
	 * @param context
	 * @param dpValue
	 * @return
	 */
	private int dp2px(Context context, int dpValue) {
		// The dp value is multiplied by the screen density and then truncated, for example 100dp
		// at density 1.5 gives 150px and 33dp at 1.5 gives 49px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources()
				.getDisplayMetrics());
	}

}
