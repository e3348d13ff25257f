/*
 * Shows another user's profile, fetched by the uid passed in the intent, with chat, a QR-code
 * dialog, an avatar viewer and a details screen. setupViews sends the profile request, and onStart
 * checks friendship against StaticInfo.friends, fetching that list first while it is null. A
 * friend's alias from that list, or one returned by the details screen, is used in place of the
 * nickname and changes the title. All network results arrive in onResponse, switched on the
 * request key.
 */
package com.alterex.options.mine.friends;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.google.zxing.WriterException;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.common.jsonbean.Community;
import com.alterex.options.common.jsonbean.UserInfoJB;
import com.alterex.options.shop.detail.ImagePagerActivity;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.QRCodeUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.ToastUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class UserInfoActivity extends ParentActivity implements IRequest{

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.imgBtn_right)
	ImageButton imgBtn_right;
	
	@ViewInject(R.id.nickname)
	TextView nickname;
	@ViewInject(R.id.comm)
	TextView comm;
	@ViewInject(R.id.avatars)
	ImageView avatars;
	@ViewInject(R.id.uname)
	TextView uname;
	@ViewInject(R.id.hobby)
	TextView hobby;
	@ViewInject(R.id.job)
	TextView job;
	@ViewInject(R.id.signature)
	TextView signature;
	@ViewInject(R.id.btn_chat)
	Button btn_chat;
	@ViewInject(R.id.ll_QRcode)
	ImageView ll_QRcode;
	
	UserInfoActivity instance;
	BitmapUtils bitmapUtils;
	/**
	 * Static, so the last loaded profile's value is shared by every instance. Each loaded profile
	 * sets it; one without followinfo.is_blacked is taken as not blacklisted.
	 */
	public static boolean isblackuser = false;
	/**
	 * Null until the profile response succeeds; the QR-code listener checks it before use.
	 */
	UserInfoJB.UserInfo userinfo;
	String uid;
	/**
	 * Set by checkFriends or by the details screen result; when non-empty it takes the nickname's
	 * place in updateUserInfo.
	 */
	String alias;
	String need_confirm;
	
	@Override
	protected int getLayoutId() {
		return R.layout.find_around_userinfo;
	}

	@Override
	protected void setupViews() {
		instance = this;
		setTitle("陌生人");
		btn_right.setVisibility(View.GONE);
		btn_chat.setOnClickListener(chatListener);
		bitmapUtils = new BitmapUtils(this);
		ll_QRcode.setOnClickListener(QRcodeListener);
		
		imgBtn_right.setVisibility(View.VISIBLE);
		imgBtn_right.setImageDrawable(getResources().getDrawable(R.drawable.three_point));
		imgBtn_right.setOnClickListener(moreDetailListener);
		uid = this.getIntent().getStringExtra("uid");
		NetUtils.stringRequestGet(NetURL.USERINFO, this, NetURL.userInfo(uid), UserInfoJB.class);
	}

	@Override
	protected void initialized() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning from the details screen re-checks friendship; the list
		// is fetched only while the shared copy is null.
		if(StaticInfo.friends == null){
			NetUtils.stringRequestGet(NetURL.FOLLOWUSER, this, NetURL.followUser(""), UserListJB.class);
		}else{
			checkFriends(StaticInfo.friends);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 is the one moreDetailListener uses for the details screen; result 1
		// carries a new alias, while 2 and 3 only change the title.
		if(requestCode == 11){
			switch(resultCode){
			case 1:
				alias = data.getStringExtra("alias");
				if(!TextUtils.isEmpty(alias)){
					nickname.setText(alias);
				}
				// The alias is sent even when empty; on success the friends list is reloaded so
				// StaticInfo.friends picks up the change.
				NetUtils.stringRequestGet(NetURL.FOLLOWUSERSETALIAS, instance, NetURL.followSetAlias(uid, alias), BaseJB.class);
				break;
			case 2:
				setTitle("陌生人");
				break;
			case 3:
				setTitle("好友");
				break;
			}
		}
		
		
	}
	@Override
	public <T> void onResponse(int key, T t) {
		switch(key){
		case NetURL.USERINFO:
			UserInfoJB userb = (UserInfoJB) t;
			if(userb.errcode == 0){
				updateUserInfo(userb);
			}else if(userb.errcode > 0){
				this.showToast(userb.errmsg);
			}
			break;
		case NetURL.FOLLOWUSER:
			UserListJB userlistb = (UserListJB) t;
			if(userlistb.errcode == 0){
				if(userlistb.userlist != null){
					StaticInfo.friends = userlistb.userlist;
					checkFriends(userlistb.userlist);
				}
			}else if(userlistb.errcode > 0){
				this.showToast(userlistb.errmsg);
			}
			break;
		case NetURL.FOLLOWUSERSETALIAS:
			BaseJB baseb = (BaseJB) t;
			if(baseb.errcode == 0){
				// Refetches instead of patching the cached list; the FOLLOWUSER branch then stores
				// it and re-checks friendship.
				NetUtils.stringRequestGet(NetURL.FOLLOWUSER, this, NetURL.followUser(""), UserListJB.class);
			}else if(baseb.errcode > 0){
				this.showToast(baseb.errmsg);
			}
			break;
		}
	}
	
	private void updateUserInfo(UserInfoJB b){
		if(b.userinfo != null){
			userinfo = b.userinfo;
			need_confirm = userinfo.need_confirm;
			// Only the exact string "true" marks the user as blacklisted; any other value clears
			// the flag.
			if(userinfo.followinfo != null && userinfo.followinfo.is_blacked != null){
				if("true".equals(userinfo.followinfo.is_blacked)){
					isblackuser = true;
				}else{
					isblackuser = false;
				}
			}else{
				isblackuser = false;
			}
			uname.setText(b.userinfo.uname);
			signature.setText(b.userinfo.signature);
			// An alias already set takes priority over the server nickname.
			if(TextUtils.isEmpty(alias)){
				nickname.setText(b.userinfo.nickname);
			}else{
				nickname.setText(alias);
			}
			List<Community> communities = b.userinfo.addresslist;
			String cname = "";
			// Joins community names with commas and drops the trailing one; communities A and B
			// build "A,B," and display "A,B". An empty list leaves the comm view unchanged.
			for(int i = 0 ; i < communities.size();i++){
				cname = cname + communities.get(i).cname + ",";
			}
			if(!TextUtils.isEmpty(cname)){
				comm.setText(cname.substring(0, cname.length() - 1));
			}
			
			final String uid = b.userinfo.uid;
			hobby.setText(b.userinfo.hobby);
			job.setText(b.userinfo.job);

			bitmapUtils.display(avatars, NetURL.icon("user", uid), new RoundedBitmapLoadCallBack());

			// Tapping clears both cached sizes so the small avatar and the large image are
			// downloaded again, then opens the pager on the large image.
			avatars.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bitmapUtils.clearCache(NetURL.icon("user", uid));
					bitmapUtils.clearCache(NetURL.icon("user_big", uid));
					bitmapUtils.display(avatars, NetURL.icon("user", uid), new RoundedBitmapLoadCallBack());
					imageBrower(0, new String[]{NetURL.icon("user_big", uid)});
				}
			});
		}
	}
	
	private View.OnClickListener chatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Falls back to the stored uid, defaulting to "0", when the static one is empty, so
			// the self-chat check always has a value to compare.
			if(CheckUtil.isEmpty(StaticInfo.uid)){
				StaticInfo.uid = SPUtil.getString(instance, "uid", "0");
			}
			if(StaticInfo.uid.equals(uid)){
				ToastUtil.showShort(UserInfoActivity.this, "不能和自己聊天");
			}else{
				Intent intent = new Intent(instance,ChatActivity.class);
				intent.putExtra("chatId", uid);
				// The chat name is whatever the nickname view shows, so an alias is used once it
				// has been put there.
				intent.putExtra("chatName", nickname.getText().toString());
				intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
				startActivity(intent);
			}
		}
	};
	
	private View.OnClickListener moreDetailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent it = new Intent(instance, UserInfoDetailActivity.class);
			it.putExtra("uid", uid);
			it.putExtra("alias", alias);
			it.putExtra("isblackuser", isblackuser);
			it.putExtra("need_confirm", need_confirm);
			startActivityForResult(it,11);
		}
	};
	
	private View.OnClickListener QRcodeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The code comes from the profile, so nothing opens before it has loaded.
			if (userinfo == null) {
				return;
			}
			AlertDialog actionDialog = new AlertDialog.Builder(instance).create();
			View view = LayoutInflater.from(instance).inflate(R.layout.dialog_qrcode, null);
			ImageView qrcode = (ImageView) view.findViewById(R.id.qrcode);
			Button btn_save = (Button) view.findViewById(R.id.btn_save);
			btn_save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showToast("图片已保存到"+QRCodeUtil.saveCodePic("myCode"));
				}
			});
			// show() comes before setContentView so the dialog's own layout is built first and
			// then replaced by the custom view.
			actionDialog.show();
			actionDialog.setContentView(view);
			try {
				// An encoding failure is only logged, leaving the dialog open with an empty image
				// view.
				Bitmap QRBitmap = QRCodeUtil.CreateCode(instance, userinfo.qrdata);
				qrcode.setImageBitmap(QRBitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
	};
	
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
	
	private void checkFriends(List<User> list){
		// Tools.checkFriends decides membership; the loop then finds the matching entry to take
		// its alias and stops at the first match.
		if(Tools.checkFriends(list,uid)){
			for(User user : list){
				if(uid.equals(user.uid)){
					alias = user.alias;
					setTitle("好友");
					break;
				}
			}
		}
	}
}
