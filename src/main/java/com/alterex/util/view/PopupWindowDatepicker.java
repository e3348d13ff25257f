/*
 * A bottom popup around a DatePicker that keeps the chosen day in the public field date as a
 * "yyyy-MM-dd" string, rewritten on every change. The commit button goes to the caller's listener,
 * which reads date from this popup; cancel, or a touch released above pop_layout, closes it. The
 * picker is started at today's date, and the animation and dark see-through background match the
 * other bottom popups.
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
import android.widget.DatePicker;
import android.widget.PopupWindow;

import cn.com.alterex.ailink.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PopupWindowDatepicker extends PopupWindow {
	/**
	 * Months in the output are 1-based with zero padding, so Calendar month 0 prints as "01".
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * This one Calendar is reused for every change; only year, month, day, hour and minute are
	 * set, and the format ignores the time part.
	 */
	Calendar calendar = Calendar.getInstance();
	private View mMenuView;
	private DatePicker datepicker;
	private Button btn_commit;
	private Button btn_cancel;
	public String date;

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	public PopupWindowDatepicker(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popwindow_datepicker, null);

		datepicker = (DatePicker) mMenuView.findViewById(R.id.datepicker);

		// Fills date from the picker's values as inflated, so the field holds a value before any
		// change.
		calendar.set(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth(), 0, 0);
		date = format.format(calendar.getTime());

		// Sets the picker to today and registers the change listener; setting the start date this
		// way does not call the listener.
		datepicker.init(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear is 0-based, for example 2 becomes "03" in the formatted
						// string.
						calendar.set(year, monthOfYear, dayOfMonth, 0, 0);
						date = format.format(calendar.getTime());
					}
				});

		btn_commit = (Button) mMenuView.findViewById(R.id.btn_commit);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);

		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
			}
		});
		// 设置按钮监听
		btn_commit.setOnClickListener(itemsOnClick);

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
		ColorDrawable dw = new ColorDrawable(0x50000000);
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

}
