/*
 * Binds one row per community with its name, address, an address-edit link and a delete button.
 * The edit link opens InputTextActivity with the row's current address and community id. Delete
 * works on the shared cached list and the footer button, with its own inline response callback
 * rather than the activity's.
 */
package com.alterex.options.mine.myinfo;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentBaseAdapter;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.common.InputTextActivity;
import com.alterex.options.common.jsonbean.Community;
import com.alterex.options.mine.MineHomeFragment;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of the user's communities. Deleting one edits StaticInfo.userInfo.addresslist directly and
 * posts the new list; a refused post puts the community back.
 */
public class MycommunityAdapter extends ParentBaseAdapter<Community>{

	/**
	 * The activity's footer add button; it is hidden here once the list reaches three.
	 */
	Button btn_add;
	
	public MycommunityAdapter(Context context, List<Community> list, Button btn_add) {
		this.context = context;
		this.list = list;
		this.btn_add = btn_add;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		
		// comm and position are captured per call, and listeners are set again on every getView,
		// so a recycled view always acts on its current row.
		final Community comm = list.get(position);
		Holder holder;
		final Holder finalHolder;
		
			// A new view stores its child views in a Holder tag; a recycled view reuses that tag
			// instead of looking them up again.
			if(v==null){
				v = LayoutInflater.from(context).inflate(R.layout.mycommunity_item, null);
				holder = new Holder();
				holder.title=(TextView)v.findViewById(R.id.title);
				holder.delCommunity=(ImageButton)v.findViewById(R.id.delCommunity);
				
				holder.address=(TextView)v.findViewById(R.id.address);
				holder.addressEdit=(TextView)v.findViewById(R.id.addressEdit);
				
				v.setTag(holder);
			}else{
				holder= (Holder) v.getTag();
			}
			
		holder.title.setText(comm.cname);
		
		holder.address.setText(comm.address);
		
		// The listeners need a final reference, and the address is read at click time, not bind
		// time.
		finalHolder = holder;
		//持有对象
		holder.addressEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Opened with startActivity, so no result comes back to this adapter.
					context.startActivity(new Intent(context, InputTextActivity.class).putExtra("title", context.getResources().getString(R.string.my_address)).putExtra("content", finalHolder.address.getText().toString()).putExtra("commId", comm.cid));
				}
			});
		//删除我的小区按钮
		holder.delCommunity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//参数验证
					if (comm.cid == null || StaticInfo.userInfo.addresslist.size() <= 0) {
						return;
					}
					// Rows are matched by cid; entries with a null cid are skipped.
					boolean removed = false;
					//遍历小区列表
					for (Community c : StaticInfo.userInfo.addresslist) {
						if (c.cid == null) {
							continue;
						} else if (c.cid.equals(comm.cid)){
							//删除操作
							StaticInfo.userInfo.addresslist.remove(c);
							//清空本地数据库的商铺
							dealWithDBShops(c);
							removed = true;
							// The loop must stop right after remove, because continuing a for-each
							// over a list that has just changed throws
							// ConcurrentModificationException.
							break;
						}
					}
					//列表中没有该小区，不做处理
					if (!removed) {
						// A cid missing from the list means nothing is posted and no flag is set.
						return;
					}
					// The row goes at once; it comes back below if the server keeps the community.
					update(StaticInfo.userInfo.addresslist);
					
					//更新添加小区按钮，如果小区数达到3，隐藏小区添加按钮
					if (StaticInfo.userInfo.addresslist.size() >= 3) {
						btn_add.setVisibility(View.GONE);
					} else {
						btn_add.setVisibility(View.VISIBLE);
					}
					
					Map<String, Object> map = new HashMap<String, Object>();
					// The list is posted without the removed community.
					map.put("addresslist", StaticInfo.userInfo.addresslist);
					// This callback is separate from the activity's, so a successful delete does
					// not trigger the activity's user-info refetch.
					NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, new IRequest() {
						
						@Override
						public <T> void onResponse(int key, T t) {
							switch (key) {
								case NetURL.USERUPDATEINFO:
									BaseJB jb = (BaseJB) t;
									// On errcode 0 the rows are refreshed again and the mine home
									// screen's dataChanged flag is set; a negative errcode leaves
									// the local deletion in place.
									if (jb.errcode==0) {
										//刷新适配器
										update(StaticInfo.userInfo.addresslist);
										MineHomeFragment.dataChanged = true;
									} else if (jb.errcode > 0) {
										// position may exceed the now shorter list, so it is
										// clamped: position 2 with a list of size 1 puts comm back
										// at index 1, the end.
										StaticInfo.userInfo.addresslist.add(Math.min(position, StaticInfo.userInfo.addresslist.size()), comm);
										update(StaticInfo.userInfo.addresslist);
										btn_add.setVisibility(StaticInfo.userInfo.addresslist.size() >= 3 ? View.GONE : View.VISIBLE);
										Toast.makeText(context, jb.errmsg, Toast.LENGTH_SHORT).show();
									}
									break;
							}
						}
					}, NetURL.userUpdateinfo(), BaseJB.class, map);
					
					//重新加载本地数据库的小区商铺列表
					ShopMainFragment.dataChanged = true;
				}
				
				// Clears every stored ShopInfo row, not just those of c; a DbException is only
				// printed and the delete flow continues.
				private void dealWithDBShops(Community c) {
					//清空本地数据库的商铺
					try {
						DbUtils db = DbUtils.create(context);
						db.deleteAll(ShopInfo.class);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			});
		return v;
	}

	class Holder {
		TextView title;
		TextView address;
		ImageButton delCommunity;
		TextView addressEdit;
	}
}
