/*
 * List adapter for the shop-type screen that draws one radio row per type and keeps a single
 * choice in positionChecked and shopTypeChecked, which the activity reads when the user confirms.
 * Each row's checked-change listener is the only place that choice is recorded. Row taps and the
 * one-time preselection both work by ticking the radio button, which fires that listener and
 * redraws the list so the previously chosen row unticks.
 */
package com.alterex.options.shop.openshop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.util.CheckUtil;

import java.util.List;

public class ShopTypeAdapter extends ParentBaseAdapter<ShopType>{

	/**
	 * Name to preselect; it is cleared after it is first applied.
	 */
	String shoptype;
	public ShopType shopTypeChecked;
	/**
	 * -1 means no row has been chosen yet.
	 */
	public int positionChecked = -1;
	public ShopTypeAdapter(Context context,List<ShopType> list,String shoptype){
		this.list = list;
		this.context = context;
		this.shoptype = shoptype;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ShopType shopType = list.get(position);
		Holder holder;
		if(view==null){
			view = LayoutInflater.from(context).inflate(R.layout.shop_detail_type_item,null);
			holder = new Holder();
			holder.type = (TextView)view.findViewById(R.id.type);
			holder.desc = (TextView)view.findViewById(R.id.desc);
			holder.radioBtn = (RadioButton)view.findViewById(R.id.radioBtn);
			holder.rl_shoptype = (RelativeLayout)view.findViewById(R.id.rl_shoptype);
			view.setTag(holder);
		}else{
			holder = (Holder)view.getTag();
		}
		holder.type.setText(shopType.name);
		holder.desc.setText(shopType.desc);
		// The listener is set before the setChecked calls below, so the ticks made by this method
		// also go through it.
		holder.radioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					// A redraw ticking the chosen row again changes nothing, so it does not redraw
					// once more (that would never end).
					if(positionChecked==position) return;
					shopTypeChecked = shopType;
					positionChecked = position;
				}
				notifyDataSetChanged();
			}
		});

		final Holder holder1 = holder;

		holder.rl_shoptype.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(positionChecked!=-1 && positionChecked==position){
					holder1.radioBtn.setChecked(false);
				}else{
					holder1.radioBtn.setChecked(true);
				}
			}
		});
		
		// Rebuilds the tick from positionChecked, so after a redraw only the recorded row shows as
		// checked.
		if(positionChecked==position){
			holder.radioBtn.setChecked(true);
		}else{
			holder.radioBtn.setChecked(false);
		}

		// Ticks the row whose name matches the passed-in type, which records it as the choice
		// through the listener. Nulling shoptype makes this happen only once, so later redraws
		// don't override the user's pick.
		if(!CheckUtil.isEmpty(shoptype) && shoptype.equals(shopType.name)){
			holder.radioBtn.setChecked(true);
			shoptype = null;
		}
		return view;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Rows are not handed back as convertView for reuse, so each call inflates a fresh row and
		// no listener or tick from another position carries over.
		return IGNORE_ITEM_VIEW_TYPE;
	}
	
	class Holder{
		TextView type;
		TextView desc;
		RadioButton radioBtn;
		RelativeLayout rl_shoptype;
	}
}
