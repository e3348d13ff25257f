/*
 * A bottom popup with a 24-hour time picker that opens at the given hour, minute 0. The public
 * time field follows the picker through its change listener. The cancel button and taps above the
 * panel dismiss the popup. The commit button goes straight to the caller's listener, so the caller
 * reads time and dismisses the popup itself.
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
import android.widget.TimePicker;

import cn.com.alterex.ailink.R;

/**
 * time holds the chosen time as "HH:mm"; itemsOnClick should read it when commit is pressed.
 */
public class PopupWindowTimepicker extends PopupWindow {
	private View mMenuView;
	private TimePicker timepicker;
	private Button btn_commit;
	private Button btn_cancel;
	public String time;

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	public PopupWindowTimepicker(Activity context, View.OnClickListener itemsOnClick, int hour) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popwindow_timepicker, null);

		// 24小时制，从hour点整开始
		timepicker = (TimePicker) mMenuView.findViewById(R.id.timepicker);
		timepicker.setIs24HourView(true);
		timepicker.setCurrentHour(hour);
		timepicker.setCurrentMinute(0);
		// Set before any change, so reading time without touching the picker gives "08:00" for
		// hour 8.
		time = format(hour, 0);
		timepicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				time = format(hourOfDay, minute);
			}
		});

		btn_commit = (Button) mMenuView.findViewById(R.id.btn_commit);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
		});
		// 确定按钮只通知调用者
		btn_commit.setOnClickListener(itemsOnClick);

		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable so the popup takes key input, including back to dismiss it.
		this.setFocusable(true);
		this.setAnimationStyle(R.style.popWindowBottom);
		// Translucent black behind the panel.
		this.setBackgroundDrawable(new ColorDrawable(0x50000000));

		// 点击弹出框上方的空白处关闭
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// The panel's top edge inside the inflated view; touches above it fall on the
				// dimmed area.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Consumed in every case, so touches reaching the root go no further.
				return true;
			}
		});
	}

	private static String format(int hour, int minute) {
		// Zero-padded: hour 9 and minute 5 give "09:05".
		return String.format("%02d:%02d", hour, minute);
	}
}
