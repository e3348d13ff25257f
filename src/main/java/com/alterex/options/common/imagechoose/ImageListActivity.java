/*
 * Shows one folder's image paths, passed in extra_images, in a grid where a tap toggles selection
 * up to the limit given by extra_photo_num. The selected list is shared by the click handler, the
 * grid's check boxes and the done button's counter label. Done returns the chosen paths in
 * extra_images with RESULT_OK, but only when at least one is chosen. Page visits are reported to
 * the analytics SDK on resume and pause.
 */
package com.alterex.options.common.imagechoose;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentActivity;
import com.alterex.base.ParentBaseAdapter;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个文件夹里的图片：最多选 extra_photo_num 张，点“完成”把选中的路径通过 extra_images 返回
 */
public class ImageListActivity extends ParentActivity implements AdapterView.OnItemClickListener {

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.images_gv)
	GridView images_gv;

	private ArrayList<String> images;
	/**
	 * Keeps the order of taps, which becomes the order of the returned paths.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	// 最多可选数目
	private int canselectednum = 9;
	private ImageListAdapter adapter;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_image_list;
	}

	@Override
	protected void setupViews() {
		setTitle(getIntent().getStringExtra("extra_title"));
		btn_right.setOnClickListener(finishListener);
		images_gv.setOnItemClickListener(this);
	}

	@Override
	protected void initialized() {
		// Read before updateCount runs, so the first label already shows the passed limit.
		canselectednum = getIntent().getIntExtra("extra_photo_num", 9);
		images = getIntent().getStringArrayListExtra("extra_images");
		adapter = new ImageListAdapter(this, images);
		images_gv.setAdapter(adapter);
		updateCount();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = images.get(position);
		// Paths are compared with equals, so tapping a chosen image unselects it.
		if (selected.contains(path)) {
			selected.remove(path);
		} else {
			// Adding stops at the limit: with a limit of 3 and 3 chosen, a fourth tap only shows a
			// toast. Removing is always allowed.
			if (selected.size() >= canselectednum) {
				showToast("最多只能选择" + canselectednum + "张图片");
				return;
			}
			selected.add(path);
		}
		// Redraws the grid so every check box shows the new selection.
		adapter.notifyDataSetChanged();
		updateCount();
	}

	private void updateCount() {
		// With 2 of 9 chosen, the label reads "完成(2/9)".
		btn_right.setText("完成(" + selected.size() + "/" + canselectednum + ")");
	}

	private View.OnClickListener finishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Done with nothing chosen only shows a toast and stays open.
			if (selected.size() == 0) {
				showToast("还没有选择图片");
				return;
			}
			Intent intent = new Intent();
			// The result uses the same key as the input but holds only the chosen paths.
			intent.putStringArrayListExtra("extra_images", selected);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	class ImageListAdapter extends ParentBaseAdapter<String> {

		ImageListAdapter(Context context, List<String> list) {
			this.context = context;
			this.list = list;
			bitmapUtils = new BitmapUtils(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.image_list_item, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.list_item_iv);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.list_item_cb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String path = list.get(position);
			// Cleared before loading so a recycled cell does not show the old picture.
			holder.image.setImageDrawable(null);
			bitmapUtils.display(holder.image, path);
			// The check state comes from selected rather than from the view, so recycled cells
			// stay correct.
			holder.checkbox.setChecked(selected.contains(path));
			return convertView;
		}

		class ViewHolder {
			ImageView image;
			CheckBox checkbox;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("照片列表页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("照片列表页面");
		MobclickAgent.onPause(this);
	}

}
