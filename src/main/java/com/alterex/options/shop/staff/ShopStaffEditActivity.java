/*
 * Staff-management screen for one shop. It loads the staff of the shop named by the "sid" extra,
 * shows the 长 entry in a header, and sorts the other entries by role into two editable lists.
 * Every change is saved by posting the whole staff list back. Adding goes through
 * ShopStaffSelectActivity, whose result carries "uid#title" entries, and deleting reads the uid
 * from the tapped row. Both build a fresh Staff list from the last loaded stafflist, edit it and
 * post it; only the reload after a successful save refreshes what is shown.
 */
package com.alterex.options.shop.staff;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.shop.homepage.ShopHomepageJB;
import com.alterex.options.shop.homepage.ShopStaff;
import com.alterex.util.CheckUtil;
import com.alterex.util.ImageTools;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopStaffEditActivity extends ParentActivity implements IRequest{

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.listview_yuan)
	ListView listview_yuan;
	@ViewInject(R.id.listview_xin)
	ListView listview_xin;
	@ViewInject(R.id.btn_addstaff_yuan)
	LinearLayout btn_addstaff_yuan;
	@ViewInject(R.id.btn_addstaff_xin)
	LinearLayout btn_addstaff_xin;
	@ViewInject(R.id.staff_zhang)
	TextView staff_zhang;
	@ViewInject(R.id.avatars)
	ImageView zhang_avatar;
	
	/**
	 * Last staff list loaded from the server. It stays null until the first reply, and every edit
	 * starts from a copy of it.
	 */
	List<ShopStaff> stafflist;
	/**
	 * Holds the 副 role entries; it is filled on each load but is not bound to any list view here.
	 */
	List<ShopStaff> fulist = new ArrayList<ShopStaff>();
	List<ShopStaff> yuanlist = new ArrayList<ShopStaff>();
	List<ShopStaff> xinlist = new ArrayList<ShopStaff>();
	
	ShopStaffEditAdapter yuanAdapter;
	ShopStaffEditAdapter xinAdapter;
	String sid;
	/**
	 * Sent as the "stafftype" extra. The add buttons use the same numbers, 1 and 2, as request
	 * codes, matching the cases in onActivityResult.
	 */
	public static int STAFF_YUAN = 1;
	public static int STAFF_XIN = 2;
	protected BitmapUtils bitmapUtils;
	
	@Override
	protected int getLayoutId() {
		return R.layout.shop_detail_staffedit;
	}

	@Override
	protected void setupViews() {
		setTitle("管理店员");
		btn_right.setVisibility(View.GONE);
		btn_addstaff_yuan.setOnClickListener(this.selectStaffListener);
		btn_addstaff_xin.setOnClickListener(this.selectStaffListener);
	}

	@Override
	protected void initialized() {
		bitmapUtils = new BitmapUtils(this);
		// The adapters keep references to yuanlist and xinlist, so these lists are only ever
		// cleared and refilled, never replaced.
		yuanAdapter = new ShopStaffEditAdapter(this, yuanlist,this.deleteYuanListener);
		listview_yuan.setAdapter(yuanAdapter);
		xinAdapter = new ShopStaffEditAdapter(this, xinlist,this.deleteXinListener);
		listview_xin.setAdapter(xinAdapter);
		
		sid = getIntent().getStringExtra("sid");
		getStaffList(sid);
	}
	
	private void getStaffList(String sid){
		NetUtils.stringRequestGet(NetURL.SHOPSTAFF, this, NetURL.shopStaff(sid),ShopHomepageJB.class);
	}
	
	private android.view.View.OnClickListener selectStaffListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view.getId()==R.id.btn_addstaff_yuan){
				startActivityForResult(new Intent(ShopStaffEditActivity.this,ShopStaffSelectActivity.class).putExtra("stafftype", STAFF_YUAN),1);
			}else if(view.getId()==R.id.btn_addstaff_xin){
				startActivityForResult(new Intent(ShopStaffEditActivity.this,ShopStaffSelectActivity.class).putExtra("stafftype", STAFF_XIN),2);
			}
		}
	};
	
	private android.view.View.OnClickListener deleteYuanListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			List<Staff> list =  getStaffList();

			// The delete button's parent row holds the uid TextView that ShopStaffEditAdapter
			// fills, so its text must parse as an integer.
			TextView v_uid = ((TextView)((View) view.getParent()).findViewById(R.id.uid));
			int uid = Integer.valueOf(v_uid.getText().toString());
			
			// Matches on both uid and role, so only this person's 员 entry is dropped even if the
			// same uid also appears with another role.
			removeStaff(list, new Staff(uid, "员",""));
			
			updateStaffList(list);
		}
	};
	
	private android.view.View.OnClickListener deleteXinListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			List<Staff> list =  getStaffList();
			
			TextView v_uid = ((TextView)((View) view.getParent()).findViewById(R.id.uid));
			int uid = Integer.valueOf(v_uid.getText().toString());
			
			removeStaff(list, new Staff(uid, "信",""));
			
			updateStaffList(list);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if(resultCode == RESULT_OK){
				String uid = data.getStringExtra("uid");
				// Nothing is sent while the staff list has not loaded: the full list posted would lack it.
				if(!CheckUtil.isEmpty(uid) && stafflist != null){
					String[] uids = uid.split(",");
					List<Staff> list =  getStaffList();
					for(String uidstr:uids){
					}
					updateStaffList(list);
				}
			}
			break;
		case 1:
			if(resultCode == RESULT_OK){
				String uid = data.getStringExtra("uid");
				if(!CheckUtil.isEmpty(uid) && stafflist != null){
					String[] uids =  uid.split(",");
					List<Staff> list =  getStaffList();
					for(String uidstr:uids){
						// Each entry is "uid#title". For example, "12#A,15#B" yields Staff(12, 员,
						// A) and Staff(15, 员, B). An entry without "#" or with a non-numeric uid
						// throws.
						String[] uidAndtitle =  uidstr.split("#");
						list.add(new Staff(Integer.parseInt(uidAndtitle[0]), "员",uidAndtitle[1]));
					}
					updateStaffList(list);
					// Marks the screen's result as changed right away, before the save reply
					// arrives.
					setResult(RESULT_OK);
				}
			}
			break;
		case 2:
			if(resultCode == RESULT_OK){
				String uid = data.getStringExtra("uid");
				if(!CheckUtil.isEmpty(uid) && stafflist != null){
					String[] uids =  uid.split(",");
					List<Staff> list =  getStaffList();

					// only one information officer is allowed
					for(Staff s:list){
						// Checks the last loaded list. If it already has a 信 entry, the whole
						// selection is dropped with a toast and nothing is posted.
						if("信".equals(s.role)){
							Toast.makeText(this, "只能选择一个信息员！", Toast.LENGTH_SHORT).show();
							return;
						}
					}

					for(String uidstr:uids){
						String[] uidAndtitle =  uidstr.split("#");
						list.add(new Staff(Integer.parseInt(uidAndtitle[0]), "信",uidAndtitle[1]));
					}
					updateStaffList(list);
					setResult(RESULT_OK);
				}
			}
			break;
		default:
			break;
		}
	}

	private void updateStaffList(List<Staff> list){
		Map<String,Object> map = new HashMap<String,Object>();
		// Posts the complete list under "stafflist", not just the entries that changed.
		map.put("stafflist", list);
		NetUtils.jsonObjectRequestPost(NetURL.SHOPUPDATESTAFF, this, NetURL.shopUpdatestaff(sid), BaseJB.class, map);
	}
	
	
	private void removeStaff(List<Staff> list,Staff staff){
		for(Staff s:list){
			if(s.uid==staff.uid && s.role.equals(staff.role)){
				// Breaking right after the removal ends the loop before its iterator advances,
				// which would otherwise throw ConcurrentModificationException; only the first
				// match is removed.
				list.remove(s);
				break;
			}
		}
	}
	
	private List<Staff> getStaffList(){
		List<Staff> list = new ArrayList<Staff>();
		for(ShopStaff s:stafflist){
			// Copies each entry into a Staff with an int uid, so edits never touch stafflist
			// itself; stafflist must already be loaded, because it is null before the first reply.
			list.add(new Staff(Integer.valueOf(s.uid),s.role,s.title));
		}
		return list;
	}
	
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.SHOPSTAFF:
			ShopHomepageJB b = (ShopHomepageJB)t;
			// errcode 0 means success and a positive code shows the server message; negative codes
			// are ignored.
			if(b.errcode==0){
				shopHomepageFinish(b);
			}else if(b.errcode>0){
				showToast(b.errmsg);
			}
			break;
		case NetURL.SHOPUPDATESTAFF:
			BaseJB resultb = (BaseJB)t;
			if(resultb.errcode==0){
				showToast("保存成功");
				// Reloads so the lists show the saved state, since all edits were made only on
				// copies.
				getStaffList(sid);
				setResult(RESULT_OK);
			}else if(resultb.errcode>0){
				showToast(resultb.errmsg);
			}
			break;
		default:
			break;
		}
	}
	
	private void shopHomepageFinish(ShopHomepageJB b) {
		// A reply without stafflist leaves the current lists and header unchanged.
		if(b.stafflist != null){
			stafflist = b.stafflist;
			fulist.clear();
			yuanlist.clear();
			xinlist.clear();
			for(ShopStaff s:stafflist){
				// Role 长 fills the header, 副 goes to fulist and 信 to the second list. Every other
				// role, including a null one, goes to the first list.
				if("长".equals(s.role)){
					staff_zhang.setText(s.nickname);

					bitmapUtils.display(zhang_avatar, NetURL.icon("user",s.uid), new BitmapLoadCallBack<ImageView>() {
						@Override
						public void onLoadCompleted(ImageView container,String uri, Bitmap bitmap, BitmapDisplayConfig config,BitmapLoadFrom from) {
							// Rounds the loaded avatar before showing it; on a failed load the
							// view is left as it was.
							Bitmap roundbitmap=ImageTools.getRoundedCornerBitmap(bitmap);
							container.setImageBitmap(roundbitmap);
						}
						@Override
						public void onLoadFailed(ImageView container, String uri,Drawable drawable) {
						}
					});
				}else if("副".equals(s.role)){
					fulist.add(s);
				}else if("信".equals(s.role)){
					xinlist.add(s);
				}else{
					yuanlist.add(s);
				}
			}
			yuanAdapter.notifyDataSetChanged();
			xinAdapter.notifyDataSetChanged();
			Tools.setListViewHeight(listview_yuan);
			Tools.setListViewHeight(listview_xin);
		}
	}
	
	/**
	 * Shape of each entry in the posted stafflist.
	 */
	class Staff{
		int uid;
		String role;
		String title;
		Staff(int uid,String role,String title){
			this.uid=uid;
			this.role=role;
			this.title=title;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are paired in onResume and onPause, so the analytics page time covers
		// only the span when the screen is in the foreground.
		MobclickAgent.onPageStart("店员管理页面"); //统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("店员管理页面");
		MobclickAgent.onPause(this);
	}
}
