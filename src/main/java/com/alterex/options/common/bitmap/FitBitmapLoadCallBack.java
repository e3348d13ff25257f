/*
 * Sizes the ImageView to the full screen width and a height that keeps the bitmap's aspect ratio,
 * then shows the bitmap. A failed load shows a default image instead.
 */
package com.alterex.options.common.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.alterex.ailink.R;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

/**
 *根据图片宽高比适配的回调
 */
public class FitBitmapLoadCallBack extends BitmapLoadCallBack<ImageView> {

	@Override
	public void onLoadCompleted(ImageView container, String uri,
			Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
		DisplayMetrics dm = new DisplayMetrics();  
        
        WindowManager wm = (WindowManager)container.getContext().getSystemService(Context.WINDOW_SERVICE);
        int screenwidth = wm.getDefaultDisplay().getWidth();
        int screenheight = wm.getDefaultDisplay().getHeight();
        int bitmapwidth = bitmap.getWidth();
        int bitmapheight = bitmap.getHeight();
        //动态设置ImageView的大小  
        double h = (double)screenwidth/bitmapwidth*bitmapheight; 
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(screenwidth,(int)h);  
        container.setLayoutParams(params);  
        // Margins go on the same params object already attached to the view, adding a 20-pixel top
        // gap.
        params.setMargins(0, 20, 0, 0);  
        container.setImageBitmap(bitmap);  
	}

	@Override
	public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
		container.setImageResource(R.drawable.talk_default_image);
	}

}
