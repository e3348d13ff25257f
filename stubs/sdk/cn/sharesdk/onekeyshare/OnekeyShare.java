// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare): no outside platform can be reached, so show() logs
// the share and runs the app's own custom action ("分享给朋友"), the one choice that stays in the app.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

public class OnekeyShare {

	private static final String TAG = "OnekeyShare";

	private String title;
	private String titleUrl;
	private String text;
	private String imageUrl;
	private String url;
	private String comment;
	private String site;
	private String siteUrl;
	private String customerLabel;
	private View.OnClickListener customerListener;

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
		customerLabel = label;
		customerListener = listener;
	}

	/**
	 * The real OnekeyShare opens a panel for choosing a platform. This stub only logs, then at
	 * once runs the custom action if one was set.
	 */
	public void show(Context context) {
		Log.i(TAG, "share " + title + " " + titleUrl + " " + text + " " + imageUrl + " " + url + " " + comment + " " + site + " " + siteUrl);
		if (customerListener != null) {
			Log.i(TAG, customerLabel);
			customerListener.onClick(new View(context));
		}
	}
}
