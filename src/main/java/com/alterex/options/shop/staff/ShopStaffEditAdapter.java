/*
 * List adapter for one staff list on the staff-management screen. Each row shows a nickname, a
 * uid, a title label and a round avatar, and its delete button gets the listener handed in by the
 * activity. All rows share that one listener, so it can tell rows apart only through the uid
 * TextView that sits beside the button in the same row.
 */
package com.alterex.options.shop.staff;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.shop.homepage.ShopStaff;
import com.alterex.util.ImageTools;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.List;

public class ShopStaffEditAdapter extends ParentBaseAdapter<ShopStaff>{

	/**
	 * One click listener shared by every row's delete button.
	 */
	View.OnClickListener listener;
	protected BitmapUtils bitmapUtils;
	public ShopStaffEditAdapter(Context context,List<ShopStaff> list,View.OnClickListener listener){
		this.list = list;
		this.context = context;
		this.listener = listener;
		bitmapUtils = new BitmapUtils(context);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ShopStaff shopStaff = list.get(position);
		Holder holder;
		if(view==null){
			view = LayoutInflater.from(context).inflate(R.layout.shop_detail_staffedit_item,null);
			holder = new Holder();
			holder.nickname = (TextView)view.findViewById(R.id.nickname);
			holder.uid = (TextView)view.findViewById(R.id.uid);
			holder.title = (TextView)view.findViewById(R.id.title);
			holder.btn_delstaff = (ImageButton)view.findViewById(R.id.btn_delstaff);
			holder.avatars = (ImageView) view.findViewById(R.id.staff_avatars);
			view.setTag(holder);
		}else{
			holder = (Holder)view.getTag();
		}
		holder.nickname.setText(shopStaff.nickname);
		// The activity's delete listener reads this text back and parses it as an integer.
		holder.uid.setText(shopStaff.uid);
		
		// Role 长 gets a fixed label. Any other role shows its own title followed by a full-width
		// colon: title A shows "A：", and a null title shows "null：".
		if("长".equals(shopStaff.role)){
			holder.title.setText("店长：");
		}else{
			
			holder.title.setText(shopStaff.title+"：");
		}
		
		holder.btn_delstaff.setOnClickListener(listener);
		
		// The avatar is requested again on every getView from the icon URL for this uid and
		// rounded once loaded. A failed load leaves whatever image the view already had.
		bitmapUtils.display(holder.avatars, NetURL.icon("user",shopStaff.uid), new BitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoadCompleted(ImageView container,String uri, Bitmap bitmap, BitmapDisplayConfig config,BitmapLoadFrom from) {
				Bitmap roundbitmap=ImageTools.getRoundedCornerBitmap(bitmap);
				container.setImageBitmap(roundbitmap);
			}
			@Override
			public void onLoadFailed(ImageView container, String uri,Drawable drawable) {
			}
		});
		return view;
	}
	
	/**
	 * Caches the row's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	class Holder{
		TextView nickname;
		TextView uid;
		TextView title;
		ImageButton btn_delstaff;
		ImageView avatars;
	}
}
