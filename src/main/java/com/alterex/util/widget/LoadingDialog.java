/*
 * A non-cancelable-by-outside-touch loading dialog whose message comes from the constructor and
 * can be replaced on each show(String).
 */
package com.alterex.util.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

/**
 * 加载中对话框，show(String)显示提示文字
 */
public class LoadingDialog extends Dialog {
	private TextView loading_text;

	public LoadingDialog(Context context, String text) {
		super(context, R.style.loadingDialog);
		setContentView(R.layout.common_loading_dialog);
		setCanceledOnTouchOutside(false);
		// Must come after setContentView, or the view is not found.
		loading_text = (TextView) findViewById(R.id.loading_text);
		loading_text.setText(text);
	}

	public void show(String text) {
		loading_text.setText(text);
		show();
	}
}
