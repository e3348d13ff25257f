/*
 * Shows group members as tiles followed by two extra tiles, an add tile and a delete tile, which
 * only the group master sees. The public isdelUserStatus flag switches every member tile into
 * removal mode. In that mode, tapping a tile or its badge drops the member from the adapter's list
 * and from GroupDetailActivity.uidList, then posts the removal to the server. Outside removal mode
 * a member tile opens UserInfoActivity for that uid.
 */
package com.alterex.options.talk.group;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.GsonUtils;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.ToastUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class GroupSelectUserAdapter  extends ParentBaseAdapter<User>{
	/**
	 * Set from outside; when true, the add and delete tiles are hidden and member tiles remove
	 * users on tap.
	 */
	public boolean isdelUserStatus;
	boolean isGroudMater;
	/**
	 * Drawable resource ids for the add and delete tiles.
	 */
	int addbtn;int delbtn;
	String gid;
	View.OnClickListener adduserListener;View.OnClickListener deluserListener;
	public GroupSelectUserAdapter(Context context, List<User> list,String gid,View.OnClickListener adduserListener,View.OnClickListener deluserListener,boolean isGroudMater,int addbtn,int delbtn) {
		this.context = context;
		this.list = list;
		this.gid=gid;
		bitmapUtils = new BitmapUtils(context);
		this.adduserListener=adduserListener;
		this.deluserListener=deluserListener;
		this.addbtn=addbtn;
		this.delbtn=delbtn;
		this.isGroudMater=isGroudMater;
	}

	@Override
	public int getCount() {
		// Two extra positions follow the members: with 3 users, positions 0 to 2 are members, 3 is
		// the add tile and 4 is the delete tile.
		return super.getCount()+2;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		Holder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.talk_group_select_user_item, null);
			holder = new Holder();
			holder.avatars = (ImageView) view.findViewById(R.id.avatars);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.del_group_item = (ImageView) view.findViewById(R.id.del_group_item);
			view.setTag(holder);
		}
		else {
			holder = (Holder) view.getTag();
		}

		// The last position is the delete tile; its name and badge are made invisible so a
		// recycled member view shows no stale text.
		if (position == getCount() - 1) {
			if (isGroudMater&&!isdelUserStatus) {//群主显示删除
				holder.avatars.setImageResource(delbtn);
				holder.avatars.setOnClickListener(deluserListener);
				holder.avatars.setVisibility(View.VISIBLE);
			}else {
				holder.avatars.setVisibility(View.INVISIBLE);
			}
			holder.del_group_item.setVisibility(View.INVISIBLE);
			holder.name.setVisibility(View.INVISIBLE);
			return view;
		}
		// The second to last position is the add tile, set up the same way with the add image and
		// listener.
		if (position == getCount() - 2) {
			if (isGroudMater&&!isdelUserStatus) {//群主显示添加
							holder.avatars.setImageResource(addbtn);
							holder.avatars.setOnClickListener(adduserListener);
							holder.avatars.setVisibility(View.VISIBLE);
			}else {
				holder.avatars.setVisibility(View.INVISIBLE);
			}
							holder.del_group_item.setVisibility(View.INVISIBLE);
							holder.name.setVisibility(View.INVISIBLE);
			return view;
		}
		final User user = list.get(position);
		// Made visible again, since a recycled view may have been an add or delete tile that hid
		// them.
		holder.name.setVisibility(View.VISIBLE);
		holder.avatars.setVisibility(View.VISIBLE);
		if (!CheckUtil.isEmpty(user.alias)) {
			holder.name.setText(user.alias);
		}else {
			holder.name.setText(user.nickname);
		}
		bitmapUtils.display(holder.avatars,
				NetURL.icon("user",user.uid),new RoundedBitmapLoadCallBack());
		
		if (isdelUserStatus) {
			
			// Loads the current uid from preferences if it is not cached yet, defaulting to "0",
			// so the self check below has a value.
			if (CheckUtil.isEmpty(StaticInfo.uid)) {
				StaticInfo.uid=SPUtil.getString(context, "uid", "0");
			}
			// The current user's own tile gets no badge; the click handlers still refuse with a
			// toast if it is tapped.
			if (StaticInfo.uid.equals(user.uid)) {
				holder.del_group_item.setVisibility(View.INVISIBLE);
			}else {
				holder.del_group_item.setVisibility(View.VISIBLE);
			}
			
			holder.del_group_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (StaticInfo.uid.equals(user.uid)) {
						ToastUtil.showShort(context, "不能删除自己");
					}else {
						// Local state changes before the request: the user leaves this list and
						// the shared uidList, and the shorter list is passed to update.
						list.remove(user);
						GroupDetailActivity.uidList.remove(user.uid);
						update(list);
						
						//删除群成员
						Integer[] userids = { Integer.valueOf(user.uid) };
						// Posts a JSON array holding the one numeric user id to the group delete
						// endpoint built from gid; user.uid must parse as an integer.
						NetUtils.jsonObjectRequestPost(NetURL.GROUPDELUSER, new IRequest(){
							@Override
							public <T> void onResponse(int key, T t) {
								BaseJB response = (BaseJB) t;
								if (response.errcode != 0) {
									int errcode = response.errcode;
								}
							}
						}, NetURL.groupDeluser(gid), BaseJB.class, 
								GsonUtils.bean2json(userids));
					}
				}
			});
			// In removal mode the avatar behaves like the badge, so either tap removes the member.
			holder.avatars.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (StaticInfo.uid.equals(user.uid)) {
						ToastUtil.showShort(context, "不能删除自己");
					}else {
						list.remove(user);
						GroupDetailActivity.uidList.remove(user.uid);
						update(list);
						
						//删除群成员
						Integer[] userids = { Integer.valueOf(user.uid) };
						NetUtils.jsonObjectRequestPost(NetURL.GROUPDELUSER, new IRequest(){
							@Override
							public <T> void onResponse(int key, T t) {
								BaseJB response = (BaseJB) t;
								if (response.errcode != 0) {
									int errcode = response.errcode;
								}
							}
						}, NetURL.groupDeluser(gid), BaseJB.class, 
								GsonUtils.bean2json(userids));
					}
				
				}
			});
		}else {
			holder.del_group_item.setVisibility(View.INVISIBLE);
			// Outside removal mode a tap opens UserInfoActivity with this member's uid as the
			// "uid" extra.
			holder.avatars.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, UserInfoActivity.class).putExtra("uid", user.uid));
				}
			});
		}
		
		return view;
	}
	
	class Holder {
		ImageView avatars;
		TextView name;
		ImageView del_group_item;
	}

}
