/*
 * A full-width popup from popwindow_common with up to four action buttons and a cancel button,
 * shown with the popWindowBottom animation over a dark see-through background. Each showBtnN
 * labels one of btn_pop1 to btn_pop4, attaches the caller's listener and makes that button
 * visible, so callers call the ones they need before showing the popup. Cancel, or a touch
 * released above pop_layout, closes it.
 */
package com.alterex.util.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.com.alterex.ailink.R;

/**
 * Placed on the class so the FILL_PARENT width below is covered.
 */
@SuppressWarnings("deprecation")
public class PopupWindowCommon extends PopupWindow {

	Button btn_cancel;
	private View mMenuView;

	@SuppressLint("InflateParams")
	public PopupWindowCommon(Activity context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popwindow_common, null);

		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);

		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
			}
		});
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.FILL_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.popWindowBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

		// A release above pop_layout's top offset closes the popup, and returning true consumes
		// every touch on the root view.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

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
	 * 	弹框1
	 * @param name
	 * @param listener
	 */
	public void showBtn1(String name, android.view.View.OnClickListener listener) {
		// 设置按钮监听
		Button btn_pop = (Button) mMenuView.findViewById(R.id.btn_pop1);
		// The caller's listener does not close the popup, so it must call dismiss itself if the
		// popup should close after the click.
		btn_pop.setText(name);
		btn_pop.setOnClickListener(listener);
		// The button is made visible only here, so it is only meant to be seen once its text and
		// listener are set.
		btn_pop.setVisibility(View.VISIBLE);
	}

	/**
	 * 	弹框2
	 * @param name
	 * @param listener
	 */
	public void showBtn2(String name, android.view.View.OnClickListener listener) {
		// 设置按钮监听
		Button btn_pop = (Button) mMenuView.findViewById(R.id.btn_pop2);
		// Same steps as showBtn1, for the btn_pop2 button.
		btn_pop.setText(name);
		btn_pop.setOnClickListener(listener);
		btn_pop.setVisibility(View.VISIBLE);
	}

	/**
	 * 	弹框3
	 * @param name
	 * @param listener
	 */
	public void showBtn3(String name, android.view.View.OnClickListener listener) {
		// 设置按钮监听
		Button btn_pop = (Button) mMenuView.findViewById(R.id.btn_pop3);
		// Same steps as showBtn1, for the btn_pop3 button.
		btn_pop.setText(name);
		btn_pop.setOnClickListener(listener);
		btn_pop.setVisibility(View.VISIBLE);
	}

	/**
	 * 	弹框4
	 * @param name
	 * @param listener
	 */
	public void showBtn4(String name, android.view.View.OnClickListener listener) {
		// 设置按钮监听
		Button btn_pop = (Button) mMenuView.findViewById(R.id.btn_pop4);
		// Same steps as showBtn1, for the btn_pop4 button.
		btn_pop.setText(name);
		btn_pop.setOnClickListener(listener);
		btn_pop.setVisibility(View.VISIBLE);
	}

}
