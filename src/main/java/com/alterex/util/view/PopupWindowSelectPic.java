package com.alterex.util.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import cn.com.alterex.ailink.R;

/**
 * 选择图片弹出框：拍照、从相册选择、取消；前两个按钮交给itemsOnClick
 */
public class PopupWindowSelectPic extends PopupWindow {
	private View mMenuView;

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	public PopupWindowSelectPic(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popwindow_select_pic, null);

		mMenuView.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
		});

		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.popWindowBottom);
		this.setBackgroundDrawable(new ColorDrawable(0x50000000));

		// 点击弹出框上方的空白处关闭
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
}
