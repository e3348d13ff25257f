/*
 * Base fragment that inflates the layout, injects views, stores the host activity and an image
 * loader, then calls the subclass setupViews and initialized, in that order. updateView is left to
 * subclasses to refresh the page when it is switched to. The title, toast and single-button action
 * dialog helpers mirror the activity base class.
 */
package com.alterex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.util.view.ToastUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;

/**
 * Fragment 基类：布局、注入、标题、提示和操作框
 */
public abstract class ParentFragment extends Fragment {

	protected Activity ac;
	protected BitmapUtils bitmapUtils;

	/* 操作框（showMyDialog） */
	protected AlertDialog actionDialog;
	private View actionView;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);
		ViewUtils.inject(this, rootView);
		// ac must be set before BitmapUtils is built from it and before the subclass hooks, which
		// may use either one.
		ac = getActivity();
		bitmapUtils = new BitmapUtils(ac);
		setupViews(rootView);
		initialized();
		return rootView;
	}

	/**
	 * 布局
	 */
	protected abstract int getLayoutId();

	/**
	 * 初始化控件
	 */
	protected abstract void setupViews(View parentView);

	/**
	 * 初始化数据
	 */
	protected abstract void initialized();

	/**
	 * 切换到此页时刷新
	 */
	public abstract void updateView();

	/**
	 * [设置标题]<br/>
	 */
	protected void setTitle(String text) {
		// The title is looked up in rootView, so this works only after onCreateView has run.
		TextView title = (TextView) rootView.findViewById(R.id.title);
		if (title != null) {
			title.setText(text);
		}
	}

	protected void showToast(String msg) {
		ToastUtil.showShort(getActivity(), msg);
	}

	/**
	 * 显示操作框，按钮由 showMyDialogBtn1/2 加上
	 */
	protected void showMyDialog(String title) {
		actionView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
		((TextView) actionView.findViewById(R.id.title)).setText(title);
		actionDialog = new AlertDialog.Builder(getActivity()).setView(actionView).create();
		actionDialog.setCanceledOnTouchOutside(true);
		actionDialog.show();
	}

	/**
	 * @return 按钮行，调用者设置点击事件
	 */
	protected View showMyDialogBtn1(String text) {
		// Needs showMyDialog first, since actionView is null until then.
		View row = actionView.findViewById(R.id.ll_btn1);
		((TextView) actionView.findViewById(R.id.btn_text1)).setText(text);
		row.setVisibility(View.VISIBLE);
		return row;
	}
}
