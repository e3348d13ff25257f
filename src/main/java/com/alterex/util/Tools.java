/*
 * Static helpers for hashing, relative time labels from "yyyy-MM-dd HH:mm:ss" strings, list view
 * sizing, text length, unit conversion, name validation and lookups in friend and group lists. The
 * three friendly_time variants share parseTime and daysBefore. daysBefore counts calendar days by
 * zeroing the time of day, so labels follow dates rather than elapsed hours.
 */
package com.alterex.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alterex.options.mine.friends.User;
import com.alterex.options.talk.group.Group;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 常用工具方法
 */
public class Tools {

	/**
	 * SHA1，返回小写十六进制
	 */
	public static String SHA1(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] bytes = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff makes a negative byte print as two hex digits: -1 becomes
				// "ff", not "ffffffff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null for text that does not fit the pattern; each caller then shows the raw string.
	 */
	private static Date parseTime(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	/** 与今天相差的天数（今天 0，昨天 1） */
	private static int daysBefore(Date date) {
		// Both calendars are cut to midnight before subtracting, so 23:59 yesterday and 00:01
		// today are 1 day apart. A date after today gives a negative count.
		Calendar today = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return (int) ((today.getTimeInMillis() - c.getTimeInMillis()) / 86400000L);
	}

	/**
	 * 友好时间：刚刚、n分钟前、n小时前、昨天、前天、n天前，再早显示日期
	 * 
	 * @param time yyyy-MM-dd HH:mm:ss
	 */
	public static String friendly_time(String time) {
		Date date = parseTime(time);
		if (date == null) {
			// Text that does not parse is shown unchanged.
			return time;
		}
		long diff = System.currentTimeMillis() - date.getTime();
		int days = daysBefore(date);
		// Example at 14:30: 14:00 today gives a diff of 1,800,000 ms, so "30分钟前", and 09:00 gives
		// "5小时前". A time later today gives a negative diff, which also shows "刚刚".
		if (days == 0) {
			if (diff < 60000L) {
				return "刚刚";
			} else if (diff < 3600000L) {
				return diff / 60000L + "分钟前";
			}
			return diff / 3600000L + "小时前";
		} else if (days == 1) {
			return "昨天";
		} else if (days == 2) {
			return "前天";
		} else if (days > 2 && days <= 10) {
			return days + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 今天显示时分，昨天显示“昨天 时分”，今年显示月日时分，再早显示日期
	 */
	public static String friendly_time2(String time) {
		Date date = parseTime(time);
		if (date == null) {
			return time;
		}
		int days = daysBefore(date);
		if (days == 0) {
			return new SimpleDateFormat("HH:mm").format(date);
		} else if (days == 1) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		}
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		c.setTime(date);
		// The current year is read before c is moved to the date, so this compares the date's year
		// with this year.
		if (c.get(Calendar.YEAR) == year) {
			return new SimpleDateFormat("MM-dd HH:mm").format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 今天、昨天，其余显示月日
	 */
	public static String friendly_time3(String time) {
		Date date = parseTime(time);
		if (date == null) {
			return time;
		}
		int days = daysBefore(date);
		if (days == 0) {
			return "今天";
		} else if (days == 1) {
			return "昨天";
		}
		return new SimpleDateFormat("MM月dd日").format(date);
	}

	/**
	 * 按子项高度设置 ListView 高度（嵌在 ScrollView 中时使用）
	 */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A new row view is built for each item. measure(0, 0) passes unspecified specs, so
			// each row reports its natural height.
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows, so there are count - 1 of them; 3 rows of 100px with 2px
		// dividers give 304.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * 字数：中文算1个，英文数字算半个（四舍五入）
	 */
	public static long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int code = c.charAt(i);
			// Codes 1 to 126 count as half; everything else, including 0 and 127, counts as one.
			// Example: "ab中" gives 0.5 + 0.5 + 1 = 2, and "abc" gives 1.5, which rounds to 2.
			if (code > 0 && code < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return Math.round(len);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 33dp at density 1.5 is 49.5, plus 0.5 gives 50.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 邻客号规则：字母数字下划线，1到20个字符
	 */
	public static boolean RegexName(String name) {
		// matches() already needs the whole string to fit, so an empty name and a 21-character
		// name both fail.
		return name.matches("^[a-zA-Z0-9_]{1,20}$");
	}

	/**
	 * uid 是否在好友列表中
	 */
	public static boolean checkFriends(List<User> list, String uid) {
		// A null list means the friends were never loaded, so the uid counts as not a friend.
		if (list == null) {
			return false;
		}
		for (User user : list) {
			if (user.uid.equals(uid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 从好友列表中删除 uid
	 */
	public static void removeFriends(List<User> list, String uid) {
		if (list == null) {
			return;
		}
		Iterator<User> it = list.iterator();
		while (it.hasNext()) {
			// Removes every entry with that uid, not just the first.
			if (it.next().uid.equals(uid)) {
				it.remove();
			}
		}
	}

	/**
	 * gid 是否在群列表中
	 */
	public static boolean checkGroups(List<Group> list, String gid) {
		for (Group group : list) {
			if (group.gid.equals(gid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 距结束日期：0 还早，1 剩3天以内，2 已过期
	 * 
	 * @param end_time yyyy-MM-dd
	 */
	public static int nowToEndTimes(String end_time) {
		try {
			Date end = new SimpleDateFormat("yyyy-MM-dd").parse(end_time);
			// Negated so the value counts days from today to the end date. An end date 4 days
			// ahead gives 0; 3 days ahead or today gives 1; yesterday gives 2.
			int days = -daysBefore(end);
			if (days < 0) {
				return 2;
			} else if (days <= 3) {
				return 1;
			}
			return 0;
		} catch (ParseException e) {
			// An unparseable date counts as not yet near its end.
			return 0;
		}
	}

	/**
	 * 比较两个日期：1 结束晚于开始，2 结束早于开始，3 相同，0 格式错误
	 * 
	 * @param begin yyyy-MM-dd
	 * @param end   yyyy-MM-dd
	 */
	public static int timeCompare(String begin, String end) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date b = format.parse(begin);
			Date e = format.parse(end);
			// Both dates parse to midnight, so the same day gives 3; an unparseable string on
			// either side gives 0.
			if (e.after(b)) {
				return 1;
			} else if (e.before(b)) {
				return 2;
			}
			return 3;
		} catch (ParseException e) {
			return 0;
		}
	}
}
