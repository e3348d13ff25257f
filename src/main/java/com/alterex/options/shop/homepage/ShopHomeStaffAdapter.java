/*
 * Binds each ShopStaff in the list to a shop_home_stafflist_item row and picks the row's controls
 * from two things: its role, and whether the row belongs to the signed-in user (StaticInfo.uid).
 * getView reads creator, phone, dial_num and needSeeMore on every bind, so values set through the
 * setters take effect on the next bind. On the store-manager row, the creator gets a staff-edit
 * button; anyone else gets a dial button. Tapping the dial button opens the dialer for phone,
 * raises the shared dial count and reports the dial with a request keyed 10205, whose reply comes
 * back to this adapter's onResponse. Avatars load asynchronously with rounded corners, and tapping
 * a row opens a single chat.
 */
package com.alterex.options.shop.homepage;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.shop.staff.ShopStaffSeeActivity;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.ImageTools;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.ToastUtil;
import com.alterex.util.widget.SwitchButton;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.List;

public class ShopHomeStaffAdapter extends ParentBaseAdapter<ShopStaff> implements IRequest{
	/**
	 * Supplied by the owner and attached only to the duty switch on the signed-in user's own row.
	 */
	private CompoundButton.OnCheckedChangeListener listener;
	/**
	 * Uid of the shop's creator; on the role "长" row, a match with StaticInfo.uid swaps the dial
	 * button for the staff-edit button.
	 */
	private String creator;
	private String phone;
	private boolean needSeeMore=false;; // 是否具有查看更多权限
	private String shopid;
	/**
	 * Dial count kept as a decimal string; parsed on each manager-row bind and incremented in
	 * place on each dial tap.
	 */
	private String dial_num;

