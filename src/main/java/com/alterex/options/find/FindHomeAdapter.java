/*
 * Shows server-configured function entries as rows grouped by list_index, with a gap before each
 * group, a thumbnail, a red dot for entries with unseen updates, and an unread count for chat and
 * contacts. Red dot state lives in shared preferences as a pair of keys per entry: a latest time
 * and a read time. The read time is copied into the RedPointInfo table when the entry is opened. A
 * tap marks the dot read, opens the page chosen by item_id and redraws the list so the dot goes
 * away. Some pages open only for members or for users who own a shop.
 */
package com.alterex.options.find;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMChatManager;
import com.alterex.base.ParentBaseAdapter;
import com.alterex.base.dbmodel.FuncListInfo;
import com.alterex.base.dbmodel.RedPointInfo;
import com.alterex.options.common.RegisterLoginDialog;
import com.alterex.options.find.discount.DiscountListActivity;
import com.alterex.options.mine.MineWebActivity;
import com.alterex.options.mine.MyDiscountWebActivity;
import com.alterex.options.mine.MyShopActivity;
import com.alterex.options.mine.MyShopServiceRecordActivity;
import com.alterex.options.mine.customer.CustomerCenterActivity;
import com.alterex.options.mine.friends.FriendsActivity;
import com.alterex.options.mine.marketing.MarketingCenterActivity;
import com.alterex.options.mine.setting.SettingActivity;
import com.alterex.options.mine.setting.SuggestionActivity;
import com.alterex.options.shop.staff.ShopStaffSeeActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.zxing.CaptureActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

/**
 * 后台配置的功能列表（发现、我的、我的店铺）。每组前空一行；红点和未读数在绘制时计算；
 * 点击按 item_id 打开对应页面，其它有 item_url 的打开网页。
 */
public class FindHomeAdapter extends ParentBaseAdapter<FuncListInfo> {

