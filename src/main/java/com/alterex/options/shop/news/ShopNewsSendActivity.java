/*
 * Screen for a shop to publish a "news" message or, for any other type, a discount with start and
 * end dates, together with a title, a detail text and up to three pictures. Tapping publish
 * validates the inputs, then either posts at once or first uploads every chosen picture. Each
 * FILEUPLOAD response adds its file id, and once the id count matches the picture count, sendNews
 * posts the ids with the rest of the form. A successful SHOPPUBLISH response closes the screen
 * with RESULT_OK. Pictures are added, removed and viewed through the grid adapter, which shares
 * the list field.
 */
package com.alterex.options.shop.news;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.options.common.UploadPicActivity;
import com.alterex.options.shop.detail.ImagePagerActivity;
import com.alterex.options.shop.detail.Photo;
import com.alterex.options.shop.detail.PhotoSelectAdapter;
import com.alterex.options.shop.detail.ShopPhotoDelActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.ImageTools;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.PopupWindowDatepicker;
import com.alterex.util.widget.ExpandGridView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发送消息优惠
 */
public class ShopNewsSendActivity extends UploadPicActivity implements IRequest {

	@ViewInject(R.id.photos)
	ExpandGridView photos;

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@ViewInject(R.id.et_title)
	EditText et_title;

	@ViewInject(R.id.begin_time)
	TextView begin_time;

	@ViewInject(R.id.end_time)
	TextView end_time;

	@ViewInject(R.id.detail)
	EditText detail;

	@ViewInject(R.id.ll_begin_time)
	LinearLayout ll_begin_time;

	@ViewInject(R.id.ll_end_time)
	LinearLayout ll_end_time;

	@ViewInject(R.id.ll_time)
	LinearLayout ll_time;

	/**
	 * Upper bound on Tools.calculateLength of the title, enforced by inputWatcher.
	 */
	private static int MAX_COUNT = 30;

	PopupWindowDatepicker windowDatepicker;

	/**
	 * Set by timepickListener to the begin or end TextView that the next date pick writes into.
	 */
	TextView currentPickTime;

	// 商户ID
	String sid;

	/**
	 * Read from the intent extra "type"; "news" hides the date row, and only "discount" checks and
	 * sends the dates.
	 */
	String type;

	PhotoSelectAdapter adapter;

	// 已选择的图片
	List<Photo> list = new ArrayList<Photo>();

	/**
	 * Ids returned by successful uploads, in the order the responses arrive; cleared before each
	 * upload round so that a retried publish does not count ids from an earlier attempt.
	 */
	List<String> fidUploaded = new ArrayList<String>();

	@Override
	protected int getLayoutId() {
		return R.layout.shop_news_send;
	}

	@Override
	protected void setupViews() {
		btn_right.setText("发布");
		btn_right.setOnClickListener(commitListener);
		et_title.addTextChangedListener(inputWatcher);
		ll_begin_time.setOnClickListener(timepickListener);
		ll_end_time.setOnClickListener(timepickListener);
		// sid goes into the publish URL built in sendNews.
		sid = getIntent().getStringExtra("sid");
		type = getIntent().getStringExtra("type");
		if ("news".equals(type)) {
			super.setTitle("发布消息");
			ll_time.setVisibility(View.GONE);
			detail.setHint("描述");
		} else {
			super.setTitle("发布优惠信息");
		}

		// The adapter holds this same list instance, so changes to list followed by
		// notifyDataSetChanged show up in the grid.
		adapter = new PhotoSelectAdapter(this, list, R.drawable.btn_add_avatars, R.drawable.btn_del_avatars);
		photos.setAdapter(adapter);
		photos.setOnItemClickListener(itemClickListener);

	}

	/**
	 * 上传提交事件
	 */
	private View.OnClickListener commitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks run in order and stop at the first failure; the date checks apply only when
			// type is "discount".
			if (checkNull(et_title, "标题")) {
				return;
			}
			if ("discount".equals(type)) {
				if (checkNull(begin_time, "开始时间") || checkNull(end_time, "结束时间")) {
					return;
				}
				String begintime = begin_time.getText().toString();
				String endtime = end_time.getText().toString();
				// A result of 2 from Tools.timeCompare is taken to mean the end date lies before
				// the start date.
				if (Tools.timeCompare(begintime, endtime)==2) {
					showToast("结束时间不能小于开始时间");
					return;
				}
			}

