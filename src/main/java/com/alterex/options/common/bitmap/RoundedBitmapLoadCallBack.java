/*
 * Shows a loaded image after passing it through ImageTools.getRoundedCornerBitmap, and shows the
 * talk_default_image drawable when the load fails.
 */
package com.alterex.options.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.com.alterex.ailink.R;

import com.alterex.util.ImageTools;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

/**
 * 加载圆角Bitmap的回调
 * 
 */
public class RoundedBitmapLoadCallBack extends BitmapLoadCallBack<ImageView>{

	@Override
	public void onLoadCompleted(ImageView container, String uri,
			Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
		// The bitmap returned by the helper, not the loaded one, is what the view displays.
		Bitmap roundbitmap = ImageTools.getRoundedCornerBitmap(bitmap);
		container.setImageBitmap(roundbitmap);
	}

	@Override
	public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
		container.setImageResource(R.drawable.talk_default_image);
	}
}
