/*
 * Shows one shop's detail page. At start it reads a shop id from the launching intent and fetches
 * the shop record, then fills the text fields, heart count, avatar and up to five album photos
 * from the response. Every network call goes through NetUtils with a RequestCode constant and
 * comes back to onResponse, which dispatches on that code and updates the shared fields shop,
 * is_heart and shareinfo. checkButton picks which controls the viewer sees, and results from photo
 * editing and friend or group sharing come back through onActivityResult.
 */
package com.alterex.options.shop.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.zxing.WriterException;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.common.RegisterLoginDialog;
import com.alterex.options.common.bitmap.FilletedCornorBitmapLoadCallBack;
import com.alterex.options.common.jsonbean.AddHeartJB;
import com.alterex.options.share.SelectShareFriendsActivity;
import com.alterex.options.share.ShareInfoJB;
import com.alterex.options.shop.ReportActivity;
import com.alterex.options.shop.ShopAddressLocation;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.shop.openshop.ShopEditActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.QRCodeUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.PopupWindowCommon;
import com.alterex.util.widget.ExpandGridView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商铺主页
 */
public class ShopDetailActivity extends ParentActivity implements IRequest {

	/**
	 * Static, so one flag is shared by every instance. When it is true, onResume refetches the
	 * shop, reloads the avatar and then clears it.
	 */
	public static boolean dataChanged = false;

	@ViewInject(R.id.name)
	TextView name;

	@ViewInject(R.id.sname)
	TextView sname;

	@ViewInject(R.id.address)
	TextView address;

	@ViewInject(R.id.opentime)
	TextView opentime;

	@ViewInject(R.id.closetime)
	TextView closetime;

	@ViewInject(R.id.phone)
	TextView phone;

	@ViewInject(R.id.desc)
	TextView desc;

	@ViewInject(R.id.is_deliver)
	TextView is_deliver;

	@ViewInject(R.id.photos)
	ExpandGridView photos;

	/**
	 * Backed by list, which shopInfo refills. The grid therefore shows at most five photos.
	 */
	ShopDetailPhotoAdapter adapter;

	@ViewInject(R.id.btn_report)
	Button btn_report;

	@ViewInject(R.id.btn_follow)
	Button btn_follow;

	@ViewInject(R.id.btn_follow_cancel)
	Button btn_follow_cancel;

	@ViewInject(R.id.btn_add_photo)
	ImageView btn_add_photo;

	@ViewInject(R.id.btn_del_photo)
	ImageView btn_del_photo;

	@ViewInject(R.id.ll_shopaddress)
	LinearLayout ll_shopaddress;

	@ViewInject(R.id.ll_shop_photo)
	LinearLayout ll_shop_photo;

	@ViewInject(R.id.btn_close)
	Button btn_close;

	@ViewInject(R.id.ll_phone)
	LinearLayout ll_phone;

	@ViewInject(R.id.avatars)
	ImageView avatars;

	@ViewInject(R.id.num_heart)
	TextView num_heart;

	@ViewInject(R.id.heart)
	ImageView heart;

	@ViewInject(R.id.ll_addheart)
	LinearLayout ll_addheart;

	@ViewInject(R.id.btn_share)
	Button btn_share;

	@ViewInject(R.id.imgBtn_right)
	ImageButton imgBtn_right;

	@ViewInject(R.id.arrow_more)
	ImageView arrow_more;

	@ViewInject(R.id.ll_QRcode)
	LinearLayout ll_QRcode;

	PopupWindowCommon popWindow;

	/**
	 * Content view of the dialog most recently built by myBuilder. shopDelListener finds its
	 * buttons here after showing the dialog, so it always refers to the latest one.
	 */
	private View CustomView;

	/**
	 * Null until the first shopInfo response arrives. The photo, QR, edit and heart handlers read
	 * its fields, so they assume that response has already been handled.
	 */
	Shop shop;

	String sid;

	ShopDetailActivity instance;

	BitmapUtils bitmapUtils;

	/**
	 * Mirrors the server's heart state for this viewer. addheartListener uses it to choose between
	 * the add and the delete request.
	 */
	boolean is_heart = false;

