/*
 * Manages the user's communities (at most three) held in StaticInfo.userInfo.addresslist.
 * setupViews builds a list with a footer add button and hands that button to MycommunityAdapter,
 * which can delete rows and toggle the button. onStart shows the cached list, or fetches user info
 * if none is cached. Adding opens the community picker under request code 0x102, appends the
 * chosen id if it is new, and posts the whole list. A successful post refetches user info, and the
 * USERINFO reply replaces the cache and refreshes the adapter. While the list is empty, the back
 * arrow and back key refuse to leave.
 */
package com.alterex.options.mine.myinfo;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.comunity.SelectCommActivity;
import com.alterex.options.common.jsonbean.Community;
import com.alterex.options.common.jsonbean.UserInfoJB;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MycommunityActivity extends ParentActivity implements IRequest {
	
	/**
	 * Set to this in setupViews and used as the context and request callback for network calls.
	 */
	MycommunityActivity instance;
	
	Button btn_add;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	
	View footer;
	@ViewInject(R.id.listview)
	ListView listview;
	
	MycommunityAdapter adapter;
	
	/**
	 * Starts empty; onStart and the USERINFO reply point it at the cached user's addresslist.
	 */
	List<Community> list = new ArrayList<Community>();
	
	@Override
	protected int getLayoutId() {
		return R.layout.mycommunity;
	}

	@Override
	protected void setupViews() {
		
		instance = this;
		
		super.setTitle(getResources().getString(R.string.my_community));
		
		// The footer is added before setAdapter, which older Android versions require for ListView
		// footers.
		footer = LayoutInflater.from(instance).inflate(R.layout.mycommunity_footer, null);
		listview.addFooterView(footer);
		btn_add = (Button) footer.findViewById(R.id.btn_add);
		
		// The adapter receives btn_add so it can hide or show the button after a delete.
		adapter = new MycommunityAdapter(this, list, btn_add);//社区信息适配器
		listview.setAdapter(adapter);
		
	}

	@Override
	protected void initialized() {
		
		btn_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Three communities is the limit: at three or more, only a warning is shown.
				if (StaticInfo.userInfo != null && StaticInfo.userInfo.addresslist != null && StaticInfo.userInfo.addresslist.size() >= 3) {
					showToast(getResources().getString(R.string.comm_count_warning));
				} else {
					startActivityForResult(new Intent(MycommunityActivity.this, SelectCommActivity.class).putExtra("action", "userInfoEdit").putExtra("singleCheck", true), 0x102);
				}
				
			}
			
		});
		
		// The right button is hidden, but its listener is still set and allows finishing only when
		// the list is not empty.
		btn_right.setVisibility(View.GONE);
		btn_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (StaticInfo.userInfo!=null && StaticInfo.userInfo.addresslist!=null && StaticInfo.userInfo.addresslist.size()<=0) {
					showToast("必须选定一个小区！");
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
		//更新添加小区按钮，如果小区数达到3，隐藏小区添加按钮
		if (StaticInfo.userInfo != null && StaticInfo.userInfo.addresslist != null && StaticInfo.userInfo.addresslist.size() >= 3) {
			btn_add.setVisibility(View.GONE);
		} else {
			btn_add.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart also runs on return from the picker or the address editor, so the list is
		// redrawn from the cache each time.
		if (StaticInfo.userInfo == null) {
			getUserInfo();
		} else {
			list = StaticInfo.userInfo.addresslist; //用户信息中的社区列表
			adapter.update(list);  //刷新用户社区列表
		}
		
	}
	
	
	@Override
	protected void initGoback() {
		// Replaces the base back-arrow behaviour so that an empty community list keeps the user on
		// this screen.
		btn_goback = (ImageButton) findViewById(R.id.btn_goback);
		if (btn_goback != null) {
			btn_goback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//如果用户没有选择小区，不能直接返回首页（包括程序的退出），弹出提示，必须选择小区
					if (StaticInfo.userInfo != null && StaticInfo.userInfo.addresslist.size() <= 0) {
						showToast("必须选定一个小区！");
					} else {
						finish();
					}
					
				}
			});
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed (true), so default back handling never runs here; other
        // keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//判断是否返回键
            //如果用户没有选择小区，不能直接返回首页（包括程序的退出），弹出提示，必须选择小区
        	if (StaticInfo.userInfo != null && StaticInfo.userInfo.addresslist.size() <= 0) {
				showToast("必须选定一个小区！");
			} else {
				finish();
			}
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result other than RESULT_OK, such as a cancelled picker, is ignored.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
				case 0x102:
					String comm = data.getStringExtra("comm");
					
					Map<String, Object> map = new HashMap<String, Object>();
					
					// The count is taken before adding; with count 2 and a new id "15", the id is
					// appended, the size becomes 3, btn_add is hidden and the list is posted.
					int count = StaticInfo.userInfo.addresslist.size();
					boolean isAdded = false;
					
					// An id already in the list sets isAdded and is not appended, but the list is
					// still posted and the button state refreshed.
					if (!TextUtils.isEmpty(comm) && count < 3) {
					
						if (count > 0) {
							//遍历添加列表
							for (Community com : StaticInfo.userInfo.addresslist) {
								if (com.cid.equals(comm)) {
									isAdded = true;
									break;
								}
							}
						}
						
						if (!isAdded) {
							Community community = new Community();
							community.cid = comm;
							// Only the id is stored; the name and address come later from the
							// server refetch or from the adapter's address editor.
							community.address = "";//添加小区后没有地址，需要另外输入
							
							StaticInfo.userInfo.addresslist.add(community);
						}
						
						//更新添加小区按钮，如果小区数达到3，隐藏小区添加按钮
						if (StaticInfo.userInfo.addresslist.size() >= 3) {
							btn_add.setVisibility(View.GONE);
						} else {
							btn_add.setVisibility(View.VISIBLE);
						}
						//更新到服务器
						map.put("addresslist", StaticInfo.userInfo.addresslist);
						// The post carries the whole list, not just the new entry.
						updateUserInfo(map);
						
						// Sets the shop screen's static dataChanged flag because the community set
						// has changed.
						ShopMainFragment.dataChanged = true;
					}
					break;
			}
		}
	};
	
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
			case NetURL.USERUPDATEINFO:
				BaseJB jb = (BaseJB) t;
				if (jb.errcode==0) {
					// After a successful post the user info is fetched again, so the cache and the
					// rows pick up server data such as the community name.
					getUserInfo();
					// Stores hascommunity as true in preferences.
					SPUtil.saveboolean(instance, "hascommunity", true);
				} else if (jb.errcode > 0) {
					showToast(jb.errmsg);
				}
				break;
			case NetURL.USERINFO:
				UserInfoJB userInfoJb = (UserInfoJB) t;
				if (userInfoJb.errcode==0) {
					// Replaces the shared cached user, which the adapter and the edit screen also
					// read.
					StaticInfo.userInfo = userInfoJb.userinfo;
					
					list = userInfoJb.userinfo.addresslist;
					adapter.update(list);
					
					ShopMainFragment.dataChanged = true;
				} else if (userInfoJb.errcode > 0) {
					showToast(userInfoJb.errmsg);
				}
				break;
		}
	}

	private void getUserInfo() {

		// The reply comes back through onResponse under NetURL.USERINFO; the uid is turned into a
		// string by concatenation.
		NetUtils.stringRequestGet(NetURL.USERINFO, instance,
				NetURL.userInfo(StaticInfo.uid + ""), UserInfoJB.class);
	}

	private void updateUserInfo(Map<String, Object> map) {
		NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, instance, NetURL.userUpdateinfo(), BaseJB.class, map);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("我的小区页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的小区页面");
		MobclickAgent.onPause(this);
	}

	

}
