/*
 * Renders group rows with avatar, name, gid and a checkbox, and records the selection that
 * SelectGroupsActivity reads on commit. Single mode keeps one checked row in positionChecked and
 * redraws on each change; multi mode collects gids in idList. The checkbox listener is reattached
 * on every bind before the box state is restored, so recycled views act for their current group.
 */
package com.alterex.options.common;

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
import com.alterex.options.talk.group.Group;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectGroupsAdapter extends ParentBaseAdapter<Group> {

	/**
	 * Checked gids in check order; the contains test in the listener keeps each gid once.
	 */
	public List<String> idList = new ArrayList<String>();
	
	Map<Integer, Boolean> checkState = new HashMap<Integer, Boolean>();
	boolean singleCheck = false;
	/**
	 * Stays -1 until a row is checked in single mode.
	 */
	public int positionChecked = -1;
	
	public SelectGroupsAdapter(Context context, List<Group> list, boolean singleCheck) {
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
		this.singleCheck = singleCheck;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Group group = list.get(position);
		Holder holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_groups_item, null);
			holder = new Holder();
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.gid = (TextView) convertView.findViewById(R.id.gid);
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);			
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.nickname.setText(group.nickname);
		holder.gid.setText(group.gid);
		bitmapUtils.display(holder.avatars, NetURL.icon("group", group.gid));

		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// Restoring the box with setChecked(true) on rebind fires the listener again,
					// so an already listed gid is left as it is.
					if (idList.contains(group.gid)){
						return;
					}
					idList.add(group.gid);
					checkState.put(position, isChecked);

				}else{
					idList.remove(group.gid);
				}
				
				// Only single mode redraws, so every other row's box is set back to unchecked from
				// positionChecked.
				if (singleCheck) {
					if (isChecked)
						positionChecked = position;
					notifyDataSetChanged();
				}
			}
		});

		if (singleCheck) {
			if (positionChecked == position)
				holder.checkbox.setChecked(true);
			else
				holder.checkbox.setChecked(false);
		}else{
			// Multi mode restores each row from idList, since a recycled view may still show
			// another group's state.
			if (idList.contains(group.gid)) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
		}

		return convertView;
	}

	class Holder {
		TextView nickname;
		TextView gid;
		ImageView avatars;
		CheckBox checkbox;
	}
}
