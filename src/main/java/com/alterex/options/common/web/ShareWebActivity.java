/*
 * Hosts a web page with a share button whose visibility follows the current page. setupViews
 * registers a JavaScript bridge, hides the button and loads the intent's "url" with the access
 * token added. After each page loads, the page URL is stored and scripts push title, content and
 * thumbnail back through the bridge. Tapping share posts these to the share endpoint; a successful
 * response opens the one-key share panel, whose "share to friend" entry picks friends and sends a
 * chat message. Subclasses set the share type, id and extra info that go into that message.
 */
package com.alterex.options.common.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import cn.com.alterex.ailink.R;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.alterex.base.BaseWebActivity;
import com.alterex.base.IRequest;
import com.alterex.options.share.SelectShareFriendsActivity;
import com.alterex.options.share.ShareInfoJB;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 支持分享的web页面
 * 
 */
public class ShareWebActivity extends BaseWebActivity implements IRequest {
	protected Button btn_right;
	// 首个网页是否需要显示分享按钮
	private boolean isFirstPageShowShare = false;
	private boolean isShowShare = true;
	/**
	 * Overwritten with each finished page URL, so sharing always refers to the page last loaded.
	 */
	private String url = "http://www.neighbor-app.example/";
	// 分享对象的标题
	private String webtitle;
	// 分享对象的内容
	private String webcontent;
	// 分享对象的图片
	private String webthumb;
	// 分享样式
	private String sharetype = "0";
	// 分享对象的ID
	private String id = "0";
	// 分享对象的其它信息
	private String otherinfo = "0";
	// 分享接口返回的分享信息
	private ShareInfoJB shareinfo;

	/**
	 * Request code that routes the friend picker's result back to onActivityResult.
	 */
	private static final int SHARE_TO_FRIEND = 103;

	@Override
	protected void setupViews() {
		super.setupViews();
		// The name "handler" must match window.handler in the scripts injected by
		// doSomethingOnPageFinished.
		mWebView.addJavascriptInterface(new Handler(), "handler");
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setText("分享");
		btn_right.setOnClickListener(shareListener);
		btn_right.setVisibility(View.GONE);

		// Requires intent extras; a missing or empty "url" leaves the web view unloaded.
		url = getIntent().getExtras().getString("url");
		if (!CheckUtil.isEmpty(url)) {
			if (CheckUtil.isEmpty(NetURL.token)) {
				NetURL.token = SPUtil.getString(this, NetURL.SP_ACCESSTOKEN, "");
			}
			url = url.trim();
			url = url + "&access_token=" + NetURL.token;
			if (CommonUtils.isNetWorkConnected(this)) {
				mWebView.loadUrl(url);
			} else {
				showToast("当前网络不可用,请检查");
			}
		}

	}

	@Override
	protected void doSomethingOnPageFinished(WebView view, String url) {
		this.url = url;
		// 控制分享的显示和隐藏
		if (url.contains("linker_share=1") || isFirstPageShowShare() && !view.canGoBack()) {
			btn_right.setVisibility(View.VISIBLE);
		} else {
			btn_right.setVisibility(View.GONE);
		}
		// These scripts use the page's $ function and the title_app, content_app and img_app
		// elements. Values arrive later through the bridge, and each call overwrites the field,
		// even with an empty result.
		view.loadUrl("javascript:window.handler.getTitle($(\".title_app\").html());");
		view.loadUrl("javascript:window.handler.getContent($(\".content_app\").html());");
		view.loadUrl("javascript:window.handler.getThumb($(\".img_app\").attr(\"src\"));");

	}

