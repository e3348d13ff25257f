/*
 * Generic text editor screen. The caller passes a title, optional starting content and an optional
 * commId in the intent, and the title decides what saving does. For the my_address title with a
 * commId, it writes the text into the matching community in StaticInfo.userInfo.addresslist and
 * posts the whole list to the server. For other titles, it validates nickname or username input
 * and returns the trimmed text with RESULT_OK. A remaining-character counter limited by MAX_COUNT
 * appears only when the title is 个性签名.
 */
package com.alterex.options.common;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.jsonbean.Community;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用输入框
 */
public class InputTextActivity extends ParentActivity implements IRequest {
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.content_et)
	EditText content_et;
	@ViewInject(R.id.content_count)
	TextView content_count;
	String title;
	String content;
	String commId;
	/**
	 * The limit is compared against Tools.calculateLength of the whole text, not String.length.
	 */
	int MAX_COUNT = 30;

	@Override
	protected int getLayoutId() {
		return R.layout.common_input_text;
	}

	@Override
	protected void setupViews() {
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		commId = getIntent().getStringExtra("commId");
		setTitle(title);
		if (content != null) {
			content_et.setText(content);
			content_et.setSelection(content.length());
		}
		btn_right.setText("保存");
		btn_right.setOnClickListener(saveListener);
		// 字数统计
		if (title != null && title.equals("个性签名")) {
			content_count.setVisibility(View.VISIBLE);
			setLeftCount();
			content_et.addTextChangedListener(inputWatcher);
		} else {
			content_count.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initialized() {
	}

	// 保存监听
	private View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 非空判断
			if ("更改昵称".equals(title) && checkNull(content_et, "昵称")) {
				return;
			}
			// The address path needs a commId and a non-empty list. If no cid matches, nothing is
			// posted and the screen still closes without setting a result.
			if (title != null
					&& title.equals(getResources().getString(R.string.my_address))
					&& commId != null && StaticInfo.userInfo.addresslist.size() > 0) {
				// 只有找到对应社区时才提交修改
				for (Community comm : StaticInfo.userInfo.addresslist) {
					if (comm.cid != null && comm.cid.equals(commId)) {
						// Changes the shared Community object in place, so the new address is in
						// StaticInfo before the server replies.
						comm.address = content_et.getText().toString()
								.trim();
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("addresslist", StaticInfo.userInfo.addresslist);
						NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO,
								InputTextActivity.this, NetURL.userUpdateinfo(),
								BaseJB.class, param);
						break;
					}
				}
			} else {
				// 若是修改用户名，则验证用户名是不是合法
				if (title != null
						&& title.equals(getResources().getString(R.string.alter_uname))) {
					if (!Tools.RegexName(content_et.getText().toString()
							.trim())) {
						showToast(getResources().getString(R.string.warn_uname));
						return;
					}
					// 不能以zjuid开始
					if (content_et.getText().toString().length() >= 5) {
						if ("zjuid".equals(content_et.getText().toString()
								.trim().substring(0, 5))) {
							showToast("不能以zjuid开始，zjuid为系统默认账号");
							return;
						}
					}
				}
				// The caller receives the trimmed text under the content extra. The failed checks
				// above return early, leaving the screen open.
				setResult(RESULT_OK,
						new Intent().putExtra("content",
								content_et.getText().toString().trim()));
			}
			// The keyboard is hidden before finish on both paths, including the address path that
			// returns no result.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(content_et.getWindowToken(), 0);
			finish();
		}
	};

	/**
	 * 获取已输入字数
	 */
	private long getInputCount() {
		return Tools.calculateLength(content_et.getText().toString());
	}

	/**
	 * 设置剩余字数
	 */
	private void setLeftCount() {
		content_count.setText(String.valueOf((MAX_COUNT - getInputCount())));
	}

	/**
	 * 输入字数监听
	 */
	private TextWatcher inputWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		public void afterTextChanged(Editable s) {
			// The selection is captured first so that truncation removes characters just before
			// the cursor.
			editStart = content_et.getSelectionStart();
			editEnd = content_et.getSelectionEnd();
			// 先去掉监听器，否则会出现栈溢出
			content_et.removeTextChangedListener(inputWatcher);

			// 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
			// 因为是中英文结合，删除的时候不知道是因出入的是中文还是英文
			while (Tools.calculateLength(s.toString()) > MAX_COUNT) {
				// 当输入字符个数超过限制的大小时，进行截断操作
				s.delete(editStart - 1, editEnd);
				// Each pass deletes the character before the cursor and moves both ends back by
				// one. For example, with MAX_COUNT 30 and a paste that brings the count to 32,
				// characters before the cursor are removed one per pass until calculateLength is
				// 30 or less.
				editStart--;
				editEnd--;
			}
			content_et.setSelection(editStart);

			// 恢复监听器
			content_et.addTextChangedListener(inputWatcher);
			// Refreshed after truncation, so the counter shows MAX_COUNT minus a length that now
			// fits.
			setLeftCount();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	@Override
	public <T> void onResponse(int type, T info) {
		// Handles the address update posted on save. Errcode 0 does nothing, a positive errcode
		// shows the server's errmsg, and negative codes are ignored.
		switch (type) {
		case NetURL.USERUPDATEINFO:// 【修改用户信息】
			BaseJB jb = (BaseJB) info;
			if (jb.errcode == 0) {
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;
		}
	}
}
