/*
 * Base activity that sets the layout, injects annotated views, creates the loading dialog and
 * wires the back button. It then calls the subclass setupViews and initialized, in that order. It
 * also offers title, toast and empty-field helpers. A two-button action dialog keeps its view in
 * actionView between showMyDialog and the showMyDialogBtn calls.
 */
package com.alterex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.util.view.ToastUtil;
import com.alterex.util.widget.LoadingDialog;
import com.lidroid.xutils.ViewUtils;

/**
 * Activity 基类：布局、注入、返回按钮、标题、提示、加载框和操作框
 */
public abstract class ParentActivity extends Activity {

	/* 返回按钮 */
	protected ImageButton btn_goback;

	protected LoadingDialog loadingDialog;

	/* 操作框（showMyDialog） */
	protected AlertDialog actionDialog;
	/**
	 * Holds the most recent dialog_alert view; showMyDialog sets it and showDialogBtn reads it.
	 */
	private View actionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before injection and any findViewById, or injected fields and
		// btn_goback stay null.
		setContentView(getLayoutId());
		ViewUtils.inject(this);
		loadingDialog = new LoadingDialog(this, null);
		// This runs before setupViews and initialized, so subclasses can replace the back button's
		// listener there.
		initGoback();
		setupViews();
		initialized();
	}

	/**
	 * 按 View 返回（子类的 showAtLocation(findViewById(..), ..) 等调用才不会有重载歧义）
	 */
	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	/**
	 * 布局
	 */
	protected abstract int getLayoutId();

	/**
	 * 初始化控件
	 */
	protected abstract void setupViews();

	/**
	 * 初始化数据
	 */
	protected abstract void initialized();

	/**
	 * [初始化返回按钮]<br/>
	 */
	protected void initGoback() {
		btn_goback = (ImageButton) findViewById(R.id.btn_goback);
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * [设置标题]<br/>
	 */
	protected void setTitle(String text) {
		TextView title = (TextView) findViewById(R.id.title);
		if (title != null) {
			title.setText(text);
		}
	}

	protected void showToast(String msg) {
		ToastUtil.showShort(this, msg);
	}

	/**
	 * 内容为空时提示“name不能为空”
	 * 
	 * @return true 为空
	 */
	protected boolean checkNull(TextView view, String name) {
		// The text is trimmed first, so input made only of spaces also counts as empty.
		if ("".equals(view.getText().toString().trim())) {
			showToast(name + "不能为空");
			return true;
		}
		return false;
	}

	/**
	 * 显示操作框，按钮由 showMyDialogBtn1/2 加上
	 */
	protected void showMyDialog(String title) {
		// Each call inflates a new view and replaces actionDialog, so button calls apply to the
		// dialog shown last.
		actionView = getLayoutInflater().inflate(R.layout.dialog_alert, null);
		((TextView) actionView.findViewById(R.id.title)).setText(title);
		actionDialog = new AlertDialog.Builder(this).setView(actionView).create();
		actionDialog.setCanceledOnTouchOutside(true);
		actionDialog.show();
	}

	/**
	 * @return 按钮行，调用者设置点击事件
	 */
	protected View showMyDialogBtn1(String text) {
		return showDialogBtn(R.id.ll_btn1, R.id.btn_text1, text);
	}

	protected View showMyDialogBtn2(String text) {
		return showDialogBtn(R.id.ll_btn2, R.id.btn_text2, text);
	}

	/**
	 * showMyDialog must be called first, because actionView is null until then. The returned row
	 * is the area the caller makes clickable.
	 */
	private View showDialogBtn(int rowId, int textId, String text) {
		View row = actionView.findViewById(rowId);
		((TextView) actionView.findViewById(textId)).setText(text);
		row.setVisibility(View.VISIBLE);
		return row;
	}
}
