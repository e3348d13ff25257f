/*
 * List adapter for Comm rows with a checkbox. It tracks picks either as one position (single mode)
 * or as a list of Comm objects plus checked positions (multi mode). getView binds each row, wires
 * the checkbox and row tap into that state, preselects rows whose cid appears in selectedlist,
 * then forces the checkbox to the stored state. SelectCommActivity reads cidList and
 * positionChecked to build its result.
 */
package com.alterex.options.common.comunity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.util.CheckUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCommAdapter extends ParentBaseAdapter<Comm> {

	/**
	 * Multi mode only: picked rows in the order they were checked. Comm does not override equals,
	 * so contains and remove compare by identity.
	 */
	public List<Comm> cidList = new ArrayList<Comm>();
	/**
	 * Multi mode: checked rows, keyed by row position rather than by cid.
	 */
	Map<Integer, Boolean> checkState = new HashMap<Integer, Boolean>();
	boolean singleCheck = false;
	/**
	 * Single mode: position of the checked row, or -1 for none; the activity also resets it.
	 */
	public int positionChecked = -1;
	/**
	 * Ids still waiting to be preselected; getView strips each id once it matches, so each is
	 * applied only once.
	 */
	private String selectedlist;

	public SelectCommAdapter(Context context, List<Comm> list,
			String selectedlist, boolean singleCheck) {
		this.list = list;
		this.selectedlist = selectedlist;
		this.context = context;
		this.singleCheck = singleCheck;
	}

	class Holder {
		TextView cname;
		TextView cid;
		CheckBox checkbox;
		RelativeLayout rl_comm;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		final Holder holder;
		final Comm comm = list.get(position);
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.select_comm_item, null);
			holder = new Holder();
			holder.cname = (TextView) view.findViewById(R.id.cname);
			holder.cid = (TextView) view.findViewById(R.id.cid);
			holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			holder.rl_comm = (RelativeLayout) view.findViewById(R.id.rl_comm);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		holder.cname.setText(comm.cname);
		holder.cid.setText(comm.cid);
		// The listener is set before the setChecked calls below, so the preselect and the
		// stored-state calls also update cidList, checkState or positionChecked.
		holder.checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (singleCheck) {
							// Unchecking in single mode leaves positionChecked unchanged, so the
							// redraw checks the row again; a pick can only move to another row.
							if (isChecked) {
								positionChecked = position;
							}
							// The redraw makes every row's checkbox follow positionChecked, which
							// clears the previous pick.
							notifyDataSetChanged();
						} else {
							if (isChecked) {
								if(!cidList.contains(comm)){
									cidList.add(comm);
									checkState.put(position, isChecked);
								}
							} else {
								cidList.remove(comm);
								checkState.remove(position);
							}
						}
					}
				});
		holder.rl_comm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row tap toggles through the checkbox, whose listener updates the state;
				// checkState is filled only in multi mode, so in single mode a tap always checks.
				boolean isChecked = checkState.get(position)==null?false:checkState.get(position);
				if (isChecked) {
					holder.checkbox.setChecked(false);
				} else {
					holder.checkbox.setChecked(true);
				}
			}
		});
		// For example, with selectedlist "3,5" and this row's cid "5", the checkbox is checked and
		// selectedlist becomes "3,"; split ignores the trailing comma.
		if (!CheckUtil.isEmpty(selectedlist)) {
			String[] selectedComms = selectedlist.split(",");
			StringBuffer newselectedlist = new StringBuffer();
			for (String string : selectedComms) {
				if (string.equals(comm.cid)) {
					holder.checkbox.setChecked(true);
				} else {
					newselectedlist.append(string + ",");
				}
			}
			selectedlist = newselectedlist.toString();
		}

		// In single mode, positionChecked alone decides the state; a preselect survives only
		// because its listener call set positionChecked to this row.
		if (singleCheck) {
			if (positionChecked == position) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
		}else{
			// Multi mode only ever checks here and never unchecks.
			if(checkState.get(position)!=null){
				holder.checkbox.setChecked(true);				
			}
		}

		return view;
	}

	@Override
	public int getItemViewType(int position) {
		// Rows are not recycled into getView.
		return IGNORE_ITEM_VIEW_TYPE;
	}
}
