/*
 * Grid adapter for album folders. Each cell shows the folder's first image, its name and its image
 * count, with thumbnails loaded through BitmapUtils.
 */
package com.alterex.options.common.imagechoose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 相册分组：每个文件夹一格，显示第一张图片、文件夹名和图片数
 */
public class ImageGroupAdapter extends ParentBaseAdapter<ImageGroup> {

	public ImageGroupAdapter(Context context, List<ImageGroup> list, GridView gridView) {
		this.context = context;
		this.list = list;
		bitmapUtils = new BitmapUtils(context);
	}

	/**
	 * Narrows the return type so callers get an ImageGroup without a cast.
	 */
	@Override
	public ImageGroup getItem(int position) {
		return list.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.image_group_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.group_item_image_iv);
			holder.title = (TextView) convertView.findViewById(R.id.group_item_title_tv);
			holder.count = (TextView) convertView.findViewById(R.id.group_item_count_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageGroup group = list.get(position);
		List<String> images = group.getImages();
		holder.title.setText(group.getDirName());
		holder.count.setText(images.size() + "张");
		// Clearing the image first stops a recycled cell from showing the previous folder's
		// picture while the new one loads. It also leaves the cell blank for a folder with no
		// images.
		holder.image.setImageDrawable(null);
		if (images.size() > 0) {
			// With ImageLoadTask's newest-first order, the first path is the folder's most
			// recently modified image.
			bitmapUtils.display(holder.image, images.get(0));
		}
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView title;
		TextView count;
	}

}
