/*
 * Runs the form for opening a new shop or editing an existing one, keeps an unfinished form as a
 * draft in SharedPreferences, and submits it through a chain of network calls. Confirm first
 * fetches the user's info, then validates and posts the text fields. On success it uploads a new
 * avatar and then each new album photo, and when every photo's fid has come back it posts the old
 * and new fid list together. Every response arrives in onResponse keyed by a NetURL constant.
 * Photo state is shared across the flow: shopPhotolist for the grid, shopNewPhotolist for local
 * files not yet uploaded, oldfid for server photos, and the comma-terminated strings album and
 * tempalbum.
 */
package com.alterex.options.shop.openshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.options.common.UploadPicActivity;
import com.alterex.options.common.bitmap.FilletedCornorBitmapLoadCallBack;
import com.alterex.options.common.comunity.SelectCommActivity;
import com.alterex.options.common.jsonbean.UserInfoJB;
import com.alterex.options.shop.ShopListJB;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.shop.detail.ImagePagerActivity;
import com.alterex.options.shop.detail.Photo;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.shop.detail.ShopDetailActivity;
import com.alterex.options.shop.detail.ShopDetailPhotoAdapter;
import com.alterex.options.shop.detail.ShopInfoJB;
import com.alterex.options.shop.detail.ShopPhotoDelActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.EnvironmentShare;
import com.alterex.util.ImageTools;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.PopupWindowTimepicker;
import com.alterex.util.view.ToastUtil;
import com.alterex.util.widget.ExpandGridView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：编辑或者创建店铺
 */