	public ShopHomeStaffAdapter(Context context, List<ShopStaff> list,
			CompoundButton.OnCheckedChangeListener listener, String sid) {
		this.list = list;
		this.context = context;
		this.listener = listener;
		this.shopid = sid;
		// One BitmapUtils per adapter, so every row shares a single loader for avatars.
		bitmapUtils = new BitmapUtils(context);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		final ShopStaff staff = list.get(position);
		Holder holder;
		// A fresh row inflates the layout and caches its views in a Holder tag; a recycled row
		// reuses that tag, so each bind has to reset what a previous item showed.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.shop_home_stafflist_item, null);
			holder = new Holder();
			holder.avatars = (ImageView) view.findViewById(R.id.avatars);
			holder.staff_state_in = (ImageView) view.findViewById(R.id.staff_state_in);
			holder.staff_state_out = (ImageView) view.findViewById(R.id.staff_state_out);
			holder.staff_state_text = (TextView) view.findViewById(R.id.staff_state_text);
			holder.nickname = (TextView) view.findViewById(R.id.nickname);
			holder.uid = (TextView) view.findViewById(R.id.uid);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.is_duty = (SwitchButton) view.findViewById(R.id.is_duty);			
			holder.ll_staff = (LinearLayout) view.findViewById(R.id.ll_staff);
			holder.btn_dialphone = (LinearLayout) view.findViewById(R.id.btn_dialphone);
			holder.btn_editstaff = (LinearLayout) view.findViewById(R.id.btn_editstaff);
			holder.more_staff = (ImageView) view.findViewById(R.id.more_staff);
			holder.dial_num = (TextView) view.findViewById(R.id.dial_num);
			holder.iv_dial = (ImageView) view.findViewById(R.id.iv_dial);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		
		
		holder.nickname.setText(staff.nickname);
		// Role "长" marks the store-manager row titled "店长："; any other role shows the staff title,
		// or "店员：" when that title is empty.
		if("长".equals(staff.role)){
			holder.title.setText("店长：");
			// An empty creator, or one that differs from the signed-in uid, falls to the dial
			// branch below.
			if(!CheckUtil.isEmpty(creator)&&creator.equals(StaticInfo.uid)){
				holder.btn_dialphone.setVisibility(View.GONE);
				holder.btn_editstaff.setVisibility(View.VISIBLE);
				holder.btn_editstaff.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						context.startActivity(new Intent(context,ShopStaffSeeActivity.class).putExtra("sid", shopid).putExtra("creator", creator));
					}
				});
			}else{
				holder.btn_dialphone.setVisibility(View.VISIBLE);
				String dialnum = getDial_num();
				// Worked cases: stored "1500" shows "拨打999+次"; "0" hides the count text and shows
				// the dial icon; "7" shows "拨打7次". The stored value has to parse as an int here.
				int dialnuminteger = Integer.parseInt(dialnum);
				if(dialnuminteger>999){
					dialnum="999+";
				}
				if(dialnuminteger == 0){
					holder.dial_num.setVisibility(View.GONE);
					holder.iv_dial.setVisibility(View.VISIBLE);
				}else{
					holder.dial_num.setVisibility(View.VISIBLE);
					holder.iv_dial.setVisibility(View.GONE);
					holder.dial_num.setText("拨打"+dialnum+"次");
				}
				holder.btn_editstaff.setVisibility(View.GONE);
				// holder is reassigned earlier in getView, so this final copy is what lets the
				// listener update this row's count text.
				final Holder holder1 = holder; 
				holder.btn_dialphone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Sends the dial report under key 10205, then opens the dialer with phone
						// prefilled; ACTION_DIAL does not place the call itself.
						NetUtils.stringRequestGet(10205, ShopHomeStaffAdapter.this, NetURL.addDial(shopid), BaseJB.class);
						//callphone
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));  
						context.startActivity(intent);
						// Re-reads the shared count at tap time, e.g. "7" becomes "8", stores it
						// back and shows "拨打8次" at once, without waiting for the server reply.
						String dialnum = getDial_num();
						int dialnuminteger = Integer.parseInt(dialnum);
						dialnuminteger++;
						setDial_num(dialnuminteger+"");
						holder1.dial_num.setText("拨打"+dialnuminteger+"次");
						
					}
				});
			}
		}else{
			holder.title.setText( CheckUtil.isEmpty(staff.title) ? "店员：" : staff.title+"：");
			holder.btn_dialphone.setVisibility(View.GONE);
			holder.btn_editstaff.setVisibility(View.VISIBLE);
			// Without see-more permission the more arrow is hidden and no edit listener is set;
			// with it, tapping opens the staff screen with sid and creator.
			if(!isNeedSeeMore()){
				holder.more_staff.setVisibility(View.GONE);
			}else{
				holder.btn_editstaff.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						context.startActivity(new Intent(context,ShopStaffSeeActivity.class).putExtra("sid", shopid).putExtra("creator", creator));
					}
				});
			}
		}
		holder.uid.setText(staff.uid);
		// Only the signed-in user's own row gets the duty switch. Other rows get a read-only
		// in-store or away indicator. A reused row hides what the other kind of row showed.
		if(staff.uid.equals(StaticInfo.uid)){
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
			holder.is_duty.setOnCheckedChangeListener(listener);
		}else{
			holder.is_duty.setVisibility(View.GONE);
			holder.staff_state_text.setVisibility(View.VISIBLE);
			if (staff.is_duty) {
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
		//头像获取
		bitmapUtils.display(holder.avatars, NetURL.icon("user", staff.uid),
				new BitmapLoadCallBack<ImageView>() {

					@Override
					public void onLoadCompleted(ImageView container,
							String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom from) {
						Bitmap roundbitmap = ImageTools
								.getRoundedCornerBitmap(bitmap);
						container.setImageBitmap(roundbitmap);
					}

					@Override
					public void onLoadFailed(ImageView container,
							String uri, Drawable drawable) {
					}
				});
		// Tapping the avatar or the whole row opens a single chat carrying uid, shopid and
		// nickname; on the user's own row it only shows a toast.
		holder.avatars.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(StaticInfo.uid.equals(staff.uid)){
					ToastUtil.showShort(context, "不能和自己聊天");
				}else{
					context.startActivity(new Intent(context,ChatActivity.class).putExtra("chatId", staff.uid).putExtra("chatType", ChatActivity.CHATTYPE_SINGLE).putExtra("shopid", shopid).putExtra("chatName",staff.nickname));
				}
			}
		});
		holder.ll_staff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(StaticInfo.uid.equals(staff.uid)){
					ToastUtil.showShort(context, "不能和自己聊天");
				}else{
					context.startActivity(new Intent(context,ChatActivity.class).putExtra("chatId", staff.uid).putExtra("chatType", ChatActivity.CHATTYPE_SINGLE).putExtra("shopid", shopid).putExtra("chatName",staff.nickname));
				}
			}
		});
		return view;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Skips null observers, which the base observable list rejects with an exception.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}
	
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isNeedSeeMore() {
		return needSeeMore;
	}

	public void setNeedSeeMore(boolean needSeeMore) {
		this.needSeeMore = needSeeMore;
	}

	public String getDial_num() {
		return dial_num;
	}

	public void setDial_num(String dial_num) {
		this.dial_num = dial_num;
	}
	
	@Override
	public <T> void onResponse(int key, T t) {
		// Only the dial report is handled. With errcode 0 nothing more is done, since the count
		// was already raised locally; a positive errcode shows errmsg; a negative one is ignored.
		switch (key) {
		case 10205:
			BaseJB b = (BaseJB)t;
			if(b.errcode==0){
				
			}else if(b.errcode>0){
				Toast.makeText(context, b.errmsg, Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}	
	}
	
	

	/**
	 * Cached in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class Holder {
		ImageView avatars;
		ImageView staff_state_in;
		ImageView staff_state_out;	
		TextView staff_state_text;
		TextView nickname;
		TextView uid;
		TextView title;
		SwitchButton is_duty;
		LinearLayout ll_staff;
		LinearLayout btn_dialphone;
		LinearLayout btn_editstaff;
		ImageView more_staff;
		TextView dial_num;
		ImageView iv_dial;
	}
}
