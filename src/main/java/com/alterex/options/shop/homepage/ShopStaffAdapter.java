/*
 * Binds a list of ShopStaff to rows that show avatar, name, title and duty state, reusing inflated
 * rows through a Holder kept in the row tag. The current user's own row gets a duty switch wired
 * to the listener passed in; every other row shows an in-store or away marker instead. Tapping the
 * avatar or the row opens a single chat with that staff member within the given shop, except on
 * one's own row, where a toast is shown.
 */
package com.alterex.options.shop.homepage;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.ImageTools;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.view.ToastUtil;
import com.alterex.util.widget.SwitchButton;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.List;

public class ShopStaffAdapter extends ParentBaseAdapter<ShopStaff> {
	private CompoundButton.OnCheckedChangeListener listener;
	private String shopid;
	/**
	 * The listener receives every duty switch change, but only the current user's row shows a
	 * switch. shopid goes into each chat started from a row.
	 */
	public ShopStaffAdapter(Context context, List<ShopStaff> list, CompoundButton.OnCheckedChangeListener listener, String shopid) {
		this.list = list;
		this.context = context;
		this.listener = listener;
		this.shopid = shopid;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ShopStaff staff = list.get(position);
		Holder holder;
		if (convertView == null) {
			// Inflating with a null parent ignores the root layout parameters of the item layout.
			convertView = LayoutInflater.from(context).inflate(R.layout.shop_home_stafflist_item, null);
			holder = new Holder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.staff_state_in = (ImageView) convertView.findViewById(R.id.staff_state_in);
			holder.staff_state_out = (ImageView) convertView.findViewById(R.id.staff_state_out);
			holder.staff_state_text = (TextView) convertView.findViewById(R.id.staff_state_text);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.uid = (TextView) convertView.findViewById(R.id.uid);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.is_duty = (SwitchButton) convertView.findViewById(R.id.is_duty);
			holder.ll_staff = (LinearLayout) convertView.findViewById(R.id.ll_staff);
			// The holder is kept in the tag so that a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		holder.nickname.setText(staff.nickname);
		// Role "长" always gets the "店长：" label, even when a title is set. Otherwise an empty title
		// gets "店员：", and any other title is shown with "：" appended.
		if ("长".equals(staff.role)) {
			holder.title.setText("店长：");
		} else if (CheckUtil.isEmpty(staff.title)) {
			holder.title.setText("店员：");
		} else {
			holder.title.setText(staff.title + "：");
		}
		
		holder.uid.setText(staff.uid);
		// A reused row hides what the other kind of row showed.
		if (staff.uid.equals(StaticInfo.uid)) {
			holder.is_duty.setVisibility(View.VISIBLE);
			holder.staff_state_text.setVisibility(View.GONE);
			holder.staff_state_in.setVisibility(View.GONE);
			holder.staff_state_out.setVisibility(View.GONE);
			// a reused switch keeps its listener, which must not send the row's stored state back
			holder.is_duty.setOnCheckedChangeListener(null);
			if (staff.is_duty) {
				holder.is_duty.setChecked(true);
			} else {
				holder.is_duty.setChecked(false);
			}
			// The shared listener is attached again only after the stored state is set, so it
			// hears user taps alone.
			holder.is_duty.setOnCheckedChangeListener(listener);
		} else {
			holder.is_duty.setVisibility(View.GONE);
			holder.staff_state_text.setVisibility(View.VISIBLE);
			// Each branch sets both markers and the text colour, since a recycled row may still
			// carry the other state.
			if(staff.is_duty) {
				holder.staff_state_in.setVisibility(View.VISIBLE);
				holder.staff_state_out.setVisibility(View.GONE);
				holder.staff_state_text.setText("在店");
				holder.staff_state_text.setTextColor(context.getResources().getColor(R.color.black));
			} else {
				holder.staff_state_out.setVisibility(View.VISIBLE);
				holder.staff_state_in.setVisibility(View.GONE);
				holder.staff_state_text.setText("离店");
				holder.staff_state_text.setTextColor(context.getResources().getColor(R.color.grey_circle_stroke));
			}
			
		}
		// Avatars load by user id and are rounded once they arrive. A failed load leaves the view
		// untouched.
		bitmapUtils.display(holder.avatars, NetURL.icon("user", staff.uid), new BitmapLoadCallBack<ImageView>() {

			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
					BitmapDisplayConfig config, BitmapLoadFrom from) {
				
				Bitmap roundbitmap = ImageTools.getRoundedCornerBitmap(bitmap);
				container.setImageBitmap(roundbitmap);
			}

			@Override
			public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
				
			}
		});
		// The avatar and the whole row start the same single chat, carrying the staff id, nickname
		// and shop id. On one's own row they only show a toast.
		holder.avatars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(StaticInfo.uid.equals(staff.uid)){
					ToastUtil.showShort(context, "不能和自己聊天");
				} else {
					context.startActivity(new Intent(context, ChatActivity.class)
					.putExtra("chatId", staff.uid)
					.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE)
					.putExtra("shopid", shopid)
					.putExtra("chatName", staff.nickname));
				}
			}
		});
		holder.ll_staff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(StaticInfo.uid.equals(staff.uid)){
					ToastUtil.showShort(context, "不能和自己聊天");
				} else {
					context.startActivity(new Intent(context, ChatActivity.class)
					.putExtra("chatId", staff.uid)
					.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE)
					.putExtra("shopid", shopid)
					.putExtra("chatName", staff.nickname));
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Null observers are ignored instead of being passed to the base adapter.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	/**
	 * Caches a row's child views. The fields are filled once at inflation and reused for every
	 * later binding.
	 */
	class Holder {
		ImageView avatars, staff_state_in, staff_state_out;
		TextView nickname, uid;
		TextView title, staff_state_text;
		SwitchButton is_duty;
		LinearLayout ll_staff;
	}

}