public class ShopEditActivity extends UploadPicActivity implements
		IRequest {
	/**
	 * Only the exact value "edit" selects edit mode. Any other value, null included, means
	 * creating a shop, and every check uses "edit".equals so null is handled.
	 */
	String action;
	@ViewInject(R.id.name)
	EditText name;// 店铺名称
	@ViewInject(R.id.sname)
	EditText sname;// 店铺链接号
	@ViewInject(R.id.desc)
	EditText desc;// 店铺简介

	@ViewInject(R.id.type)
	TextView type;
	@ViewInject(R.id.ll_shoptype)
	LinearLayout ll_shoptype;

	@ViewInject(R.id.address)
	EditText address;
	@ViewInject(R.id.comm_name)
	TextView comm_name;
	@ViewInject(R.id.ll_shopcomm)
	LinearLayout ll_shopcomm;
	@ViewInject(R.id.comm)
	TextView comm;
	@ViewInject(R.id.phone)
	EditText phone;
	@ViewInject(R.id.led)
	TextView led;

	@ViewInject(R.id.opentime)
	TextView opentime;
	@ViewInject(R.id.ll_opentime)
	LinearLayout ll_opentime;
	@ViewInject(R.id.closetime)
	TextView closetime;
	@ViewInject(R.id.ll_closetime)
	LinearLayout ll_closetime;
	@ViewInject(R.id.is_24hour)
	CheckBox is_24hour;
	@ViewInject(R.id.is_deliver)
	RadioGroup is_deliver;

	@ViewInject(R.id.ib_shop_avatars)
	ImageButton ib_shop_avatars;
	@ViewInject(R.id.photos)
	ExpandGridView photos;
	@ViewInject(R.id.btn_del_photo)
	ImageView btn_del_photo;
	@ViewInject(R.id.btn_add_photo)
	ImageView btn_add_photo;
	@ViewInject(R.id.arrow_more)
	ImageView arrow_more;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.ll_linkno)
	LinearLayout ll_linkno;
	ShopDetailPhotoAdapter adapter;
	/**
	 * Upper bound on Tools.calculateLength of the link number, enforced by inputWatcher;
	 * DES_MAX_COUNT below does the same for the description through descInputWatcher.
	 */
	private static int MAX_COUNT = 20;
	private static int DES_MAX_COUNT = 200;

	/**
	 * Built anew on every tap of a time row; its confirm callback copies its time into
	 * currentPickTime and dismisses it.
	 */
	PopupWindowTimepicker windowTimepicker;

	Shop shopinfo;
	/**
	 * Server id of the shop, set from the fetched shop info in edit mode or from the submit
	 * response. While it is empty, delPhotoListener uses request code 5 (new shop) instead of 6.
	 */
	String shopid;
	/**
	 * Local path of a cropped avatar that has not been uploaded yet; saveTempInfo keeps it in the
	 * draft.
	 */
	String tempavator;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * The TextView the time picker writes into, chosen by timepickListener from the tapped row.
	 */
	TextView currentPickTime;

	/**
	 * Holds the view inflated by the latest myBuilder call, so each dialog must look up its
	 * buttons right after its own myBuilder call; a later call replaces it.
	 */
	private View CustomView;

	@Override
	protected int getLayoutId() {
		return R.layout.shop_edit;
	}

	/**
	 * Request codes for the type and community pickers; onActivityResult tells them apart from the
	 * crop codes 3 and 4 and the photo deletion codes 5 and 6.
	 */
	private static final int FLAG_CHOOSE_SHOP_TYPE = 101;
	private static final int FLAG_CHOOSE_SHOP_COMM = 102;

	/**
	 * Shown after the album update succeeds; initialized replaces it with the update message in
	 * edit mode.
	 */
	String shopUpdateSuccess = "恭喜你，你的店铺创建成功！";

	// 保存状态
	// 用于保存页面的临时信息
	private static final String SP_NAME = "tempsave";
	/**
	 * Set to true once a draft is saved. initialized restores fields only when it is true,
	 * shopInfoFinish skips server values while it is true, and shopUpdateInfoFinish sets it back
	 * to false.
	 */
	private static final String SP_SAVESTATUS = "savestatus";
	private SharedPreferences sp;

	@Override
	protected void setupViews() {
		// Must be assigned here because initialized reads the draft from sp right after setup.
		sp = getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
		// With no "sid" extra the id "0" is sent to the shop info and update endpoints, which is
		// the value used for a new shop.
		sid = getIntent().getStringExtra("sid") == null ? "0" : getIntent()
				.getStringExtra("sid");
		action = getIntent().getStringExtra("action");
		if ("edit".equals(action)) {
			super.setTitle("编辑店铺");
			ll_linkno.setVisibility(View.VISIBLE);
		} else {
			super.setTitle("我要开店");
			ll_linkno.setVisibility(View.GONE);
		}

		// Caps the description length as the user types.
		desc.addTextChangedListener(descInputWatcher);

		adapter = new ShopDetailPhotoAdapter(ShopEditActivity.this,
				shopPhotolist);
		photos.setAdapter(adapter);

		// A grid tap opens the image browser at that position over urls, so urls should keep the
		// same order as the grid.
		photos.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				imageBrower(position,
						urls.toArray(new String[urls.size()]));
			}
		});

		// Created before initialized, which displays avatars through it.
		bitmapUtils = new BitmapUtils(this);

		ib_shop_avatars.setOnClickListener(shopAvatarsListener);

		ll_shoptype.setOnClickListener(shoptypeListener);

		ll_shopcomm.setOnClickListener(shopcommListener);
		// The community row and its label both open the same picker.
		comm_name.setOnClickListener(shopcommListener);

		btn_right.setText("确认");
		btn_right.setOnClickListener(confirmopenListener);

		ll_opentime.setOnClickListener(timepickListener);
		ll_closetime.setOnClickListener(timepickListener);
		// Any change of the 24-hour box resets the time fields through is24hourListener.
		is_24hour.setOnCheckedChangeListener(is24hourListener);

		// The field isdeliver changes only through this listener; initialized and shopInfoFinish
		// check a radio button, and that fires it.
		is_deliver
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.is_deliver_true:
							isdeliver = true;
							break;
						case R.id.is_deliver_false:
							isdeliver = false;
							break;
						default:
							break;
						}
					}
				});

		btn_add_photo.setOnClickListener(addPhotoListener);
		btn_del_photo.setOnClickListener(delPhotoListener);

	}

	@Override
	protected void initialized() {
		// Draft restore. Each key falls back to a resource string when it is missing.
		if (sp.getBoolean(SP_SAVESTATUS, false)) {
			name.setText(sp.getString("shopname",
					getResources().getString(R.string.shop_name_hint)));
			sname.setText(sp.getString("sname",
					getResources().getString(R.string.shop_linkno)));
			desc.setText(sp.getString("shopdesc",
					getResources().getString(R.string.shop_select_community)));
			type.setText(sp.getString("shoptype",
					getResources().getString(R.string.shop_type_select)));
			address.setText(sp.getString("shopaddress",
					getResources().getString(R.string.shop_address_hint)));
			// The community id defaults to an empty string, so an unset community stays empty and
			// still fails validation.
			comm.setText(sp.getString("shopcomm", ""));
			comm_name.setText(sp.getString("shopcommname", getResources()
					.getString(R.string.shop_select_community)));
			phone.setText(sp.getString("shopphone",
					getResources().getString(R.string.shop_telephone_hint)));
			led.setText(sp.getString("shopled",
					getResources().getString(R.string.shop_ads_hint)));
			opentime.setText(sp.getString("shopopentime",
					getResources().getString(R.string.shop_open_default_00)));
			closetime.setText(sp.getString("shopclosetime",
					getResources().getString(R.string.shop_open_default_24)));

			// 全天
			if ("00:00".equals(opentime.getText().toString().trim())
					&& "24:00".equals(closetime.getText().toString().trim())) {
				is_24hour.setChecked(true);
			}
			// This local copy shadows the field; checking the radio button below fires the group
			// listener, which sets the field.
			boolean isdeliver = sp.getBoolean("isdeliver", false);
			// Child 0 of the group is taken as "delivers" and child 1 as "does not", matching the
			// listener's two ids.
			if (isdeliver) {
				((RadioButton) is_deliver.getChildAt(0)).setChecked(true);
			} else {
				((RadioButton) is_deliver.getChildAt(1)).setChecked(true);
			}
			boolean ischanged = sp.getBoolean("ischanged", false);
			String avator = sp.getString("avator", "");
			String localavator = sp.getString("tempavator", "");

			// The server avatar is shown only when the draft did not record a local replacement;
			// otherwise the saved local path is shown and also becomes shopicon, so it is uploaded
			// on the next submit.
			if (!CheckUtil.isEmpty(avator) && !ischanged) {
				bitmapUtils.display(ib_shop_avatars,
						NetURL.icon("shop", avator),
						new FilletedCornorBitmapLoadCallBack());

			} else {
				if (!CheckUtil.isEmpty(localavator)) {
					shopicon = localavator;
					bitmapUtils.display(ib_shop_avatars, localavator,
							new FilletedCornorBitmapLoadCallBack());
				}
			}


			String album = sp.getString("album", "");
			String localalbum = sp.getString("tempalbum", "");
			if (CheckUtil.isEmpty(album) && CheckUtil.isEmpty(localalbum)) {
				btn_del_photo.setVisibility(View.GONE);

			} else {

				if (!CheckUtil.isEmpty(album)) {
					btn_del_photo.setVisibility(View.VISIBLE);

					// Drafts store lists with a trailing comma: "f1,f2," drops its last character
					// and splits into ["f1","f2"], and each becomes a server photo, an old fid and
					// an original-size url.
					String[] photos = album.substring(0, album.length() - 1)
							.split(",");
					for (int i = 0; i < photos.length; i++) {
						Photo p = new Photo(photos[i] + "");
						oldfid.add(photos[i]);
						urls.add(NetURL.fileGet(photos[i], "ori"));
						// Skips photos already in the grid, relying on Photo's equality.
						if (!shopPhotolist.contains(p)) {
							shopPhotolist.add(p);
						}
					}
					adapter.notifyDataSetChanged();
					this.album = album;
				}
				if (!CheckUtil.isEmpty(localalbum)) {
					btn_del_photo.setVisibility(View.VISIBLE);

					// When there are only local photos, the lists are cleared first so the grid
					// holds just the restored entries.
					if (CheckUtil.isEmpty(album)) {
						shopPhotolist.clear();
						urls.clear();
					}
					// Restored local paths also go into shopNewPhotolist, so they are uploaded
					// after the next successful submit.
					String[] photos = localalbum.substring(0, localalbum.length() - 1)
							.split(",");
					for (int i = 0; i < photos.length; i++) {
						Photo p = new Photo();

						shopNewPhotolist.add(p);
						p.path = photos[i];
						urls.add(p.path);
						shopPhotolist.add(p);
					}
					// Keeps the local list so that saving again does not lose these photos.
					tempalbum = localalbum;
					adapter.notifyDataSetChanged();
				}

			}
		}
		// Edit mode blocks Confirm until the shop info arrives; shopInfoFinish enables it again.
		if ("edit".equals(action)) {
			shopUpdateSuccess = "更新完毕";

			btn_right.setEnabled(false);
			NetUtils.stringRequestGet(NetURL.SHOPINFO, ShopEditActivity.this,
					NetURL.shopInfo(sid), ShopInfoJB.class);

			sname.setVisibility(View.VISIBLE);
		}
	}

	String sid = "0";
	/**
	 * Comma-terminated fids of the server photos shown in the grid.
	 */
	String album = "";
	/**
	 * Records that a new avatar was cropped in this session; it is saved as "ischanged" so a
	 * restore prefers the local avatar.
	 */
	boolean isavatorchanged = false;
	/**
	 * Comma-terminated local paths of photos added but not yet uploaded.
	 */
	String tempalbum = "";
	boolean isdeliver;

	@Override
	protected void initGoback() {
		// The layout may lack a back button, hence the null check.
		btn_goback = (ImageButton) findViewById(R.id.btn_goback);
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Same save-or-discard flow as the hardware back key in dispatchKeyEvent.
					boolean is_edited = checkEdited();

					if (is_edited) {
						AlertDialog.Builder builder = myBuilder();
						final AlertDialog dialog = builder.show();
						dialog.setCanceledOnTouchOutside(false);

						((TextView) CustomView.findViewById(R.id.dialoginfo))
								.setText("您有未保存的信息，您确定要退出吗？");

						((TextView) CustomView.findViewById(R.id.btnconfirm))
								.setText("保存信息");
						((TextView) CustomView.findViewById(R.id.btncancel))
								.setText("放弃编辑");
						Button btnconfirm = (Button) CustomView
								.findViewById(R.id.btnconfirm);
						btnconfirm
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										saveTempInfo();
										finish();
									}
								});
						Button btncancel = (Button) CustomView
								.findViewById(R.id.btncancel);
						btncancel.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();

								finish();

							}
						});
					} else {

						finish();
					}
				}
			});
		}

	}

	// 有些信息用户之前填好了，但是没有创建成功，并没有提交，可以保存
	// 用户再次进来的时候，应该能获取到相应信息
	// 注意，在创建成功之后，要删除相应信息

	/**
	 * 【用于判断用户是否已经编辑信息】
	 * 
	 * @return 是否有已编辑的信息项
	 */
	private boolean checkEdited() {
		// Returns true as soon as any of these eight views has non-blank trimmed text. The link
		// number, the times, the photos and the avatar do not count.
		if (!CheckUtil.isEmpty(name.getText().toString().trim())
				|| !CheckUtil.isEmpty(desc.getText().toString().trim())
				|| !CheckUtil.isEmpty(type.getText().toString().trim())
				|| !CheckUtil.isEmpty(address.getText().toString().trim())
				|| !CheckUtil.isEmpty(comm.getText().toString().trim())
				|| !CheckUtil.isEmpty(comm_name.getText().toString().trim())
				|| !CheckUtil.isEmpty(phone.getText().toString().trim())
				|| !CheckUtil.isEmpty(led.getText().toString().trim())
		) {
			return true;
		}
		return false;
	}

	// 创建自定义的对话框
	protected Builder myBuilder() {

		LayoutInflater inflater = getLayoutInflater();

		// Each call inflates a fresh customdialog layout and replaces CustomView.
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		CustomView = inflater.inflate(R.layout.customdialog, null);
		return builder.setView(CustomView);
	}

	public void saveTempInfo() {
		// Writes every field to the "tempsave" preferences, committing after each put. On the next
		// launch initialized restores exactly these keys.
		android.content.SharedPreferences.Editor editor = sp.edit();

		editor.putString("shopname", name.getText().toString().trim())
				.commit();
		editor.putString("sname", sname.getText().toString().trim()).commit();
		editor.putString("shopdesc", desc.getText().toString().trim())
				.commit();
		editor.putString("shoptype", type.getText().toString().trim())
				.commit();
		editor.putString("shopaddress", address.getText().toString().trim())
				.commit();
		editor.putString("shopcomm", comm.getText().toString().trim())
				.commit();
		editor.putString("shopcommname", comm_name.getText().toString().trim())
				.commit();
		editor.putString("shopphone", phone.getText().toString().trim())
				.commit();
		editor.putString("shopled", led.getText().toString().trim()).commit();
		editor.putString("shopopentime", opentime.getText().toString().trim())
				.commit();
		editor.putString("shopclosetime", closetime.getText().toString().trim())
				.commit();

		// 是否配送
		editor.putBoolean("isdeliver", isdeliver).commit();

		// 图片
		editor.putString("avator",
				CheckUtil.isEmpty(shopid) ? sp.getString("shopid", "") : shopid)
				.commit();
		// album and tempalbum hold what the form shows, restored photos included
		editor.putString("album", album).commit();
		// 刚拿到的头像，头像并没有上传成功
		editor.putString(
				"tempavator",
				CheckUtil.isEmpty(tempavator) ? sp.getString("tempavator", "")
						: tempavator).commit();

		// 临时增长的照片
		editor.putString("tempalbum", tempalbum).commit();

		// Marks the draft as present; without this flag initialized ignores everything saved
		// above.
		sp.edit().putBoolean("savestatus", true).commit();
		sp.edit().putBoolean("ischanged", isavatorchanged).commit();

		showToast("店铺信息已暂时保存！");
		// The dialog handlers call finish again after this; the activity still closes only once.
		finish();
	}

	private View.OnClickListener shoptypeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Passes the current type so the picker can start from it.
			String shoptype = type.getText().toString();
			startActivityForResult(
					new Intent(ShopEditActivity.this, ShopTypeActivity.class)
							.putExtra("shoptype", shoptype),
					FLAG_CHOOSE_SHOP_TYPE);
		}
	};

	private View.OnClickListener shopcommListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Passes the current community value to the picker with action "shopcomm".
			startActivityForResult(
					new Intent(ShopEditActivity.this, SelectCommActivity.class)
							.putExtra("action", "shopcomm").putExtra("comms",
									comm.getText().toString().trim()),
					FLAG_CHOOSE_SHOP_COMM);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles every child result by request code; the base class gets it first.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case FLAG_CHOOSE_FROM_CAMERA:
			// 拍照返回
			if (resultCode == RESULT_OK) {
				// The processed image path returned by ImageTools replaces mTempPhotoFile.
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300,
						1000.0F);
				// For the avatar the camera file is cropped and the result returns as
				// CAMERAPHOTORESOULT; otherwise the photo joins the grid, the upload list, urls
				// and tempalbum.
				if (is_upload_shopavatar) {
					String fileName = "Camera_temp.jpg";
					File f = new File(EnvironmentShare.getImageCacheDir(this),
							fileName);
					Uri uri = Uri.fromFile(f);
					startPhotoZoomForCamera(uri);
				} else {
					Photo p = new Photo();
					p.path = mTempPhotoFile;
					shopNewPhotolist.add(p);
					shopPhotolist.add(p);
					urls.add(p.path);
					tempalbum += p.path + ",";
					adapter.notifyDataSetChanged();
				}
				btn_del_photo.setVisibility(View.VISIBLE);
			}
			break;
		case FLAG_CHOOSE_FROM_PHOTO:
			// 相册选择返回
			if (resultCode == RESULT_OK) {
				if (!is_upload_shopavatar) {
					// Multi-select returns its paths in "extra_images"; each is processed and
					// appended.
					for (String imagepath : data
							.getStringArrayListExtra("extra_images")) {
						Photo p = new Photo();
						p.path = ImageTools.imgProcess(imagepath, 300, 1000.0F);
						shopNewPhotolist.add(p);
						shopPhotolist.add(p);
						tempalbum += p.path + ",";
						urls.add(p.path);
					}
					adapter.notifyDataSetChanged();
				} else {
					ArrayList<String> mImages = data
							.getStringArrayListExtra("extra_images");
					// Only the first chosen image is cropped for the avatar.
					if (mImages != null && mImages.size() > 0) {
						Uri uri = Uri.fromFile(new File(mImages.get(0)));
						startPhotoZoomForAlbum(uri);
					}
				}
				btn_del_photo.setVisibility(View.VISIBLE);
			}
			break;
		// The crop wrote into file through imageUri. The processed path becomes shopicon for
		// upload and tempavator for the draft, and the cached copies of the local path and both
		// server icon sizes are dropped so the old avatar is not shown from cache.
		case PHOTORESOULT:
			if (resultCode == RESULT_OK) {
				isavatorchanged = true;
				mTempPhotoFile = file.getAbsolutePath();
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300,
						1000.0F);
				shopicon = mTempPhotoFile;
				tempavator = mTempPhotoFile;
				bitmapUtils.clearCache(mTempPhotoFile);
				bitmapUtils.clearCache(NetURL.icon("shop", shopid));
				bitmapUtils.clearCache(NetURL.icon("shop_big", shopid));
				bitmapUtils.display(ib_shop_avatars, mTempPhotoFile,
						new FilletedCornorBitmapLoadCallBack());
			}
			break;
		case CAMERAPHOTORESOULT:
			if (resultCode == RESULT_OK) {
				// Unlike the album crop, the result is not processed again here, because the
				// camera image was processed before cropping.
				mTempPhotoFile = file.getAbsolutePath();
				isavatorchanged = true;
				shopicon = mTempPhotoFile;
				tempavator = mTempPhotoFile;
				bitmapUtils.clearCache(mTempPhotoFile);
				bitmapUtils.clearCache(NetURL.icon("shop", shopid));
				bitmapUtils.clearCache(NetURL.icon("shop_big", shopid));
				bitmapUtils.display(ib_shop_avatars, mTempPhotoFile,
						new FilletedCornorBitmapLoadCallBack());
			}
			break;
		case 5:
			// 删除照片返回（新建店铺）
			if (resultCode == RESULT_OK) {
				// The deletion screen returns the remaining local paths joined by commas, and the
				// lists are rebuilt from that alone.
				shopPhotolist.clear();
				shopNewPhotolist.clear();
				tempalbum = "";
				urls.clear();
				if (!CheckUtil.isEmpty(data.getExtras().getString("photo"))) {
					String[] urlpaths = data.getExtras().getString("photo")
							.split(",");
					for (String path : urlpaths) {
						Photo p = new Photo();
						p.path = path;
						shopPhotolist.add(p);
						shopNewPhotolist.add(p);
						tempalbum += path + ",";
						urls.add(path);
					}
				}
				adapter.notifyDataSetChanged();
			}
			break;
		// Example: "/sdcard/a.jpg,f12" gives "/sdcard/a.jpg", 13 characters and more than 10, as a
		// new local photo, and "f12" as a kept server fid with its original url.
		case 6:
			// 删除照片返回（已有店铺），长的是本地路径，短的是fid
			if (resultCode == RESULT_OK) {
				shopPhotolist.clear();
				shopNewPhotolist.clear();
				album = "";
				tempalbum = "";
				oldfid.clear();
				urls.clear();
				if (!CheckUtil.isEmpty(data.getExtras().getString("photo"))) {
					String[] fidsandurlpaths = data.getExtras()
							.getString("photo").split(",");
					for (String str : fidsandurlpaths) {
						if (str.length() > 10) {
							Photo p = new Photo();
							p.path = str;
							shopPhotolist.add(p);
							shopNewPhotolist.add(p);
							tempalbum += str + ",";
							urls.add(str);
						} else {
							shopPhotolist.add(new Photo(str));
							album += str + ",";
							oldfid.add(str);
							urls.add(NetURL.fileGet(str, "ori"));
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
			break;
		case FLAG_CHOOSE_SHOP_TYPE:
			if (resultCode == RESULT_OK) {
				String type = data.getStringExtra("type");
				// An empty type leaves the current text in place.
				if (!"".equals(type)) {
					this.type.setText(type);
				}
			}
			break;
		case FLAG_CHOOSE_SHOP_COMM:
			// 1 成功获取表单信息
			if (resultCode == RESULT_OK) {
				String comms = data.getStringExtra("comms");

				if (comms != null) {
					comm.setText(comms);
				}
				// 2 赋值给对应显示
				String comms_name = data.getStringExtra("comms_name");
				if (comms_name != null) {
					comm_name.setText(comms_name);
				}
			}
			break;
		default:
			break;
		}
	}

	private View.OnClickListener addPhotoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The grid holds at most 9 photos. With 4 shown, the picker is allowed 9 - 4 = 5 more.
			if (shopPhotolist.size() >= 9) {
				Toast.makeText(getApplicationContext(), "最多上传9张图片！",
						Toast.LENGTH_SHORT).show();
			} else {
				is_upload_shopavatar = false;
				setIs_single_choose(false);
				setCanselectednum(9 - shopPhotolist.size());
				showPopupWindow();
			}
		}
	};
	private View.OnClickListener delPhotoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Splits the grid into server photos (with a pid) and local ones, as comma-terminated
			// strings for the deletion screen.
			String fids = "";
			String newurls = "";
			if (shopPhotolist != null && shopPhotolist.size() > 0) {
				for (int i = 0; i < shopPhotolist.size(); i++) {
					Photo p = shopPhotolist.get(i);
					if (!CheckUtil.isEmpty(p.pid)) {
						fids += p.pid + ",";
					} else {
						newurls += p.path + ",";
					}
				}
			}
			// A new shop has only local photos, so only paths are passed and code 5 is used; an
			// existing shop also gets its sid and fids with code 6.
			if (CheckUtil.isEmpty(shopid)) {
				startActivityForResult(new Intent(ShopEditActivity.this,
						ShopPhotoDelActivity.class).putExtra("url", newurls), 5);
			} else {
				startActivityForResult(new Intent(ShopEditActivity.this,
						ShopPhotoDelActivity.class).putExtra("sid", shopid)
						.putExtra("fid", fids).putExtra("url", newurls), 6);
			}

		}
	};

	/**
	 * Tells the camera and album results whether they are for the avatar (crop) or the album
	 * (append).
	 */
	private boolean is_upload_shopavatar = true; // 判断本次是否是上传商铺头像

	private View.OnClickListener shopAvatarsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The avatar is a single image that goes through cropping.
			is_upload_shopavatar = true;
			setIs_single_choose(true);
			setIsneedZoom(true);
			showPopupWindow();
		}
	};

	private View.OnClickListener confirmopenListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabled to prevent a double submit. The USERINFO response continues the flow in
			// getUserInfo, then updateShopInfo.
			btn_right.setEnabled(false);
			NetUtils.stringRequestGet(NetURL.USERINFO, ShopEditActivity.this,
					NetURL.userInfo(StaticInfo.uid + ""), UserInfoJB.class);
		}
	};

	private View.OnClickListener timepickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			is_24hour.setChecked(false);

			// The picker starts at hour 9 for the opening time and hour 22 for the closing time.
			int hour = 9;
			switch (v.getId()) {
			case R.id.ll_opentime:
				currentPickTime = opentime;
				break;
			case R.id.ll_closetime:
				hour = 22;
				currentPickTime = closetime;
				break;
			default:
				break;
			}

			windowTimepicker = new PopupWindowTimepicker(ShopEditActivity.this,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							currentPickTime.setText(windowTimepicker.time);
							windowTimepicker.dismiss();
						}
					}, hour);
			windowTimepicker.showAtLocation(findViewById(R.id.root),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	};

	/**
	 * Runs on both check and uncheck and writes the all-day times 00:00 and 24:00 into both
	 * fields.
	 */
	private CompoundButton.OnCheckedChangeListener is24hourListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			opentime.setText("00:00");
			closetime.setText("24:00");
		}
	};

	// 裁剪后图片的临时文件
	File file = new File(Environment.getExternalStorageDirectory(),
			"tempimg.jpg");
	/**
	 * Both crop intents write into this single file, so each crop overwrites the last one.
	 */
	Uri imageUri = Uri.fromFile(file);

	// 相机图片裁剪的requestCode
	public static final int CAMERAPHOTORESOULT = 4;

	// 相册图片裁剪的requestCode
	public static final int PHOTORESOULT = 3;

	/**
	 * 裁剪一张相机拍摄的图片
	 * 
	 * @param uri
	 *            原图片uri路径
	 */
	public void startPhotoZoomForCamera(Uri uri) {
		// Asks the system crop activity for a square 480x480 JPEG written to imageUri rather than
		// returned in the intent; the result comes back as CAMERAPHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, CAMERAPHOTORESOULT);
	}

	/**
	 * 裁剪一张从相册选择的图片
	 * 
	 * @param uri
	 *            原图片uri路径
	 */
	public void startPhotoZoomForAlbum(Uri uri) {
		// Same crop request as the camera version, but its result comes back as PHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * Validates in a fixed order: name, link number (edit only, through Tools.RegexName),
	 * community, description, type, address, phone. The first failure marks the field, shows a
	 * toast, enables Confirm again and stops; the ad text and the times are not required.
	 */
	protected void updateShopInfo(String sid) {
		String shopname = name.getText().toString().trim();
		String linkno = sname.getText().toString().trim();
		String shopdesc = desc.getText().toString().trim();
		String shoptype = type.getText().toString().trim();
		String shopaddress = address.getText().toString().trim();
		String shopcomm = comm.getText().toString().trim();
		String shopphone = phone.getText().toString().trim();
		String shopled = led.getText().toString().trim();
		String shopopentime = opentime.getText().toString().trim();
		String shopclosetime = closetime.getText().toString().trim();
		if (CheckUtil.isEmpty(shopname)) {
			name.setError(Html
					.fromHtml("<font color=" + "#808183" + ">店铺名称不能为空！</font>"));
			showToast("店铺名称不能为空！");
			btn_right.setEnabled(true);
		} else if ("edit".equals(action) && !Tools.RegexName(linkno)) {
			sname.setError(Html
					.fromHtml("<font color=" + "#808183" + ">字符数字下划线，1到20个字符！</font>"));
			showToast("字符数字下划线，1到20个字符！");
			btn_right.setEnabled(true);
		} else if (CheckUtil.isEmpty(shopcomm)) {
			comm_name
					.setError(Html.fromHtml("<font color="
							+ "#808183" + ">店铺关联小区不能为空！</font>"));
			showToast("店铺关联小区不能为空！");
			btn_right.setEnabled(true);
		} else if (CheckUtil.isEmpty(shopdesc)) {
			desc.setError(Html
					.fromHtml("<font color=" + "#808183" + ">店铺简介不能为空！</font>"));
			showToast("店铺简介不能为空！");
			btn_right.setEnabled(true);
		} else if (CheckUtil.isEmpty(shoptype)) {
			type.setError(Html
					.fromHtml("<font color=" + "#808183" + ">店铺类型不能为空！</font>"));
			showToast("店铺类型不能为空！");
			btn_right.setEnabled(true);
		} else if (CheckUtil.isEmpty(shopaddress)) {
			address.setError(Html
					.fromHtml("<font color=" + "#808183" + ">店铺地址不能为空！</font>"));
			showToast("店铺地址不能为空！");
			btn_right.setEnabled(true);
		} else if (CheckUtil.isEmpty(shopphone)) {
			phone.setError(Html
					.fromHtml("<font color=" + "#808183" + ">店铺电话不能为空！</font>"));
			showToast("店铺电话不能为空！");
			btn_right.setEnabled(true);
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("sid", sid);
			map.put("name", shopname);
			if ("edit".equals(action)) {
				map.put("sname", linkno);
			}
			map.put("desc", shopdesc);
			map.put("type", shoptype);
			map.put("address", shopaddress);
			map.put("comm", shopcomm);
			map.put("phone", shopphone);
			map.put("opentime", shopopentime);
			map.put("closetime", shopclosetime);
			// The all-day flag is sent only when checked; otherwise the key is absent.
			if (is_24hour.isChecked()) {
				map.put("is_24hours", "true");
			}
			map.put("is_deliver", isdeliver);

			// Puts sname again only while it lacks the fixed prefix; a HashMap put with the same
			// key replaces the earlier value.
			if ("edit".equals(action)
					&& !sname.getText().toString().startsWith("zjsid")) {
				map.put("sname", sname.getText().toString().trim());
			}

			map.put("closetime", shopclosetime);
			map.put("led", shopled);
			// The result comes back to onResponse under SHOPUPDATEINFO.
			NetUtils.jsonObjectRequestPost(NetURL.SHOPUPDATEINFO, ShopEditActivity.this,
					NetURL.shopUpdateInfo(sid), BaseJB.class, map);
		}
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.USERINFO:// 获取用户信息
			UserInfoJB jb = (UserInfoJB) t;
			if (jb.errcode == 0) {
				getUserInfo(jb);
			} else if (jb.errcode > 0) {
				btn_right.setEnabled(true);
				ToastUtil.showShort(getApplicationContext(), jb.errmsg);
			}
			break;
		case NetURL.USERSHOP:// 获取我的店铺列表
			ShopListJB slb = (ShopListJB) t;
			if (slb.errcode == 0 && slb.shoplist != null) {
				StaticInfo.myShopList = slb.shoplist;
			} else if (slb.errcode > 0) {
				ToastUtil.showShort(ShopEditActivity.this, slb.errmsg);
			}
			break;
		case NetURL.SHOPINFO:// 编辑店铺-店铺信息
			ShopInfoJB info = (ShopInfoJB) t;
			if (info.errcode == 0) {
				shopInfoFinish(info);
			} else if (info.errcode > 0) {
				showToast(info.errmsg);
				btn_right.setEnabled(true);
			}
			break;
		case NetURL.SHOPUPDATEINFO:// 编辑店铺信息-店铺信息
			BaseJB b = (BaseJB) t;
			if (b.errcode == 0) {
				shopUpdateInfoFinish(b);

				btn_right.setEnabled(true);
			} else if (b.errcode > 0) {
				showToast(b.errmsg);
				btn_right.setEnabled(true);
			}
			break;
		// After the avatar upload, new album photos are uploaded if there are any, and the user's
		// shop list is requested in both branches.
		case NetURL.UPLOADICON:
			// 编辑店铺-店铺头像上传结果
			loadingDialog.cancel();
			BaseJB iconResult = (BaseJB) t;
			if (iconResult.errcode == 0) {
				ShopMainFragment.dataChanged = true;

				if (shopNewPhotolist.isEmpty()) {
					NetUtils.stringRequestGet(NetURL.USERSHOP, this, NetURL.userShop(),
							ShopListJB.class);

					btn_right.setEnabled(true);
				} else {
					loadingDialog.show("正在上传店铺相册...");
					fidUploaded.clear();
					for (Photo p : shopNewPhotolist) {
						uploadFile(p.path);
					}
					NetUtils.stringRequestGet(NetURL.USERSHOP, this, NetURL.userShop(),
							ShopListJB.class);

					btn_right.setEnabled(true);
				}
			} else if (iconResult.errcode > 0) {
				showToast(iconResult.errmsg);
				btn_right.setEnabled(true);
			}
			break;
		// Each upload response adds its fid. With 3 new photos, the third success makes the count
		// 3 and posts the album; a failure cancels the dialog and the count cannot reach the
		// total.
		case NetURL.FILEUPLOAD:
			// 1 判断是否上传成功
			BaseJB fb = (BaseJB) t;
			if (fb.errcode == 0) {
				fidUploaded.add(fb.fid);

				// 2 判断是否已经最后一个上传成功
				if (fidUploaded.size() == shopNewPhotolist.size()) {
					updateShopPhotos(fidUploaded);

				}

			} else if (fb.errcode > 0) {
				loadingDialog.cancel();
				showToast(fb.errmsg);
			}
			break;
		// The album update is the last step of a submit with photos; on success the result is set
		// and the shop list refreshed.
		case NetURL.SHOPPHOTOUPDATEINFO:
			// 相册更新结果，刷新店铺列表
			loadingDialog.cancel();
			BaseJB albumResult = (BaseJB) t;
			if (albumResult.errcode == 0) {
				setResult(RESULT_OK);
				showToast(shopUpdateSuccess);

				NetUtils.stringRequestGet(NetURL.USERSHOP, ShopEditActivity.this,
						NetURL.userShop(), ShopListJB.class);
			} else if (albumResult.errcode > 0) {
				showToast(albumResult.errmsg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * All photos in the grid: server ones built from a fid, local ones with only a path.
	 */
	List<Photo> shopPhotolist = new ArrayList<Photo>();
	/**
	 * Local photos still to upload; FILEUPLOAD compares its count with fidUploaded.
	 */
	List<Photo> shopNewPhotolist = new ArrayList<Photo>();
	/**
	 * Fids returned by the current round of uploads; cleared before each round starts.
	 */
	List<String> fidUploaded = new ArrayList<String>();
	/**
	 * Server fids to keep; updateShopPhotos puts them before the new ones.
	 */
	List<String> oldfid = new ArrayList<String>();

	/**
	 * 【从个人信息判断用户是否已经是其它店铺的店员】
	 */
	private void getUserInfo(UserInfoJB jb) {
		StaticInfo.userInfo = jb.userinfo;
		// Opening a shop is allowed only while the user's shop field is empty; edit mode skips the
		// check.
		if (CheckUtil.isEmpty(StaticInfo.userInfo.shop)
				|| "edit".equals(action)) {
			updateShopInfo(sid);

		} else {

			showToast("您已经被其它店铺加为店员，无法开店！");
			btn_right.setEnabled(true);
			ShopMainFragment.dataChanged = true;
		}
	}

	/**
	 * Local avatar path waiting to be uploaded; null means no new avatar, which
	 * shopUpdateInfoFinish checks.
	 */
	String shopicon = null;

	/**
	 * 把已有的fid和新上传的fid拼接起来，提交到店铺信息接口
	 * 
	 * @param fidUploaded
	 *            新上传照片的fid列表
	 */
	private void updateShopPhotos(List<String> fidUploaded) {

		// Example: oldfid ["a","b"] and uploads ["c","d"] give "c,d" first, then "a,b," + "c,d" =
		// "a,b,c,d".
		String fids = "";
		for (String s : fidUploaded) {
			if (fids.length() > 0) {
				fids += ",";
			}
			fids += s;
		}

		//把旧的fid拼接起来，然后再在后面追加上新的fid
		if (oldfid != null && oldfid.size() > 0) {
			String temp = "";
			for (int i = 0; i < oldfid.size(); i++) {
				temp += oldfid.get(i) + ",";
			}
			fids = temp + fids;
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", shopid);
		map.put("fid", fids);
		NetUtils.jsonObjectRequestPost(NetURL.SHOPPHOTOUPDATEINFO, ShopEditActivity.this,
				NetURL.shopUpdateInfo(shopid), BaseJB.class, map);
	}

	private void shopUpdateInfoFinish(BaseJB b) {

		// Flags the list and detail screens to reload.
		ShopMainFragment.dataChanged = true;
		ShopDetailActivity.dataChanged = true;

		// 提交成功后清除临时数据
		sp.edit().putString("avator", "").commit();
		sp.edit().putString("album", "").commit();
		sp.edit().putString("tempavator", "").commit();
		sp.edit().putString("tempalbum", "").commit();

		sp.edit().putBoolean(SP_SAVESTATUS, false).commit();

		// The prompt finishes the activity when the user confirms, while the uploads below keep
		// running.
		showPrompt();
		// 头像为空，相册为空
		if (shopicon == null && shopNewPhotolist.isEmpty()) {
			NetUtils.stringRequestGet(NetURL.USERSHOP, ShopEditActivity.this,
					NetURL.userShop(), ShopListJB.class);
		} else {
			// A new shop's id comes from the response; edit mode uses the sid it opened with.
			String shopid = b.sid;
			this.shopid = b.sid;
			if ("edit".equals(action)) {
				shopid = sid;

				this.shopid = sid;
			}

			// 上传店铺头像
			if (shopicon != null) {

				loadingDialog.show("正在上传店铺头像...");
				NetUtils.uploadFile(NetURL.UPLOADICON, ShopEditActivity.this,
						NetURL.uploadicon("shop", shopid), BaseJB.class,
						shopicon);
			}
			// 上传店铺的新相册
			else if (!shopNewPhotolist.isEmpty()) {

				loadingDialog.show("正在上传店铺相册...");
				fidUploaded.clear();
				for (Photo p : shopNewPhotolist) {
					uploadFile(p.path);
				}
			}
		}
	}

	private void showPrompt() {
		// A single-button notice whose text comes from the "openshop_after" preference, or "无" if
		// that is missing.
		AlertDialog.Builder builder = myBuilder();
		final AlertDialog dialog = builder.show();

		RelativeLayout title = (RelativeLayout) CustomView
				.findViewById(R.id.customviewlayTitle);
		title.setVisibility(View.GONE);
		TextView dialoginfo = (TextView) CustomView
				.findViewById(R.id.dialoginfo);
		dialoginfo.setText(SPUtil.getString(getApplicationContext(),
				"openshop_after", "无"));
		Button btnconfirm = (Button) CustomView
				.findViewById(R.id.btnconfirm);
		btnconfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		Button btncancel = (Button) CustomView.findViewById(R.id.btncancel);
		btncancel.setVisibility(View.GONE);
		btncancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
	}

	List<String> urls = new ArrayList<String>();

	private void shopInfoFinish(ShopInfoJB info) {
		// Runs only after a successful SHOPINFO request.
		shopinfo = info.shopinfo;

		shopid = shopinfo.sid;

		// A saved draft takes priority, so server values fill the form only when there is none.
		if (!sp.getBoolean(SP_SAVESTATUS, false)) {
			name.setText(info.shopinfo.name);
			type.setText(info.shopinfo.type);

			sname.setText(info.shopinfo.sname);

			// The link number stays editable, with its length watcher, only while it still has the
			// fixed prefix.
			if (sname.getText().toString().startsWith("zjsid")) {
				sname.setEnabled(true);
				sname.addTextChangedListener(inputWatcher);
			} else {
				sname.setEnabled(false);
			}

			String comms = shopinfo.comm;
			String cname = shopinfo.comm_name;
			comm.setText(comms);
			comm_name.setText(cname);

			address.setText(info.shopinfo.address);
			// Empty server times keep the default text.
			if (info.shopinfo.opentime != null
					&& !"".equals(info.shopinfo.opentime))
				opentime.setText(info.shopinfo.opentime);
			if (info.shopinfo.closetime != null
					&& !"".equals(info.shopinfo.closetime))
				closetime.setText(info.shopinfo.closetime);

			if ("00:00".equals(opentime.getText().toString().trim())
					&& "24:00".equals(closetime.getText().toString().trim())) {
				is_24hour.setChecked(true);
			}

			phone.setText(info.shopinfo.phone);
			desc.setText(info.shopinfo.desc);
			led.setText(info.shopinfo.led);

			boolean isdeliver = info.shopinfo.is_deliver;
			if (isdeliver) {
				((RadioButton) is_deliver.getChildAt(0)).setChecked(true);
			} else {
				((RadioButton) is_deliver.getChildAt(1)).setChecked(true);
			}

			bitmapUtils.display(ib_shop_avatars,
					NetURL.icon("shop", info.shopinfo.sid),
					new FilletedCornorBitmapLoadCallBack());

			if (!CheckUtil.isEmpty(info.shopinfo.fid)) {
				String[] fids = info.shopinfo.fid.split(",");

				for (String fid : fids) {
					oldfid.add(fid);
					urls.add(NetURL.fileGet(fid, "ori"));
				}
			}

			// Server photos come from the album array; the separate fid list above feeds oldfid
			// and urls.
			if (info.shopinfo.album != null && info.shopinfo.album.length > 0) {
				btn_del_photo.setVisibility(View.VISIBLE);
				shopPhotolist.clear();
				for (int i = 0; i < info.shopinfo.album.length; i++) {
					album += info.shopinfo.album[i] + ",";

					shopPhotolist
							.add(new Photo(info.shopinfo.album[i] + ""
									));
				}

				adapter.notifyDataSetChanged();
			} else {
				btn_del_photo.setVisibility(View.GONE);
			}

		}
		// Runs in both branches, ending the lock set in initialized.
		btn_right.setEnabled(true);
	}

	private TextWatcher inputWatcher = new TextWatcher() {
		private int editStart;

		private int editEnd;

		@Override
		public void afterTextChanged(Editable s) {
			// Deletes the character before the caret until the length fits. Example: with a limit
			// of 20 and a paste that reaches 23 at the end, three characters before the caret are
			// removed.
			editStart = sname.getSelectionStart();
			editEnd = sname.getSelectionEnd();

			// Detached while deleting, because s.delete would otherwise call this watcher again.
			sname.removeTextChangedListener(inputWatcher);

			while (Tools.calculateLength(s.toString()) > MAX_COUNT) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			sname.setSelection(editStart);

			sname.addTextChangedListener(inputWatcher);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};
	private TextWatcher descInputWatcher = new TextWatcher() {

		private int editStart;

		private int editEnd;

		@Override
		public void afterTextChanged(Editable s) {
			// Same trimming as inputWatcher, with the DES_MAX_COUNT limit on the description.
			editStart = desc.getSelectionStart();
			editEnd = desc.getSelectionEnd();

			desc.removeTextChangedListener(descInputWatcher);

			while (Tools.calculateLength(s.toString()) > DES_MAX_COUNT) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			desc.setSelection(editStart);

			desc.addTextChangedListener(descInputWatcher);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	/**
	 * Opens the pager over the given urls, starting at position.
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(ShopEditActivity.this,
				ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	private View.OnClickListener seephotoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Needs shopinfo to be loaded; it appends original urls for its fids to urls before
			// browsing from index 0.
			String[] fids = shopinfo.fid.split(",");

			for (String fid : fids) {
				urls.add(NetURL.fileGet(fid, "ori"));
			}
			imageBrower(0, urls.toArray(new String[urls.size()]));
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// Only the release of the back key is taken, and returning true keeps the default back
		// handling from also closing the screen; other events go to the base class.
		if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {

			boolean is_edited = checkEdited();

			// 判断是否有需要保存的信息
			if (is_edited) {
				// 是--弹出对话框
				AlertDialog.Builder builder = myBuilder();
				final AlertDialog dialog = builder.show();
				dialog.setCanceledOnTouchOutside(false);

				((TextView) CustomView.findViewById(R.id.dialoginfo))
						.setText("您有未保存的信息，您确定要退出吗？");

				((TextView) CustomView.findViewById(R.id.btnconfirm))
						.setText("保存信息");
				((TextView) CustomView.findViewById(R.id.btncancel))
						.setText("放弃编辑");
				Button btnconfirm = (Button) CustomView
						.findViewById(R.id.btnconfirm);
				btnconfirm.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

						saveTempInfo();
						finish();
					}
				});

				Button btncancel = (Button) CustomView
						.findViewById(R.id.btncancel);
				btncancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
			} else {// 否--直接退出
				finish();
			}
			return true;
		}

		return super.dispatchKeyEvent(ev);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the analytics page record that onPause ends under the same name.
		MobclickAgent.onPageStart("店铺编辑页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("店铺编辑页面");
		MobclickAgent.onPause(this);
	}

}
