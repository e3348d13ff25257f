/*
 * Shows actions on another user's profile as a full-screen activity: follow, unfollow, set a
 * remark name, block, and add the user as a shop customer. initialized reads the target uid,
 * alias, block flag and need_confirm from the launching intent, then sets which buttons are
 * visible. Each click sends a request through NetUtils with this activity as the IRequest
 * callback, and onResponse dispatches on the NetURL key. The shared lists in StaticInfo (friends,
 * customers, myShopList) are read and changed directly by clicks and responses. Results go back to
 * the caller as code 1 (new alias), 2 (unfollowed) or 3 (followed without confirmation).
 */
package com.alterex.options.mine.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMContactManager;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.dbmodel.NewFriendsInfo;
import com.alterex.options.common.InputTextActivity;
import com.alterex.options.common.jsonbean.ApplyJB;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.DialogInput;
import com.alterex.util.view.ToastUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoDetailActivity extends Activity implements IRequest{

	/**
	 * Holds this activity so the anonymous listeners can pass it as Context and as the IRequest
	 * callback; it is set in setupViews.
	 */
	UserInfoDetailActivity instance;
	
	String uid;

	String alias;

	boolean isblackuser;

	/**
	 * String flag from the intent: only the exact value "0" takes the direct-follow path, and any
	 * other value, null included, asks for a verification message.
	 */
	String need_confirm;

	/**
	 * Local NewFriendsInfo row for this user, loaded on each follow click and reused by the
	 * dialog's confirm handler; it stays null if no row matches or the query fails.
	 */
	NewFriendsInfo friendsInfo = null;
	@ViewInject(R.id.btn_alias)
	Button btn_alias;

	@ViewInject(R.id.btn_follow)
	Button btn_follow;

	@ViewInject(R.id.btn_add_customer)
	Button btn_add_customer;

	@ViewInject(R.id.detail_bg)
	LinearLayout detail_bg;

	@ViewInject(R.id.btn_follow_cancel)
	Button btn_follow_cancel;

	@ViewInject(R.id.btn_blackuser)
	Button btn_blackuser;

	@ViewInject(R.id.btn_back)
	Button btn_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		// Fills the @ViewInject fields; it must run before setupViews and initialized, which both
		// dereference those buttons.
		ViewUtils.inject(this);
		setupViews();
		initialized();
		// Stretches the window to fill the screen after the content view is set.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	protected void setupViews() {
		instance = this;

		btn_follow.setOnClickListener(followListener);
		btn_follow_cancel.setOnClickListener(followCancelListener);
		btn_blackuser.setOnClickListener(blackuserListener);
		btn_back.setOnClickListener(backListener);
		btn_alias.setOnClickListener(aliasListener);
	}
	// 返回键
	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
	

	protected int getLayoutId() {
		return R.layout.userinfo_detail;
	}

	protected void initialized() {

		// isblackuser defaults to false; when true the block button is hidden, since the user is
		// already blocked.
		uid = getIntent().getStringExtra("uid");
		alias = getIntent().getStringExtra("alias");
		isblackuser = getIntent().getBooleanExtra("isblackuser", false);
		need_confirm = getIntent().getStringExtra("need_confirm");

		if (isblackuser) {
			btn_blackuser.setVisibility(View.GONE);
		} else {
			btn_blackuser.setVisibility(View.VISIBLE);
		}

		// 根据好友关系显示按钮
		checkFriends(StaticInfo.friends);

		boolean isCustomer = false;

		// 有店铺时可将非客户的用户加为客户
		if (!CheckUtil.isEmpty(uid)) {
			// Only a user who owns at least one shop can add customers, and the button is shown
			// when uid is not in StaticInfo.customers or that list is null or empty. For example,
			// with one shop and customers [a, b], uid c shows the button and uid a does not.
			if (StaticInfo.myShopList != null && StaticInfo.myShopList.size() > 0) {
				if (StaticInfo.customers != null && StaticInfo.customers.size() > 0) {
					for (User customer : StaticInfo.customers) {
						if(uid.equals(customer.uid)){
							isCustomer = true;
							break;
						}
					}
				}
				if(StaticInfo.customers ==null || !isCustomer){
					btn_add_customer.setVisibility(View.VISIBLE);
					btn_add_customer.setOnClickListener(addCustomerListener);
				} 
			}
		}
	}

	/**
	 * Shows unfollow and remark instead of follow when Tools.checkFriends finds uid in the given
	 * list; when uid is null the buttons are left unchanged.
	 */
	private void checkFriends(List<com.alterex.options.mine.friends.User> friends) {
		if (uid != null) {
			if (Tools.checkFriends(friends, uid)) {
				btn_follow.setVisibility(View.GONE);
				btn_follow_cancel.setVisibility(View.VISIBLE);
				btn_alias.setVisibility(View.VISIBLE);
			} else {
				btn_follow.setVisibility(View.VISIBLE);
				btn_follow_cancel.setVisibility(View.GONE);
				btn_alias.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 关注
	 * */
	private OnClickListener followListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The DbUtils handle is final so the dialog's confirm handler below can reuse it.
			final DbUtils dbutils = DbUtils.create(instance);
			try {
				String myuid = SPUtil.getString(instance, "uid", "");
				friendsInfo = dbutils.findFirst(Selector.from(NewFriendsInfo.class).where("myuid", "=", myuid).and("uid", "=", uid));
			} catch (DbException e) {
				CrashReport.postCatchedException(new Throwable(e.getMessage()));
			}
			// With no confirmation needed, the local row is marked friend, the follow request is
			// sent with an empty reason, the chat contact is registered, and the screen closes
			// with result 3 without waiting for the server reply.
			if ("0".equals(need_confirm)) {
				if (friendsInfo != null) {
					friendsInfo.setFollowType("friend");
					try {
						dbutils.update(friendsInfo, "follow_type");
					} catch (DbException e) {
						CrashReport.postCatchedException(new Throwable(e.getMessage()));
					}
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("uid", uid);
				map.put("reason", "");
				NetUtils.jsonObjectRequestPost(NetURL.DOFOLLOWUSER, instance, NetURL.doFollowUser(), ApplyJB.class, map);
				// The chat SDK contact call runs on its own thread so it stays off the UI thread.
				new Thread(new Runnable() {

					public void run() {
						try {
							EMContactManager.getInstance().addContact(uid, "");
						} catch (Exception e1) {
						}
					}
				}).start();

				showToast("已添加为好友");
				setResult(3);
				finish();
			} else {
				// When confirmation is needed, the entered verification text is sent both as the
				// follow request reason and as the chat contact request message.
				final DialogInput dialogInput = new DialogInput(instance);
				dialogInput.setTitle("请输入验证信息");
				dialogInput.setConfirm("确定", new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (friendsInfo != null) {
							// Only a row still marked stranger moves to waiting; rows in any other
							// state keep their follow_type.
							if ("stranger".equals(friendsInfo.getFollowType())) {
								friendsInfo.setFollowType("waiting");
								try {
									dbutils.update(friendsInfo, "follow_type");
								} catch (DbException e) {
									CrashReport.postCatchedException(new Throwable(e.getMessage()));
								}
							}
						}
						dialogInput.cancel();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("uid", uid);
						map.put("reason", dialogInput.getInput());
						NetUtils.jsonObjectRequestPost(NetURL.DOFOLLOWUSER, instance, NetURL.doFollowUser(), ApplyJB.class, map);

						new Thread(new Runnable() {

							public void run() {

								try {
									EMContactManager.getInstance().addContact(uid, dialogInput.getInput());
								} catch (Exception e1) {
								}
							}
						}).start();
					}
				});
				// A background thread waits briefly, then posts to the UI thread to open the soft
				// keyboard on the dialog's input field.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(11);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run()//显示弹出软键盘
							{
								InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.showSoftInput(dialogInput.getInputEditText(), 0);
							}
						});
					}
				}).start();

			}
		}
	};

	private OnClickListener aliasListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Opens the text editor on the current alias under request code 0; the edited value
			// comes back through onActivityResult.
			Intent intent = new Intent(instance, InputTextActivity.class);
			intent.putExtra("title", "备注");
			intent.putExtra("content", alias);
			startActivityForResult(intent, 0);
		}
	};

	/**
	 * 加为客户
	 * */
	private OnClickListener addCustomerListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Uses the first shop's sid; myShopList was non-empty when this listener was attached
			// in initialized. The button hides at once, before the server replies.
			NetUtils.stringRequestGet(NetURL.ADDTOBECUSTOMER, instance, NetURL.addToBeCustomer(StaticInfo.myShopList.get(0).sid, uid), BaseJB.class);
			btn_add_customer.setVisibility(View.GONE);
		}
	};

	/**
	 * 取消关注
	 * */
	private OnClickListener followCancelListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Flags the chat home screen to reload, then removes the friend locally, refreshes the
			// buttons and finishes without waiting for the cancel response.
			ChatHomeActivity.dataChanged = true;
			NetUtils.stringRequestGet(NetURL.DOFOLLOWUSERCANCEL, instance, NetURL.doFollowUserCancel(uid), BaseJB.class);
			showToast("已删除");
			Tools.removeFriends(StaticInfo.friends, uid);
			setResult(2);
			checkFriends(StaticInfo.friends);
			finish();
		}
	};

	/**
	 * 拉黑
	 * */
	private OnClickListener blackuserListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The button hides immediately, but the block only takes local effect in onResponse
			// once errcode is 0.
			btn_blackuser.setVisibility(View.GONE);
			NetUtils.stringRequestGet(NetURL.FOLLOWBLACKUSER, instance, NetURL.followBlackuser(uid), BaseJB.class);
		}
	};

	protected void showToast(String text) {
		ToastUtil.showShort(this, text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 (remark edit) is handled, and the new alias goes back to the caller
		// with result code 1.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				alias = data.getStringExtra("content");
				setResult(1, new Intent().putExtra("alias", alias));
				finish();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public <T> void onResponse(int key, T jsonBase) {
		// Each case casts jsonBase to the bean class passed with that key's request. An errcode of
		// 0 means success and a positive one means failure; negative values get no action.
		switch (key) {
		case NetURL.ADDTOBECUSTOMER:// 加入我的客户
			BaseJB msg = (BaseJB) jsonBase;
			if (msg.errcode == 0) {
				showToast("已加入客户中心");
				if(StaticInfo.customers !=null){
					// A User built from uid is appended only when the cached customers list
					// already exists.
					User user = new User(uid, "");
					StaticInfo.customers.add(user);
				}
				
			} else if (msg.errcode > 0) {
				showToast("加入客户中心失败");
			}
			break;
		case NetURL.DOFOLLOWUSER:
			ApplyJB followJb = (ApplyJB) jsonBase;
			if (followJb.errcode == 0) {
				// If the server still needs confirmation, only a notice is shown; otherwise the
				// friends list is fetched again through FOLLOWUSER. The screen finishes in every
				// branch of this case.
				if (followJb.need_confirm) {
					showToast("已发送请求,等待对方确认");
				} else {
					NetUtils.stringRequestGet(NetURL.FOLLOWUSER, instance, NetURL.followUser(""), UserListJB.class);
				}
			} else if (followJb.errcode > 0) {
				CrashReport.postCatchedException(new Throwable(followJb.errmsg));
			}
			finish();
			break;
		case NetURL.DOFOLLOWUSERCANCEL:
			BaseJB unfollowJb = (BaseJB) jsonBase;
			if (unfollowJb.errcode == 0) {

			} else if (unfollowJb.errcode > 0) {
				showToast(unfollowJb.errmsg);
			}
			break;
		case NetURL.FOLLOWUSER:
			UserListJB b = (UserListJB) jsonBase;
			if (b.errcode == 0) {
				if (b.userlist != null) {
					// Replaces the shared friends list only when the response carries one.
					StaticInfo.friends = b.userlist;
				}
			} else if (b.errcode > 0) {
				CrashReport.postCatchedException(new Throwable(b.errmsg));
			}
			break;
		case NetURL.FOLLOWBLACKUSER:
			BaseJB blackJb = (BaseJB) jsonBase;
			if (blackJb.errcode == 0) {
				// Sets the static UserInfoActivity.isblackuser flag and drops uid from the cached
				// friends before closing.
				UserInfoActivity.isblackuser = true;
				Tools.removeFriends(StaticInfo.friends, uid);
				showToast("已拉黑");
				finish();
			} else if (blackJb.errcode > 0) {
				showToast(blackJb.errmsg);
			}
			break;
		}
	}
}
