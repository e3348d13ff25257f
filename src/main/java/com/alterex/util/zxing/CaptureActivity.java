/*
 * A scanner screen that polls the camera frame on the main thread every 500 ms, shows it and tries
 * to decode a QR code from it. A newly read text stops the loop and is parsed as JSON: user and
 * shop codes open their pages and close the scanner, while a group code opens its chat if the user
 * is already a member, and otherwise goes through a join request and a group fetch in onResponse.
 * An unreadable or unknown code shows a toast and restarts the loop. onPause stops polling, and
 * onResume restarts it only while no group join has begun.
 */
package com.alterex.util.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.jsonbean.ApplyJB;
import com.alterex.options.common.jsonbean.QRcodeJB;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.options.talk.group.Group;
import com.alterex.options.talk.group.GroupDetailJB;
import com.alterex.util.CheckUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.GsonUtils;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import device.camera.FrameSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫一扫：不停地从相机取当前画面解二维码。二维码内容为 {"type": "user"|"shop"|"group", "id": ...}：
 * 用户打开其个人页，店铺打开店铺主页，群组则加入该群并打开群聊。
 */
public class CaptureActivity extends ParentActivity implements IRequest {

	/**
	 * Milliseconds, as used by postDelayed.
	 */
	private static final long SCAN_INTERVAL = 500;

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.preview_view)
	ImageView preview_view;

	private Handler handler = new Handler();
	/**
	 * Checked at the start of each run, so a post already queued when scanning stops does nothing.
	 */
	private boolean scanning = false;
	// 上一次无法识别的内容，同一画面不重复提示
	private String lastText;
	/**
	 * Set once a group join starts; onResume then skips rescanning, and the GROUPHOMEPAGE response
	 * uses it.
	 */
	private String gid;

	@Override
	protected int getLayoutId() {
		return R.layout.twodimcode;
	}

	@Override
	protected void setupViews() {
		btn_right.setVisibility(View.GONE);
		setTitle("扫一扫");
	}

	@Override
	protected void initialized() {
	}

	private Runnable scanTask = new Runnable() {
		@Override
		public void run() {
			if (!scanning) {
				return;
			}
			Bitmap frame = FrameSource.currentFrame();
			preview_view.setImageBitmap(frame);
			String text = decode(frame);
			// A text equal to the last unknown one is skipped, so holding the same code in view
			// does not toast every 500 ms.
			if (text != null && !text.equals(lastText)) {
				scanning = false;
				handleResult(text);
			} else {
				handler.postDelayed(this, SCAN_INTERVAL);
			}
		}
	};

	/**
	 * 解出画面里的二维码，没有则返回 null
	 */
	private String decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One ARGB int per pixel, in rows of the frame's width.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		try {
			return new QRCodeReader().decode(image).getText();
		} catch (ReaderException e) {
			// 定位图案认错的整幅二维码（如 {"type":"shop","id":"101"}）再按整幅图读一次
			try {
				return new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
			} catch (ReaderException e2) {
				return null;
			}
		}
	}

	private void handleResult(String text) {
		QRcodeJB code = GsonUtils.json2bean(text, QRcodeJB.class);
		// Text that yields no bean or no id is handled like an unknown type.
		if (code == null || CheckUtil.isEmpty(code.id)) {
			unknownCode(text);
			return;
		}
		if ("user".equals(code.type)) {
			startActivity(new Intent(this, UserInfoActivity.class).putExtra("uid", code.id));
			// Finishing keeps Back from returning to the scanner.
			finish();
		} else if ("shop".equals(code.type)) {
			startActivity(new Intent(this, ShopHomepageActivity.class).putExtra("sid", code.id));
			finish();
		} else if ("group".equals(code.type)) {
			joinGroup(code.id);
		} else {
			unknownCode(text);
		}
	}

	private void unknownCode(String text) {
		showToast("无法识别的二维码");
		lastText = text;
		scanning = true;
		// Polling resumes here, since the loop stopped when the text was read.
		handler.postDelayed(scanTask, SCAN_INTERVAL);
	}

	/**
	 * 已在群里直接打开群聊，否则申请加入
	 */
	private void joinGroup(String id) {
		gid = id;
		// grouplist holds the groups the user is already in; a match skips the network.
		for (Group group : StaticInfo.grouplist) {
			if (gid.equals(group.gid)) {
				openGroupChat(group);
				return;
			}
		}
		loadingDialog.show("正在加入群聊");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("gid", gid);
		map.put("reason", "");
		// The answer arrives in onResponse under the GROUPJOIN key.
		NetUtils.jsonObjectRequestPost(NetURL.GROUPJOIN, this, NetURL.groupJoin(), ApplyJB.class, map);
	}

	private void openGroupChat(Group group) {
		Intent intent = new Intent(this, ChatActivity.class);
		// Brings an existing ChatActivity forward instead of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
		intent.putExtra("chatId", group.gid);
		intent.putExtra("chatName", group.nickname);
		startActivity(intent);
		finish();
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.GROUPJOIN:
			ApplyJB apply = (ApplyJB) t;
			// errcode 0 is success; need_confirm means the owner must approve, so there is no chat
			// to open yet.
			if (apply.errcode == 0) {
				if (apply.need_confirm) {
					loadingDialog.cancel();
					showToast("已申请加入，请等待群主确认");
					finish();
				} else {
					// Joined at once: the group's details are fetched so it can be added locally
					// before the chat opens.
					NetUtils.stringRequestGet(NetURL.GROUPHOMEPAGE, this, NetURL.groupHomepage(gid), GroupDetailJB.class);
				}
			} else {
				loadingDialog.cancel();
				// Only a positive errcode comes with a message to show; any non-zero code closes
				// the screen.
				if (apply.errcode > 0) {
					showToast(apply.errmsg);
				}
				finish();
			}
			break;
		case NetURL.GROUPHOMEPAGE:
			loadingDialog.cancel();
			GroupDetailJB detail = (GroupDetailJB) t;
			if (detail.errcode == 0) {
				// The new group is added to the local lists, and the chat list is flagged to
				// refresh.
				StaticInfo.grouplist.add(detail.groupinfo);
				StaticInfo.addConversation(gid, detail.groupinfo.nickname, 4);
				ChatHomeActivity.dataChanged = true;
				openGroupChat(detail.groupinfo);
			} else {
				if (detail.errcode > 0) {
					showToast(detail.errmsg);
				}
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 正在加入群时不再扫描
		if (gid == null) {
			scanning = true;
			handler.post(scanTask);
		}
		MobclickAgent.onPageStart("扫一扫页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanning = false;
		// Drops a pending post so no frame is read while paused.
		handler.removeCallbacks(scanTask);
		MobclickAgent.onPageEnd("扫一扫页面");
		MobclickAgent.onPause(this);
	}

}
