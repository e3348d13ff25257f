/*
 * Renders friend rows with an avatar, name, pinyin letter, checkbox and title editor, and tracks
 * which friends are chosen for ShopStaffSelectActivity. Ticking a box passes several checks.
 * Informant mode allows only one pick. A friend whose sid_count is "1" is refused unless in
 * informant mode with a sid_list equal to the current user's shop. Picks live in checkedUserList,
 * which the activity reads. checkState, keyed by position, restores ticks on recycled rows, and
 * titleMap, keyed by uid, keeps typed titles. The sidebar's section index is built from each
 * user's py.
 */
package com.alterex.options.shop.staff;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.mine.friends.User;
import com.alterex.util.ImageTools;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopStaffSelectAdapter extends ParentBaseAdapter<User> implements SectionIndexer {
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	/**
	 * Order of entries is the order boxes were ticked, which is the order the activity writes them
	 * out.
	 */
	public List<User> checkedUserList = new ArrayList<User>();
	/**
	 * Only true is ever stored, so the presence of a key alone means the row at that position is
	 * ticked.
	 */
	Map<Integer, Boolean> checkState = new HashMap<Integer, Boolean>();
	/**
	 * Keyed by uid rather than by view, so a title typed into a row survives that row being
	 * recycled for another friend.
	 */
	HashMap<String, String> titleMap = new HashMap<String, String>();
	private int stafftype = ShopStaffEditActivity.STAFF_YUAN;

	public ShopStaffSelectAdapter(Context context, List<User> list, int stafftype) {

		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
		this.stafftype = stafftype;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final User user = list.get(position);
		final Holder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.shop_detail_staff_select_item, null);
			holder = new Holder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.py = (TextView) convertView.findViewById(R.id.py);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.edit_title = (EditText) convertView.findViewById(R.id.edit_title);
			convertView.setTag(holder);
		} else {

			holder = (Holder) convertView.getTag();
		}

		holder.nickname.setText(user.nickname);
		holder.py.setText(user.py);
		// A loaded avatar is shown with rounded corners; a failed load leaves the image view
		// unchanged.
		bitmapUtils.display(holder.avatars, NetURL.icon("user", user.uid), new BitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {

				Bitmap roundbitmap = ImageTools.getRoundedCornerBitmap(bitmap);
				container.setImageBitmap(roundbitmap);
			}

			@Override
			public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
			}

		});

		if (ShopStaffEditActivity.STAFF_XIN == stafftype) {
			holder.edit_title.setHint(R.string.person_xin_title);
		}

		// The listener is attached before the tick is restored below, so that restore runs through
		// it with this row's user; the first branch then just shows the title field for a friend
		// already chosen.
		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String sid_count = user.sid_count;
				String sid_list = user.sid_list;
				String my_sid = StaticInfo.userInfo.shop;

				if (isChecked) {

					if (checkedUserList.contains(user)) {
						// A redraw ticks a chosen friend's row again: the friend is already in the list.
						holder.edit_title.setVisibility(View.VISIBLE);
					} else if (stafftype == ShopStaffEditActivity.STAFF_XIN && checkedUserList.size() > 0) {
						Toast.makeText(context, "只能选择一个信息员！", Toast.LENGTH_SHORT).show();
						// Unticking re-enters this listener with isChecked false, which removes
						// nothing and hides the title field.
						holder.checkbox.setChecked(false);
					} else if ("1".equals(sid_count)) {
						// A friend already counted in one shop may still be picked as an informant
						// if that shop is the current user's.
						if (stafftype == ShopStaffEditActivity.STAFF_XIN && sid_list.equals(my_sid)) {
							checkedUserList.add(user);
							checkState.put(position, isChecked);
							holder.edit_title.setVisibility(View.VISIBLE);
						} else {
							Toast.makeText(context, "该好友已经开店或已是店铺店员，不能添加", Toast.LENGTH_SHORT).show();
							holder.checkbox.setChecked(false);
						}
					} else {
						checkedUserList.add(user);
						checkState.put(position, isChecked);
						holder.edit_title.setVisibility(View.VISIBLE);
					}
				} else {
					checkedUserList.remove(user);
					checkState.remove(position);
					holder.edit_title.setVisibility(View.GONE);
				}
			}
		});

		// Every row is set explicitly, because a recycled view would otherwise keep the tick of
		// the friend it showed before.
		if (checkState.get(position) != null) {
			holder.checkbox.setChecked(true);
		} else {
			holder.checkbox.setChecked(false);
		}

		// A recycled row drops the watcher of the friend it showed before and shows this friend's title.
		holder.edit_title.removeTextChangedListener(holder.watcher);
		// The text is set while no watcher is attached, so restoring it never writes back into
		// titleMap.
		holder.edit_title.setText(titleMap.get(user.uid));
		holder.watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit is stored under this row's uid, so the activity reads the latest text
				// even when the row has scrolled away.
				titleMap.put(user.uid, s.toString());
			}
		};
		holder.edit_title.addTextChangedListener(holder.watcher);

		return convertView;
	}

	@Override
	public Object[] getSections() {
		// Both maps are rebuilt on each call and hold positions for the list as it stands now.
		// Position 0 always opens a fixed section "S" and its py is never read; after that, a new
		// section starts wherever py differs from the previous section name. Example: py values x,
		// A, A, B give the sections S, A and B, starting at 0, 1 and 3, with positions 0 to 3 in
		// sections 0, 1, 1 and 2.
		positionOfSection = new SparseIntArray();
		sectionOfPosition = new SparseIntArray();
		int count = getCount();
		List<String> list = new ArrayList<String>();
		list.add("S");
		positionOfSection.put(0, 0);

		sectionOfPosition.put(0, 0);

		for (int i = 1; i < count; i++) {
			String letter = ((User) getItem(i)).py;
			int section = list.size() - 1;
			if (list.get(section) != null && !list.get(section).equals(letter)) {
				list.add(letter);
				section++;
				positionOfSection.put(section, i);
			}
			sectionOfPosition.put(i, section);
		}
		return list.toArray(new String[list.size()]);
	}

	@Override
	public int getPositionForSection(int section) {
		// SparseIntArray returns 0 for an unknown key, so an out-of-range section jumps to the
		// top.
		return positionOfSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	/**
	 * The watcher is kept so the next getView can detach it before the view is bound to another
	 * friend.
	 */
	class Holder {
		ImageView avatars;
		TextView nickname;
		TextView py;
		CheckBox checkbox;
		EditText edit_title;
		TextWatcher watcher;
	}

}