	List<Photo> list = new ArrayList<Photo>();

	@Override
	protected int getLayoutId() {
		return R.layout.shop_detail;
	}

	@Override
	protected void setupViews() {
		// Kept as the context for the toasts shown inside the share-to-friend send loop.
		instance = this;
		super.setTitle("店铺详情");
		imgBtn_right.setOnClickListener(shopEditListener);
		// Hidden until checkButton confirms that the viewer created the shop.
		imgBtn_right.setVisibility(View.GONE);
		btn_report.setOnClickListener(reportListener);
		btn_follow.setOnClickListener(followListener);
		btn_follow_cancel.setOnClickListener(followCancelListener);
		btn_add_photo.setOnClickListener(addPhotoListener);
		btn_del_photo.setOnClickListener(delPhotoListener);
		btn_close.setOnClickListener(shopDelListener);
		ll_phone.setOnClickListener(dialPhoneListener);
		bitmapUtils = new BitmapUtils(this);
		ll_addheart.setOnClickListener(addheartListener);
		btn_share.setOnClickListener(shareListener);
		ll_QRcode.setOnClickListener(QRcodeListener);
		// The QR code is built from shop.qrdata, which is not loaded yet. shopInfo enables this
		// view once the shop arrives.
		ll_QRcode.setEnabled(false);
	}

