/*
 * Wraps a Dialog built from R.layout.dialog_input with a title, a text input, a confirm button and
 * a cancel button. Building the object shows the dialog at once; callers then set the title and
 * the confirm handler, read the text with getInput, and close the dialog with cancel.
 */
package com.alterex.util.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

public class DialogInput {
	
	public DialogInput(Context context){
		dialog = new Dialog(context);
		// The dialog is already showing before its content view is set.
		dialog.show();
		// 背景透明
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The transparent ColorDrawable leaves only the layout's own background.
		view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
		dialog.setContentView(view);
		
		// btn_cancel
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the dialog; it calls no caller code.
				dialog.cancel();
			}
		});
	}
	
	
	/**
	 * 	设置标题
	 * @param title
	 */
	public void setTitle(String title){
		TextView dialogTitle = ((TextView) view.findViewById(R.id.title));
		dialogTitle.setText(title);
	}
	
	/**
	 * 	设置确认
	 * @param text
	 * @param onClickListener
	 */
	public void setConfirm(String text, View.OnClickListener onClickListener){
		// The listener replaces any earlier one and does not close the dialog, so the caller must
		// call cancel when done.
		Button btn_comfirm = (Button) view.findViewById(R.id.btn_comfirm);
		btn_comfirm.setText(text);
		btn_comfirm.setOnClickListener(onClickListener);
	}
	
	/**
	 * 	获取输入值
	 * @return
	 */
	public String getInput(){
		EditText input = (EditText) view.findViewById(R.id.input);
		// The text is trimmed, so input made only of spaces returns "".
		return input.getText().toString().trim();
	}
	
	/**
	 * 	获取输入控件
	 * @return
	 */
	public EditText getInputEditText(){
		return (EditText) view.findViewById(R.id.input);
	}
	
	/**
	 * 	取消
	 */
	public void cancel(){
		dialog.cancel();
	}
	
	Dialog dialog;
	View view;
}
