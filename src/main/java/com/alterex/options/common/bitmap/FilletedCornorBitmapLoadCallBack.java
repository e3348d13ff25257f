/*
 * Displays each loaded image wrapped in a RoundedDrawable built with the arguments 10 and 0,
 * instead of setting the raw bitmap on the view.
 */
package com.alterex.options.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.alterex.util.widget.RoundedDrawable;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

/**
 * 加载图像四个角都是圆角的Bitmap的回调
 * 原理是通过RoundedDrawable 来实现
 * 
 */
public class FilletedCornorBitmapLoadCallBack extends BitmapLoadCallBack<ImageView> {

	@Override
	public void onLoadCompleted(ImageView container, String uri,
			Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
		container.setImageDrawable(new RoundedDrawable(bitmap, 10, 0));
	}

	/**
	 * Nothing is set on failure, so the ImageView keeps whatever it showed before the load.
	 */
	@Override
	public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
		
	}

}