	@Override
	protected void initialized() {
		adapter = new ShopDetailPhotoAdapter(this, list);
		photos.setAdapter(adapter);
		photos.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				List<String> urls = new ArrayList<String>();
				// URLs are built from every id in the comma-separated shop.fid, not from the five
				// items shown, so the position indexes the full list. For example, fid "a,b,c"
				// gives three URLs, and tapping the second cell opens index 1.
				String[] fids = shop.fid.split(",");
				for (String fid : fids) {
					urls.add(NetURL.fileGet(fid, "ori"));
				}
				imageBrower(position, urls.toArray(new String[0]));
			}
		});
		// The same sid is used by every request this screen sends.
		sid = getIntent().getStringExtra("sid");
		NetUtils.stringRequestGet(RequestCode.shopInfo, this,
				NetURL.shopInfo(sid), ShopInfoJB.class);
	}

	/**
	 * Hands the URL array and the start index to ImagePagerActivity as "image_urls" and
	 * "image_index".
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(ShopDetailActivity.this,
				ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	protected AlertDialog.Builder myBuilder() {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		// Each call inflates a fresh layout and overwrites CustomView.
		CustomView = inflater.inflate(R.layout.customdialog, null);
		return builder.setView(CustomView);
	}

	private ShareInfoJB shareinfo;

	/**
	 * Builds the one-key share panel from shareinfo, which the share request stored in onResponse
	 * just before this call. Title, text, links and image all come from that response, with a
	 * fallback title when it is empty.
	 */
	private void showShare() {

		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// title标题
		oks.setTitle(CheckUtil.isEmpty(shareinfo.title) ? "邻客生活"
				: shareinfo.title);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(shareinfo.url);
		// text是分享文本
		oks.setText(shareinfo.content);
		String imageurl = shareinfo.thumb;
		// Only the part after the first "@" is URL-encoded as UTF-8; anything after a second "@"
		// is dropped. For example, "p.jpg@1 2" becomes "p.jpg@1+2". With no "@", the thumb is used
		// unchanged.
		String[] thumb = shareinfo.thumb.split("@");
		if (thumb.length > 1) {
			try {
				imageurl = thumb[0] + "@"
						+ URLEncoder.encode(thumb[1], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If encoding throws, imageurl keeps the raw thumb value.
				e.printStackTrace();
			}
		}
		oks.setImageUrl(imageurl);

		oks.setUrl(shareinfo.url);
		// comment是我对这条分享的评论
		oks.setComment("我是测试评论文本");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(shareinfo.url);

		// Adds a custom panel entry with the app logo. It opens the friend picker in single-check
		// mode, and the picker's result returns under SHARE_TO_FRIEND.
		Bitmap logo = BitmapFactory.decodeResource(getResources(),
				R.drawable.logo_alterex);
		String share2friendLabel = "分享给朋友";
		OnClickListener share2friendListener = new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ShopDetailActivity.this,
						SelectShareFriendsActivity.class).putExtra(
						"singleCheck", true), SHARE_TO_FRIEND);
			}
		};
		oks.setCustomerLogo(logo, null, share2friendLabel, share2friendListener);

		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Kept distinct from 0, 1 and 2, which the editor and photo activities use, so the cases in
	 * onActivityResult cannot collide.
	 */
	private static final int SHARE_TO_FRIEND = 103, SHARE_TO_GROUP = 104;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. Request code 0, used by the editor, has no case here.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Codes 1 and 2 come from photo upload and photo delete. Refetching the shop redraws
			// the album with the new fid list.
			case 1:
				NetUtils.stringRequestGet(RequestCode.shopInfo, this,
						NetURL.shopInfo(sid), ShopInfoJB.class);
				break;
			case 2:
				NetUtils.stringRequestGet(RequestCode.shopInfo, this,
						NetURL.shopInfo(sid), ShopInfoJB.class);
				break;
			case SHARE_TO_FRIEND:
				// uids holds comma-separated "uid#nickname" pairs. For example, "u1#n1,u2#n2"
				// yields two receivers.
				String uids = data.getStringExtra("uids");
				if (!CheckUtil.isEmpty(uids)) {
					String[] userids = uids.split(",");
					// Packs title, content, thumb, url, a literal "0" and the shop id into one
					// "#"-separated text body.
					String content = shareinfo.title + "#" + shareinfo.content
							+ "#" + shareinfo.thumb + "#" + shareinfo.url
							+ "#" + "0" + "#" + sid;
					// One message object is reused for every receiver. Its receipt and
					// receiverName are overwritten on each pass, and ids longer than ten
					// characters switch it to group chat.
					EMMessage message = EMMessage
							.createSendMessage(EMMessage.Type.TXT);
					TextMessageBody txtBody = new TextMessageBody(content);
					message.addBody(txtBody);
					message.setAttribute("web", "true");
					for (String idandname : userids) {
						String[] split = idandname.split("#");
						String uid = split[0];
						String nickname = split[1];

						message.setReceipt(uid);
						message.setAttribute("receiverName", nickname);
						if (uid.length() > 10) {
							message.setChatType(EMMessage.ChatType.GroupChat);
						}

						// The callbacks are empty, and the toast appears once per receiver whether
						// or not the send succeeds.
						EMChatManager.getInstance().sendMessage(message,
								new EMCallBack() {

									@Override
									public void onSuccess() {
									}

									@Override
									public void onProgress(int arg0, String arg1) {
									}

									@Override
									public void onError(int arg0, String arg1) {
									}
								});
						Toast.makeText(instance, "已经分享给朋友！", Toast.LENGTH_SHORT)
								.show();
					}
				}

				break;
			case SHARE_TO_GROUP:
				// The picked group ids come back in the "ids" extra and are sent to the share
				// endpoint along with this shop's id.
				String gid = data.getStringExtra("ids");
				NetUtils.stringRequestGet(RequestCode.share, this, NetURL
						.share(NetURL.SHOP, NetURL.GROUP, NetURL.SHOP, sid, "",
								gid), BaseJB.class);
				break;
			}
		}
	}

	/**
	 * Request identifiers that NetUtils passes back to onResponse, so one callback can tell which
	 * request a response belongs to.
	 */
	class RequestCode {
		public static final int shopInfo = 10201;
		public static final int shopDel = 10213;
		public static final int doFollowShop = 10501;
		public static final int cancelDoFollowShop = 10502;
		public static final int shopAddHeart = 10211;
		public static final int shopDelHeart = 10216;
		public static final int share = 10701;
	}

	/**
	 * In each case, errcode 0 means success and a positive errcode shows errmsg. A negative
	 * errcode is ignored without feedback.
	 */
	public <T> void onResponse(int requestCode, T t) {
		switch (requestCode) {
		case RequestCode.shopInfo:
			ShopInfoJB info = (ShopInfoJB) t;
			if (info.errcode == 0) {
				shopInfo(info);
				// Set after every successful load, so the caller receives RESULT_OK once the shop
				// has been shown.
				setResult(Activity.RESULT_OK);
			} else if (info.errcode > 0) {
				showToast(info.errmsg);
			}
			break;
		case RequestCode.doFollowShop:
			BaseJB followResult = (BaseJB) t;
			if (followResult.errcode == 0) {
				showToast("已关注");
				// Updates the local flag instead of refetching, and checkButton swaps the follow
				// buttons to match.
				shop.is_follow = true;
				checkButton();
			} else if (followResult.errcode > 0) {
				showToast(followResult.errmsg);
			}
			break;
		case RequestCode.cancelDoFollowShop:
			BaseJB cancelResult = (BaseJB) t;
			if (cancelResult.errcode == 0) {
				showToast("已取消关注");
				shop.is_follow = false;
				// Broadcasts "shopfollowcancel" so other registered receivers can drop this shop.
				Intent mIntent = new Intent("shopfollowcancel");
				sendBroadcast(mIntent);
				checkButton();
			} else if (cancelResult.errcode > 0) {
				showToast(cancelResult.errmsg);
			}
			break;
		case RequestCode.shopDel:
			BaseJB closeResult = (BaseJB) t;
			if (closeResult.errcode == 0) {
				showToast("已关闭");
				// After a close, the cached own-shop list, the stored "shop" value and the
				// temporary avatar and album keys in "tempsave" are cleared. Then "shopclosed" is
				// broadcast and the screen finishes.
				ShopMainFragment.dataChanged = true;
				StaticInfo.myShopList = null;
				SPUtil.saveString(this, "shop", "");
				getSharedPreferences("tempsave", Activity.MODE_PRIVATE).edit()
						.putString("avator", "").commit();
				getSharedPreferences("tempsave", Activity.MODE_PRIVATE).edit()
						.putString("album", "").commit();
				getSharedPreferences("tempsave", Activity.MODE_PRIVATE).edit()
						.putString("tempavator", "").commit();
				getSharedPreferences("tempsave", Activity.MODE_PRIVATE).edit()
						.putString("tempalbum", "").commit();
				getSharedPreferences("tempsave", Activity.MODE_PRIVATE).edit()
						.putBoolean("savestatus", false).commit();
				Intent mIntent = new Intent("shopclosed");
				sendBroadcast(mIntent);
				setResult(Activity.RESULT_OK);
				finish();
			} else if (closeResult.errcode > 0) {
				showToast(closeResult.errmsg);
			}
			break;
		case RequestCode.shopAddHeart:
			AddHeartJB heartResult = (AddHeartJB) t;
			if (heartResult.errcode == 0) {
				String heartNum = heartResult.num_heart;
				// num_heart arrives as a string and is parsed for the cap. For example, "1200" is
				// shown as "999+", while "999" stays as it is.
				if (Integer.parseInt(heartResult.num_heart) > 999) {
					heartNum = "999+";
				}
				num_heart.setText(heartNum);
				is_heart = true;
				updateHeart();
			} else if (heartResult.errcode > 0) {
				showToast(heartResult.errmsg);
			}
			break;
		case RequestCode.shopDelHeart:
			AddHeartJB unheartResult = (AddHeartJB) t;
			if (unheartResult.errcode == 0) {
				String unheartNum = unheartResult.num_heart;
				if (Integer.parseInt(unheartResult.num_heart) > 999) {
					unheartNum = "999+";
				}
				num_heart.setText(unheartNum);
				is_heart = false;
				updateHeart();
			} else if (unheartResult.errcode > 0) {
				showToast(unheartResult.errmsg);
			}
			break;
		case RequestCode.share:
			// Stored before the errcode check. On success showShare uses it, and a later
			// SHARE_TO_FRIEND result reuses the same object.
			shareinfo = (ShareInfoJB) t;
			if (shareinfo.errcode == 0) {
				showShare();
			} else if (shareinfo.errcode > 0) {
				showToast(shareinfo.errmsg);
			}
			break;
		}
	}

	private OnClickListener reportListener = new OnClickListener() {

		public void onClick(View v) {
			// Membership comes from stored preferences. Non-members are sent to the login dialog
			// instead of the report form.
			boolean isMember = SPUtil.getBoolean(ShopDetailActivity.this,
					"isMember", false);
			if (isMember) {
				startActivity(new Intent(ShopDetailActivity.this,
						ReportActivity.class).putExtra("id", sid).putExtra(
						"object", "shop"));
			} else {
				startActivity(new Intent(ShopDetailActivity.this,
						RegisterLoginDialog.class));
			}
		}
	};

	private OnClickListener followListener = new OnClickListener() {

		public void onClick(View v) {
			// Sends the request without a membership check and marks the shop list for reload
			// before the response arrives.
			NetUtils.stringRequestGet(RequestCode.doFollowShop,
					ShopDetailActivity.this, NetURL.doFollowShop(sid),
					BaseJB.class);
			ShopMainFragment.dataChanged = true;
		}
	};

	private OnClickListener followCancelListener = new OnClickListener() {

		public void onClick(View v) {
			boolean isMember = SPUtil.getBoolean(ShopDetailActivity.this,
					"isMember", false);
			if (isMember) {
				NetUtils.stringRequestGet(RequestCode.cancelDoFollowShop,
						ShopDetailActivity.this,
						NetURL.doFollowShopCancel(sid), BaseJB.class);
				// The local ShopInfo row for this sid is deleted right after the request is sent,
				// without waiting for the server's answer.
				try {
					DbUtils dbutils = DbUtils.create(ShopDetailActivity.this);
					dbutils.delete(ShopInfo.class,
							WhereBuilder.b("sid", "=", sid));
				} catch (DbException e) {
					e.printStackTrace();
				}

				ShopMainFragment.dataChanged = true;
			} else {
				startActivity(new Intent(ShopDetailActivity.this,
						RegisterLoginDialog.class));
			}
		}
	};

	/**
	 * Attached to arrow_more only when the album has more than five photos. It opens the full list
	 * at the first image.
	 */
	private OnClickListener seephotoListener = new OnClickListener() {
		public void onClick(View v) {
			List<String> urls = new ArrayList<String>();
			String[] fids = shop.fid.split(",");
			for (String fid : fids) {
				urls.add(NetURL.fileGet(fid, "ori"));
			}
			imageBrower(0, urls.toArray(new String[0]));
		}
	};

	private OnClickListener shopEditListener = new OnClickListener() {
		public void onClick(View v) {
			// Uses request code 0, which onActivityResult has no case for.
			startActivityForResult(new Intent(ShopDetailActivity.this,
					ShopEditActivity.class).putExtra("sid", sid).putExtra(
					"action", "edit"), 0);
		}
	};

	private OnClickListener addPhotoListener = new OnClickListener() {

		public void onClick(View v) {
			// Passes the current fid list along. Request code 1 makes onActivityResult refetch the
			// shop.
			startActivityForResult(new Intent(ShopDetailActivity.this,
					ShopPhotoUploadActivity.class).putExtra("sid", sid)
					.putExtra("fid", shop.fid), 1);
		}
	};

	private OnClickListener delPhotoListener = new OnClickListener() {

		public void onClick(View v) {
			startActivityForResult(new Intent(ShopDetailActivity.this,
					ShopPhotoDelActivity.class).putExtra("sid", sid).putExtra(
					"fid", shop.fid), 2);
		}
	};

	private OnClickListener shopaddressListener = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(ShopDetailActivity.this,
					ShopAddressLocation.class);
			startActivity(intent);

		}
	};

	private OnClickListener shopDelListener = new OnClickListener() {

		public void onClick(View v) {
			// The dialog must be shown before its buttons are looked up in CustomView, which
			// myBuilder just inflated.
			AlertDialog.Builder builder = myBuilder();
			final AlertDialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(false);
			TextView dialoginfo = (TextView) CustomView
					.findViewById(R.id.dialoginfo);
			dialoginfo.setText("执行此操作将永久删除店铺所有数据，您确定继续此操作吗？");
			Button btnconfirm = (Button) CustomView
					.findViewById(R.id.btnconfirm);
			btnconfirm
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Map<String, Object> map = new HashMap<String, Object>();
							// The close request is posted with an empty reason.
							map.put("reason", "");
							NetUtils.jsonObjectRequestPost(
									RequestCode.shopDel,
									ShopDetailActivity.this, NetURL.shopDel(sid),
									BaseJB.class, map);

							dialog.dismiss();
						}
					});
			Button btncancel = (Button) CustomView
					.findViewById(R.id.btncancel);
			btncancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	};

	private OnClickListener dialPhoneListener = new OnClickListener() {

		public void onClick(View v) {
			// ACTION_CALL dials the number shown in the phone field directly, which Android allows
			// only with the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ phone.getText().toString()));
			startActivity(intent);
		}
	};

	private OnClickListener addheartListener = new OnClickListener() {
		public void onClick(View v) {
			// Toggles the heart. Whichever request succeeds sets is_heart and the displayed count
			// from the response.
			if (is_heart) {
				NetUtils.stringRequestGet(RequestCode.shopDelHeart,
						ShopDetailActivity.this, NetURL.shopDelheart(sid,
								"shop"), AddHeartJB.class);
			} else {
				NetUtils.stringRequestGet(RequestCode.shopAddHeart,
						ShopDetailActivity.this, NetURL.shopAddheart(sid,
								"shop"), AddHeartJB.class);
			}
		}
	};

	private OnClickListener shareListener = new OnClickListener() {
		public void onClick(View v) {
			// Asks the server for share content for this shop. The reply lands in the share case
			// of onResponse, which opens the share panel.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("from", NetURL.SHOP);
			map.put("to", "weixin");
			map.put("type", NetURL.INFO);
			map.put("id", sid);
			map.put("title", "");
			map.put("content", "");
			NetUtils.jsonObjectRequestPost(RequestCode.share,
					ShopDetailActivity.this, NetURL.sharePost(),
					ShareInfoJB.class, map);
		}
	};

	@SuppressWarnings("deprecation")
	private OnClickListener QRcodeListener = new OnClickListener() {
		public void onClick(View v) {
			final AlertDialog actionDialog = new AlertDialog.Builder(
					ShopDetailActivity.this).create();
			View view = LayoutInflater.from(ShopDetailActivity.this).inflate(
					R.layout.dialog_qrcode, null);
			ImageView qrcode = (ImageView) view.findViewById(R.id.qrcode);
			Button btn_save = (Button) view.findViewById(R.id.btn_save);
			btn_save.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The toast appends whatever value saveCodePic returns.
					showToast("图片已保存到"
							+ QRCodeUtil.saveCodePic("myCode"));
				}
			});
			actionDialog.show();
			actionDialog.setContentView(view);

			try {
				// Encodes shop.qrdata into a bitmap. If a WriterException occurs, the image view
				// stays empty.
				Bitmap QRBitmap = QRCodeUtil.CreateCode(
						ShopDetailActivity.this, shop.qrdata);
				qrcode.setImageBitmap(QRBitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Copies the response into shop and the views, then runs checkButton and enables the QR entry.
	 * It also resets the heart state from info.is_heart, which belongs to the response and not to
	 * the shop record.
	 */
	private void shopInfo(ShopInfoJB info) {
		shop = info.shopinfo;
		checkButton();
		ll_QRcode.setEnabled(true);

		name.setText(info.shopinfo.name);
		sname.setText(info.shopinfo.sname);

		address.setText(info.shopinfo.address);
		opentime.setText(info.shopinfo.opentime);
		closetime.setText(info.shopinfo.closetime);
		phone.setText(info.shopinfo.phone);
		desc.setText(info.shopinfo.desc);
		String deliver = "无配送服务";
		if (info.shopinfo.is_deliver) {
			deliver = "有配送服务";
		}
		is_deliver.setText(deliver);
		// Here num_heart is numeric. For example, 1000 is shown as "999+".
		String num_heart_txt = shop.num_heart + "";
		if (shop.num_heart > 999) {
			num_heart_txt = "999+";
		}
		num_heart.setText(num_heart_txt);
		is_heart = info.is_heart;
		updateHeart();

		// Loads the small shop icon with rounded corners. Tapping it opens the "shop_big" version
		// of the icon in the pager.
		bitmapUtils
				.display(avatars, NetURL.icon("shop", info.shopinfo.sid),
						new FilletedCornorBitmapLoadCallBack());
		avatars.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				imageBrower(0,new String[] { NetURL.icon("shop_big", shop.sid) });
			}
		});
		// A null album leaves the current list as it is. Otherwise the list is cleared and
		// refilled with at most five entries; for example, eight photos fill indices 0 to 4 and
		// reveal the arrow.
		if (info.shopinfo.album != null) {
			if (info.shopinfo.album.length > 5) {
				arrow_more.setVisibility(View.VISIBLE);
				arrow_more.setOnClickListener(seephotoListener);
			}
			list.clear();
			for (int i = 0; i < info.shopinfo.album.length; i++) {
				if (i == 5) {
					break;
				}
				list.add(new Photo(info.shopinfo.album[i] + ""));
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Falls back to the stored "uid", default "0", when StaticInfo.uid is empty, then compares it
	 * with shop.creator.
	 */
	private void checkButton() {
		if (CheckUtil.isEmpty(StaticInfo.uid)) {
			StaticInfo.uid = SPUtil.getString(getApplicationContext(), "uid",
					"0");
		}
		// The creator gets the close, edit and photo controls and never sees report or follow.
		if (StaticInfo.uid.equals(shop.creator)) {
			btn_add_photo.setVisibility(View.VISIBLE);
			btn_del_photo.setVisibility(View.VISIBLE);
			btn_close.setVisibility(View.VISIBLE);
			imgBtn_right.setVisibility(View.VISIBLE);
			btn_report.setVisibility(View.GONE);
			btn_follow.setVisibility(View.GONE);
			btn_follow_cancel.setVisibility(View.GONE);
		} else {
			btn_add_photo.setVisibility(View.GONE);
			btn_del_photo.setVisibility(View.GONE);
			btn_close.setVisibility(View.GONE);
			imgBtn_right.setVisibility(View.GONE);
			if (shop.is_follow) {
				btn_follow.setVisibility(View.GONE);
				btn_follow_cancel.setVisibility(View.VISIBLE);
			} else {
				btn_follow.setVisibility(View.VISIBLE);
				btn_follow_cancel.setVisibility(View.GONE);
			}
			// Even when the viewer is not the creator, a shop in the cached own-shop list hides
			// both follow buttons.
			List<Shop> myshoplist = StaticInfo.myShopList;
			if (myshoplist != null && myshoplist.size() > 0) {
				for (Shop myShop : myshoplist) {
					if (myShop.sid.equals(shop.sid)) {
						btn_follow.setVisibility(View.GONE);
						btn_follow_cancel.setVisibility(View.GONE);
					}
				}
			}
		}

	}

	/**
	 * Shows the coloured icon when is_heart is set and the grey one otherwise.
	 */
	private void updateHeart() {
		if (is_heart) {
			heart.setImageResource(R.drawable.praise);
		} else {
			heart.setImageResource(R.drawable.praise_grey);
		}
	}

	/**
	 * The avatar cache entry is cleared before the reload, so a changed icon is fetched again
	 * instead of being served from cache.
	 */
	protected void onResume() {
		if (dataChanged) {
			NetUtils.stringRequestGet(RequestCode.shopInfo, this,
					NetURL.shopInfo(sid), ShopInfoJB.class);
			bitmapUtils.clearCache(NetURL.icon("shop", sid));
			bitmapUtils.display(avatars, NetURL.icon("shop", sid), new FilletedCornorBitmapLoadCallBack());
			dataChanged = false;
		}
		super.onResume();

		MobclickAgent.onPageStart("店铺详情页面");
		MobclickAgent.onResume(this);// 统计时长
	};

	@Override
	protected void onPause() {
		// Ends the analytics page that onResume started.
		super.onPause();
		MobclickAgent.onPageEnd("店铺详情页面");
		MobclickAgent.onPause(this);
	}

}