	public FindHomeAdapter(Context context, List<FuncListInfo> list) {
		this.list = list;
		this.context = context;
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Declared final so the click listener built below opens this row's item.
		final FuncListInfo item = list.get(position);
		Holder holder;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.adapter_funclist_item, null);
			holder = new Holder();
			holder.blankview = v.findViewById(R.id.blankview);
			holder.ll_item = (LinearLayout) v.findViewById(R.id.ll_item);
			holder.image_thumb = (ImageView) v.findViewById(R.id.image_thumb);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.image_redpoint = (ImageView) v.findViewById(R.id.image_redpoint);
			holder.unread_msg_number = (TextView) v.findViewById(R.id.unread_msg_number);
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}
		// 每组（list_index）的第一项前留空
		if (position == 0 || !item.list_index.equals(list.get(position - 1).list_index)) {
			holder.blankview.setVisibility(View.VISIBLE);
		} else {
			holder.blankview.setVisibility(View.GONE);
		}
		holder.title.setText(item.item_name);
		if (!CheckUtil.isEmpty(item.item_thumb_url)) {
			bitmapUtils.display(holder.image_thumb, item.item_thumb_url);
		}

		// Only the five mapped ids can show a red dot, and any other id keeps it hidden.
		String redpoint = redPointName(item.item_id);
		if (redpoint != null && isNew(redpoint)) {
			holder.image_redpoint.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE instead of GONE keeps the row's layout the same whether or not a dot
			// shows.
			holder.image_redpoint.setVisibility(View.INVISIBLE);
		}

		int count = 0;
		if ("communication".equals(item.item_id)) {
			// The chat entry shows the chat SDK's total unread message count.
			count = EMChatManager.getInstance().getUnreadMsgsCount();
		} else if ("contacts".equals(item.item_id)) {
			// The friend count is stored as a string, and a non-numeric value makes parseInt
			// throw.
			count = Integer.parseInt(SPUtil.getString(context, "newFriendsCount", "0"));
		}
		if (count > 0) {
			holder.unread_msg_number.setText(String.valueOf(count));
			holder.unread_msg_number.setVisibility(View.VISIBLE);
		} else {
			holder.unread_msg_number.setVisibility(View.INVISIBLE);
		}

		// A new listener on each bind ties the click to the item this row now shows.
		holder.ll_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				open(item);
				// Redraws after opening so a dot that was just marked read disappears.
				notifyDataSetChanged();
			}
		});
		return v;
	}

	/**
	 * 带红点的功能：SP 里 name_unixtime 比已读时间（baiked_、mycarded_…_unixtime）新时显示
	 */
	private String redPointName(String item_id) {
		// Maps an item_id to its red dot name. Ids not listed here return null and have no dot.
		if ("url_baike".equals(item_id)) {
			return "baike";
		} else if ("url_mycard".equals(item_id)) {
			return "mycard";
		} else if ("url_mybill".equals(item_id)) {
			return "mybill";
		} else if ("client_center".equals(item_id)) {
			return "clientcenter";
		} else if ("url_myservice".equals(item_id)) {
			return "myservice";
		}
		return null;
	}

	private boolean isNew(String name) {
		// Both times default to "0", so with nothing stored no dot shows. With a latest time of
		// 1500 and a read time of 1200, isNew is true. Non-numeric stored text makes parseLong
		// throw.
		long time = Long.parseLong(SPUtil.getString(context, name + "_unixtime", "0"));
		long readtime = Long.parseLong(SPUtil.getString(context, readName(name) + "_unixtime", "0"));
		return time > readtime;
	}

	private String readName(String name) {
		// Builds the stem of the read-time key: "baike" becomes "baiked", "myservice" becomes
		// "myserviced", "mycard" becomes "mycarded" and "clientcenter" becomes "clientcentered".
		return name.endsWith("e") ? name + "d" : name + "ed";
	}

	/**
	 * 记下已看过：SP 和 RedPointInfo 的 …ed 时间改为最新时间
	 */
	private void setRead(String name) {
		// Returns early when the entry is already read, so no database write happens.
		if (!isNew(name)) {
			return;
		}
		String time = SPUtil.getString(context, name + "_unixtime", "0");
		// Copies the latest time into the read key, which makes isNew false from now on.
		SPUtil.saveString(context, readName(name) + "_unixtime", time);
		try {
			DbUtils dbutils = DbUtils.create(context);
			// Finds the current user's row by the uid stored in preferences, which defaults to
			// "0".
			RedPointInfo redPoint = dbutils.findFirst(Selector.from(RedPointInfo.class)
					.where("uid", "=", SPUtil.getString(context, "uid", "0")));
			if ("baike".equals(name)) {
				redPoint.baiked_time = time;
			} else if ("mycard".equals(name)) {
				redPoint.mycarded_time = time;
			} else if ("mybill".equals(name)) {
				redPoint.mybilled_time = time;
			} else if ("clientcenter".equals(name)) {
				redPoint.clientcentered_time = time;
			} else {
				// The last branch covers "myservice", the only other name that redPointName
				// returns.
				redPoint.myserviced_time = time;
			}
			// Updates only the read-time column named after this entry, for example "baiked_time".
			dbutils.update(redPoint, readName(name) + "_time");
		} catch (DbException e) {
			// Database errors are reported to crash reporting and not rethrown. The preference is
			// already saved, so the dot still clears.
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
	}

	private boolean checkMember() {
		// Non-members are sent to the register and login screen, and the entry does not open.
		if (!SPUtil.getBoolean(context, "isMember", false)) {
			context.startActivity(new Intent(context, RegisterLoginDialog.class));
			return false;
		}
		return true;
	}

	private void open(FuncListInfo item) {
		String id = item.item_id;
		String redpoint = redPointName(id);
		if (redpoint != null) {
			// The dot is marked read before anything opens, even when no page ends up opening.
			setRead(redpoint);
		}
		Intent intent = null;
		if ("url_baike".equals(id)) {
			// The item's own url comes first, with the stored "url_baike" as the fallback. When
			// both are empty nothing opens.
			String url = CheckUtil.isEmpty(item.item_url) ? SPUtil.getString(context, "url_baike", "") : item.item_url;
			if (!CheckUtil.isEmpty(url)) {
				intent = new Intent(context, LivingWebActivity.class).putExtra("url", url);
			}
		} else if ("url_mycard".equals(id)) {
			intent = new Intent(context, MyDiscountWebActivity.class);
		} else if ("url_mybill".equals(id)) {
			String url = CheckUtil.isEmpty(item.item_url) ? SPUtil.getString(context, "url_mybill", "") : item.item_url;
			if (!CheckUtil.isEmpty(url)) {
				intent = new Intent(context, MineWebActivity.class).putExtra("url", url)
						.putExtra("urltype", item.item_type).putExtra("type", item.item_name);
			}
		} else if ("client_center".equals(id)) {
			// Shop entries open only when StaticInfo.myShopList holds at least one shop.
			if (StaticInfo.myShopList != null && StaticInfo.myShopList.size() > 0) {
				intent = new Intent(context, CustomerCenterActivity.class);
			}
		} else if ("url_myservice".equals(id)) {
			intent = new Intent(context, MyShopServiceRecordActivity.class);
		} else if ("discount".equals(id)) {
			intent = new Intent(context, DiscountListActivity.class);
		} else if ("scan".equals(id)) {
			if (checkMember()) {
				intent = new Intent(context, CaptureActivity.class);
			}
		} else if ("communication".equals(id)) {
			if (checkMember()) {
				intent = new Intent(context, ChatHomeActivity.class);
			}
		} else if ("sale_center".equals(id)) {
			if (StaticInfo.myShopList != null && StaticInfo.myShopList.size() > 0) {
				intent = new Intent(context, MarketingCenterActivity.class);
			}
		} else if ("sale_clerk".equals(id)) {
			if (StaticInfo.myShopList != null && StaticInfo.myShopList.size() > 0) {
				// The staff page uses the sid and creator of the first shop.
				intent = new Intent(context, ShopStaffSeeActivity.class)
						.putExtra("sid", StaticInfo.myShopList.get(0).sid)
						.putExtra("creator", StaticInfo.myShopList.get(0).creator);
			}
		} else if ("contacts".equals(id)) {
			intent = new Intent(context, FriendsActivity.class);
		} else if ("myshop".equals(id)) {
			intent = new Intent(context, MyShopActivity.class);
		} else if ("setting".equals(id)) {
			intent = new Intent(context, SettingActivity.class);
		} else if ("suggestion".equals(id)) {
			intent = new Intent(context, SuggestionActivity.class);
		} else if (!CheckUtil.isEmpty(item.item_url)) {
			// Any other id opens its item_url as a web page, and without one the tap does nothing.
			intent = new Intent(context, MineWebActivity.class).putExtra("url", item.item_url)
					.putExtra("urltype", item.item_type).putExtra("type", item.item_name);
		}
		// intent stays null whenever a condition above fails, and then no page opens.
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	class Holder {
		View blankview;
		LinearLayout ll_item;
		ImageView image_thumb;
		TextView title;
		ImageView image_redpoint;
		TextView unread_msg_number;
	}
}