			if (list.size() > 0) {
				loadingDialog.show("上传中");
				// uploadFile runs once per picture; its responses come back to onResponse under
				// FILEUPLOAD.
				fidUploaded.clear();
				for (Photo p : list) {
					uploadFile(p.path);
				}
			} else {
				// With no pictures, the form is posted straight away without a fid field.
				sendNews(null);
			}

		}
	};

	private View.OnClickListener timepickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_begin_time:
				currentPickTime = begin_time;
				break;
			case R.id.ll_end_time:
				currentPickTime = end_time;
				break;
			default:
				break;
			}
			// A new picker is built on every tap; its confirm button copies the picker's date into
			// currentPickTime and closes the picker.
			windowDatepicker = new PopupWindowDatepicker(ShopNewsSendActivity.this, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentPickTime.setText(windowDatepicker.date);
					windowDatepicker.dismiss();
				}
			});
			windowDatepicker.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	};

	/**
	 * 相册界面显示的图片点击
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The last two grid positions act as the add and delete buttons. Adding passes on the
			// remaining allowance, e.g. one chosen picture leaves two more.
			if (position == adapter.getCount() - 2) {// 添加
				if (list.size() >= 3) {
					showToast("最多上传3张图片");
				} else {
					setCanselectednum(3 - list.size());
					showPopupWindow();
				}
			} else if (position == adapter.getCount() - 1) {// 删除
				// Paths are joined with commas and the trailing comma is cut, e.g. "a,b," becomes
				// "a,b"; the result comes back under request code 5.
				StringBuffer urls = new StringBuffer();
				for (Photo p : list) {
					urls.append(p.path + ",");
				}
				startActivityForResult(new Intent(ShopNewsSendActivity.this, ShopPhotoDelActivity.class).putExtra("url",
						urls.substring(0, urls.length() - 1)), 5);
			} else {
				List<String> urls = new ArrayList<String>();
				for (Photo p : list) {
					urls.add(p.path);
				}
				// The viewer gets every chosen path and always starts at the first one.
				imageBrower(0, urls.toArray(new String[0]));
			}
		}
	};

	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(ShopNewsSendActivity.this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	@Override
	protected void initialized() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Each chosen image is run through ImageTools.imgProcess, and the returned path is
			// what gets stored and later uploaded.
			case FLAG_CHOOSE_FROM_PHOTO:// 相册选择
				ArrayList<String> mImages = data.getStringArrayListExtra("extra_images");
				for (String imagepath : mImages) {
					Photo photo = new Photo();
					photo.path = ImageTools.imgProcess(imagepath, 300, 1000f);
					list.add(photo);
				}
				adapter.notifyDataSetChanged();
				break;
			case FLAG_CHOOSE_FROM_CAMERA:// 拍照
				Photo photo = new Photo();
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300, 1000f);
				photo.path = mTempPhotoFile;
				list.add(photo);
				adapter.notifyDataSetChanged();
				break;
			// The delete screen returns the remaining paths as a comma-separated "photo" extra,
			// which replaces the whole list; an empty value leaves the list empty.
			case 5:// 删除图片
				if (resultCode == RESULT_OK) {
					list.clear();
					if (!CheckUtil.isEmpty(data.getExtras().getString("photo"))) {
						String[] urlpaths = data.getExtras().getString("photo").split(",");
						for (String path : urlpaths) {
							Photo p = new Photo();
							p.path = path;
							list.add(p);
						}
					}
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.SHOPPUBLISH:
			loadingDialog.cancel();
			// Only errcode 0 counts as success. A positive errcode shows errmsg, and any other
			// value just closes the dialog without a message.
			BaseJB response = (BaseJB) t;
			if (response.errcode == 0) {
				showToast("发布成功");
				setResult(RESULT_OK);
				finish();
			} else if (response.errcode > 0) {
				showToast(response.errmsg);
			}
			break;
		// Upload response. The loading dialog stays open until the publish response, or closes
		// when an upload is refused, so that the user may publish again.
		case NetURL.FILEUPLOAD:
			BaseJB respon = (BaseJB) t;
			if (respon.errcode == 0) {
				fidUploaded.add(respon.fid);
				// Publishing starts only when the id count reaches the picture count, e.g. on the
				// third successful upload when there are three pictures.
				if (fidUploaded.size() == list.size())
					sendNews(fidUploaded);
			} else if (respon.errcode > 0) {
				loadingDialog.cancel();
				showToast(respon.errmsg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A null fidList means there are no pictures. Otherwise the ids are joined with commas, e.g.
	 * ["a","b"] becomes "a,b". Dates are sent only for "discount", and the SHOPPUBLISH key routes
	 * the reply back to onResponse.
	 */
	protected void sendNews(List<String> fidList) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("title", et_title.getText().toString().trim());
		map.put("detail", detail.getText().toString().trim());
		if ("discount".equals(type)) {
			map.put("begin_time", begin_time.getText().toString().trim());
			map.put("end_time", end_time.getText().toString().trim());
		}
		if (fidList != null) {
			String fids = "";
			for (String s : fidList) {
				if (fids.length() > 0) {
					fids += ",";
				}
				fids += s;
			}
			map.put("fid", fids);
		}
		NetUtils.jsonObjectRequestPost(NetURL.SHOPPUBLISH, this, NetURL.shopPublish(sid), BaseJB.class, map);
	}

	/**
	 * 输入文字小于30个
	 */
	private TextWatcher inputWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// 先去掉监听器，否则会出现栈溢出
			editStart = et_title.getSelectionStart();
			editEnd = et_title.getSelectionEnd();
			et_title.removeTextChangedListener(inputWatcher);
			// Each pass deletes the character before the cursor and moves the range back by one
			// until the length fits MAX_COUNT, e.g. a collapsed cursor at 31 removes the character
			// at index 30. The cursor is then put back at editStart.
			while (Tools.calculateLength(s.toString()) > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			et_title.setSelection(editStart);
			// 恢复监听器
			et_title.addTextChangedListener(inputWatcher);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Opens an analytics page session for this screen, which onPause closes.
		MobclickAgent.onPageStart("发送消息优惠页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("发送消息优惠页面");
		MobclickAgent.onPause(this);
	}
}
