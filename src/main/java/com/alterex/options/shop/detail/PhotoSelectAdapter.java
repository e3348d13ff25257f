/*
 * Feeds a grid the photos in list, drawn from their local path, followed by two extra cells: an
 * add button and then a delete button, whose drawables are passed to the constructor.
 */
package com.alterex.options.shop.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 带选择和删除功能的图片选择框
 *
 */
public class PhotoSelectAdapter extends ParentBaseAdapter<Photo> {
	int addphotobtn;
	int delphotobtn;

	
	public PhotoSelectAdapter(Context context, List<Photo> list, int addphotobtn, int delphotobtn){
		this.context = context;
		this.list = list;
		bitmapUtils = new BitmapUtils(context);
		this.addphotobtn = addphotobtn;
		this.delphotobtn = delphotobtn;
	}

	@Override
	public int getCount() {
		// Two extra cells follow the photos; with 3 photos, positions 0 to 2 are photos, 3 is the
		// add cell and 4 is the delete cell.
		return super.getCount() + 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 获得视图项对象
		View view = convertView;
		// 视图项的包含的视图缓存对象
		Holder holder;

		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.shop_photo_item, null);
			holder = new Holder();

			holder.avatars = (ImageView) view.findViewById(R.id.avatars);

			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		
		if(position == getCount()-2) {
			holder.avatars.setVisibility(View.VISIBLE);
			holder.avatars.setImageResource(addphotobtn);
		}
		else if(position == getCount()-1) {
			// getCount()-2 is the photo count, so the delete cell is hidden while the list is
			// empty; the other branches set VISIBLE again because a reused view may arrive hidden.
			if(getCount()-2==0) {
				holder.avatars.setVisibility(View.GONE);
			}
			else {
				holder.avatars.setVisibility(View.VISIBLE);
				holder.avatars.setImageResource(delphotobtn);
			}
				
		}
		else {
			Photo photo = list.get(position);
			holder.avatars.setVisibility(View.VISIBLE);
			bitmapUtils.display(holder.avatars,photo.path);
		}

		return view;
	}

	// 列表视图项的包含的视图缓存对象
	class Holder {
		ImageView avatars;
	}
}
