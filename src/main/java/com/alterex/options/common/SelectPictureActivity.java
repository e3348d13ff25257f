/*
 * Dialog-style screen that offers take photo, pick from album or cancel, and any button closes it.
 */
package com.alterex.options.common;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentActivity;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 选择图片来源：拍照或从相册选择。结果通过 extra "clicked" 返回（1 拍照，2 相册），
 * 取消或点击弹出框以外的地方时不返回结果。
 */
public class SelectPictureActivity extends ParentActivity implements View.OnClickListener {

	@ViewInject(R.id.pop_layout)
	LinearLayout pop_layout;
	@ViewInject(R.id.btn_take_photo)
	Button btn_take_photo;
	@ViewInject(R.id.btn_pick_photo)
	Button btn_pick_photo;
	@ViewInject(R.id.btn_cancel)
	Button btn_cancel;

	@Override
	protected int getLayoutId() {
		return R.layout.popwindow_select_pic;
	}

	@Override
	protected void setupViews() {
		btn_take_photo.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	protected void initialized() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			// The caller reads "clicked" from the result, 1 for the camera and 2 for the album.
			// Cancel sets no result, so the caller gets RESULT_CANCELED.
			setResult(RESULT_OK, new Intent().putExtra("clicked", 1));
			break;
		case R.id.btn_pick_photo:
			setResult(RESULT_OK, new Intent().putExtra("clicked", 2));
			break;
		default:
			break;
		}
		// Every button, cancel included, closes the screen.
		finish();
	}

	/**
	 * 点击弹出框以外的地方关闭
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a release above the top of pop_layout closes the screen, and the event is always
		// reported as consumed.
		if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < pop_layout.getTop()) {
			finish();
		}
		return true;
	}

}
