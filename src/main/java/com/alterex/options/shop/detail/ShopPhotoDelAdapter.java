/*
 * Feeds a list of photo rows, each with a checkbox and a thumbnail loaded by pid or, when the pid
 * is empty, by local path. Ticked photos gather in selectList, which the owning screen reads,
 * while checkState remembers ticked positions so that a redrawn row is ticked again. In
 * single-check mode, positionChecked marks the one position drawn ticked, and every tick change
 * redraws the list.
 */
package com.alterex.options.shop.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.util.CheckUtil;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 带选择和删除功能的图片选择框
 *
 */
public class ShopPhotoDelAdapter extends ParentBaseAdapter<Photo> {

	public List<Photo> selectList = new ArrayList<Photo>();
	/**
	 * Keyed by row position, so it matches the photos only while the list is not reordered or
	 * shortened.
	 */
	Map<Integer, Boolean> checkState = new HashMap<Integer, Boolean>();
	
	boolean singleCheck = false;
	
	public ShopPhotoDelAdapter(Context context, List<Photo> list, boolean singleCheck){
		this.list = list;
		this.context = context;
		this.singleCheck = singleCheck;
		bitmapUtils = new BitmapUtils(context);
	}
	
	/**
	 * -1 means no row is marked in single-check mode.
	 */
	public int positionChecked = -1;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// 获得视图项对象
		View view = convertView;
		// 视图项的包含的视图缓存对象
		Holder holder;

		final Photo photo = list.get(position);
		
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.shop_photo_del_item, null);
			holder = new Holder();
			holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			holder.pid = (TextView) view.findViewById(R.id.pid);
			holder.avatars = (ImageView) view.findViewById(R.id.avatars);
			
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		
		// The listener is set before setChecked below, so ticking a row from checkState also runs
		// it and re-adds the photo, which the contains check keeps to one entry.
		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if(isChecked) {
					// A redraw ticks a chosen photo's fresh box again; the photo is listed once.
					if(!selectList.contains(photo))
						selectList.add(photo);
                    checkState.put(position, isChecked);
				}else {
					selectList.remove(photo);
					checkState.remove(position);
				}
				
				if (singleCheck) {
					// Unticking leaves positionChecked as it was.
					if(isChecked) positionChecked = position;
					
					notifyDataSetChanged();
				}
				
				
			}
		});
		if(singleCheck) {
			if(positionChecked == position) {
				holder.checkbox.setChecked(true);
			}else {
				holder.checkbox.setChecked(false);
			}
		}else{
			// Multi-check mode only ticks here and never unticks, relying on the row not being
			// recycled, as getItemViewType arranges.
			if (checkState.get(position) != null)
	            holder.checkbox.setChecked(true);
		}
		
		if(!CheckUtil.isEmpty(photo.pid))
			bitmapUtils.display(holder.avatars, NetURL.fileGet(photo.pid, "thumb"));
		else 
			bitmapUtils.display(holder.avatars, photo.path);

		return view;
	}
	
	/**
	 * IGNORE_ITEM_VIEW_TYPE: the list does not recycle these rows and each getView gets a fresh
	 * layout.
	 */
	@Override
	public int getItemViewType(int position) {

		return IGNORE_ITEM_VIEW_TYPE;
	}

	// 列表视图项的包含的视图缓存对象
	class Holder {
		CheckBox checkbox;
		TextView pid;
		ImageView avatars;
	}
}