	// 分享按钮
	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The request sends the latest page URL plus the page title and content, falling back
			// to default app text and site address when the page gave none.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("from", "web");
			map.put("to", "weixin");
			map.put("type", "url");
			map.put("id", "0");
			map.put("title",
					CheckUtil.isEmpty(webtitle) ? "邻客生活" : webtitle);
			map.put("content",
					CheckUtil.isEmpty(webcontent) ? "http://www.neighbor-app.example/"
							: webcontent);
			map.put("url", url);
			// The reply comes back through onResponse under the NetURL.SHARE key, which stores it
			// in shareinfo.
			NetUtils.jsonObjectRequestPost(NetURL.SHARE, ShareWebActivity.this,
					NetURL.sharePost(), ShareInfoJB.class, map);
		}

	};

	public String getId() {
		return id;
	}

	public String getOtherinfo() {
		return otherinfo;
	}

	public String getSharetype() {
		return sharetype;
	}

	public boolean isFirstPageShowShare() {
		return isFirstPageShowShare;
	}

	/***
	 * 内部类 访问javascript获取title时使用
	 */
	class Handler {
		@JavascriptInterface
		public void getTitle(String v) {
			webtitle = v;
		}
		@JavascriptInterface
		public void getContent(String v) {
			webcontent = v;
		}
		@JavascriptInterface
		public void getThumb(String v) {
			webthumb = v;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SHARE_TO_FRIEND:
				// uids is a comma-separated list of "id#name" entries; "1001#A,20000000001#B"
				// gives two receivers, the second treated as a group because its id is longer than
				// 10 characters.
				String uids = data.getStringExtra("uids");
				if (!CheckUtil.isEmpty(uids)) {
					String[] userids = uids.split(",");// 获取选择的用户id和名称
					// Fields are joined with "#" in a fixed order: title, content, thumb, url,
					// share type, id, other info. The receiving side must split them in the same
					// order.
					String content = shareinfo.title + "#" + shareinfo.content
							+ "#" + shareinfo.thumb + "#" + shareinfo.url + "#"
							+ getSharetype() + "#" + getId() + "#"
							+ getOtherinfo();
					EMMessage message = EMMessage
							.createSendMessage(EMMessage.Type.TXT);
					TextMessageBody txtBody = new TextMessageBody(content);
					// 设置消息body
					message.addBody(txtBody);
					message.setAttribute("web", "true");
					// One message object is reused: receipt and receiverName are replaced for each
					// receiver before sending.
					for (String s : userids) {
						String[] idandname = s.split("#");
						String uid = idandname[0];
						String nickname = idandname[1];
						// 设置要发给谁,用户username或者群聊groupid
						message.setReceipt(uid);
						message.setAttribute("receiverName", nickname);
						if (uid.length() > 10) { // id长度大于10视为群组
							message.setChatType(EMMessage.ChatType.GroupChat);
						}
						// 发送消息
						EMChatManager.getInstance().sendMessage(message,
								new EMCallBack() {
									@Override
									public void onSuccess() {
									}

									@Override
									public void onProgress(int i, String s) {
									}

									@Override
									public void onError(int i, String s) {
									}
								});
						// The toast appears once per receiver right after sendMessage, without
						// waiting for the empty callback.
						Toast.makeText(this, "已经分享给朋友！",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}

		}

	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.SHARE:
			shareinfo = (ShareInfoJB) t;
			// errcode 0 opens the share panel, a positive code shows the server message, and a
			// negative code does nothing.
			if (shareinfo.errcode == 0) {
				showShare();
			} else if (shareinfo.errcode > 0) {
				showToast(shareinfo.errmsg);
			}
			break;

		}

	}

	public void setFirstPageShowShare(boolean isFirstPageShowShare) {
		this.isFirstPageShowShare = isFirstPageShowShare;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOtherinfo(String otherinfo) {
		this.otherinfo = otherinfo;
	}

	public void setSharetype(String sharetype) {
		this.sharetype = sharetype;
	}

	// 点击后弹出分享的方法
	private void showShare() {
		// Title, text and links come from the server's shareinfo; the image prefers the page's
		// thumbnail over the server's.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 通知栏标题
		oks.setNotification(R.drawable.ic_launcher,
				getString(R.string.app_name));
		// 标题
		oks.setTitle(CheckUtil.isEmpty(shareinfo.title) ? "邻客生活"
				: shareinfo.title);

		// 标题的超链接
		String shareurl = shareinfo.url;
		oks.setTitleUrl(shareurl);
		// 文本
		oks.setText(shareinfo.content);

		// 图片url
		oks.setImageUrl(CheckUtil.isEmpty(webthumb) ? shareinfo.thumb : webthumb);
		// url
		oks.setUrl(shareurl);
		// 分享注释
		oks.setComment("邻客生活APP");
		// 分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// 分享此内容的网站地址
		oks.setSiteUrl(shareurl);

		Bitmap enableLogo = BitmapFactory.decodeResource(getResources(),
				R.drawable.logo_alterex);
		String label = "分享给朋友";
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ShareWebActivity.this,
						SelectShareFriendsActivity.class).putExtra(
						"singleCheck", true), SHARE_TO_FRIEND);
			}
		};
		// Adds a custom panel entry that opens the friend picker in single-select mode, with the
		// result handled under SHARE_TO_FRIEND.
		oks.setCustomerLogo(enableLogo, null, label, listener);
		// 启动分享GUI
		oks.show(this);
	}
	 public boolean isShowShare() {
		return isShowShare;
	}
	 public void setShowShare(boolean isShowShare) {
		this.isShowShare = isShowShare;
	}
}
