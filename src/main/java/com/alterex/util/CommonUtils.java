/*
 * Static helpers for device, app and network facts, a persistent per-install id, and one-line text
 * previews of chat messages.
 */
package com.alterex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;

import java.util.List;
import java.util.UUID;

/**
 * 设备、版本、网络等公共方法
 */
public class CommonUtils {

	/**
	 * 当前应用的版本信息（versionName、versionCode）
	 */
	public static PackageInfo getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Wraps the checked lookup failure so callers need not handle it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 设备信息：厂商 型号
	 */
	public static String getPhoneInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * 本机唯一标识，首次生成后保存，之后不变
	 */
	public static String getUUID(Context context) {
		// Generated on the first call and stored under uuid, so later calls return the same value
		// while that entry remains.
		String uuid = SPUtil.getString(context, "uuid", "");
		if (CheckUtil.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			SPUtil.saveString(context, "uuid", uuid);
		}
		return uuid;
	}

	/**
	 * 屏幕尺寸：宽*高（像素）
	 */
	public static String getDensity(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the info is null, which is reported as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 栈顶 Activity 的类名
	 */
	public static String getTopActivity(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first running task is read; an empty or missing result gives an empty string.
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
			return tasks.get(0).topActivity.getClassName();
		}
		return "";
	}

	/**
	 * 根据消息内容和消息类型获取消息内容提示
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		switch (message.getType()) {
		case IMAGE: // 图片消息
			digest = context.getResources().getString(R.string.picture);
			break;
		case VOICE: // 语音消息
			digest = context.getResources().getString(R.string.voice);
			break;
		case TXT: // 文本 或 链接消息
			// The text body is the default digest, replaced below by a link label or a notice
			// text.
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			digest = txtBody.getMessage();
			int type = 0;
			String name = "";
			// Both attributes are optional. A missing type leaves type 0 and name empty, because
			// the exception also skips the name read.
			try {
				type = message.getIntAttribute("type");
				name = message.getStringAttribute("receiverName");
			} catch (EaseMobException e) {
			}
			if (Boolean.valueOf(message.getStringAttribute("web", "false"))) { // 网页地址
				String[] content = txtBody.getMessage().split("#");
				// Web bodies are #-separated, and only the title field is shown: a body News#...
				// gives [链接]News.
				digest = "[链接]" + content[0];
			}
			// A non-empty notice text overrides everything, so a type-3 message with name Bo from
			// someone else reads 群主邀请Bo加入了群聊.
			String text = getMessageText(type, message.getFrom(), name);
			if (!CheckUtil.isEmpty(text)) {
				digest = text;
			}
			break;
		default:
			return "";
		}
		return digest;
	}

	/**
	 * 本地提示消息的文字（见 StaticInfo.addConversation）
	 */
	private static String getMessageText(int type, String uid, String name) {
		// A null sender counts as not own; type 3 is the only case with text for both sides.
		boolean own = uid != null && uid.equals(StaticInfo.uid);
		switch (type) {
		case 2:
			return own ? "你已同意" + name + "的好友请求，现在可以开始聊天了" : "";
		case 3:
			return own ? "你邀请" + name + "加入了群聊" : "群主邀请" + name + "加入了群聊";
		case 4:
			return own ? "你通过扫描二维码加入了群聊" : "";
		}
		return "";
	}
}
