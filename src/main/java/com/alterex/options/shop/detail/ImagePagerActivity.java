/*
 * Shows a swipeable full-screen gallery of the image_urls addresses, opening at image_index. The
 * adapter loads each page with the BitmapUtils created in setupViews and reads urls set in
 * initialized, so both must be set before any page is instantiated. A page-change listener and
 * initialized both call showIndicator to keep the position label current. Tapping an image closes
 * the activity.
 */
package com.alterex.options.shop.detail;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

/**
 * 图片浏览：extra image_urls（服务器地址或本地路径）逐页显示，从 image_index 开始，点击图片关闭
 */
public class ImagePagerActivity extends ParentActivity {

	@ViewInject(R.id.pager)
	ViewPager pager;
	@ViewInject(R.id.indicator)
	TextView indicator;

	private String[] urls;
	private BitmapUtils bitmapUtils;

	@Override
	protected int getLayoutId() {
		return R.layout.image_detail_pager;
	}

	@Override
	protected void setupViews() {
		bitmapUtils = new BitmapUtils(this);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
	}

	@Override
	protected void initialized() {
		urls = getIntent().getStringArrayExtra("image_urls");
		int index = getIntent().getIntExtra("image_index", 0);
		pager.setAdapter(new ImagePagerAdapter());
		// ViewPager clamps an out-of-range index, so the label reads the current item back:
		// image_index 9 with 4 urls shows 4/4. The explicit call also covers index 0, where no
		// page-change event fires.
		pager.setCurrentItem(index);
		showIndicator(pager.getCurrentItem());
	}

	private void showIndicator(int position) {
		// Positions are zero-based, so position 2 of 5 addresses reads 3/5.
		indicator.setText((position + 1) + "/" + urls.length);
	}

	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so comparing identity is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.image_detail_fragment, container, false);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			final ProgressBar loading = (ProgressBar) view.findViewById(R.id.loading);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// The spinner stays until either callback hides it; on failure the page keeps an empty
			// image and shows a toast.
			loading.setVisibility(View.VISIBLE);
			bitmapUtils.display(image, urls[position], new BitmapLoadCallBack<ImageView>() {
				@Override
				public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
					loading.setVisibility(View.GONE);
					// This callback replaces the library's default one, so the bitmap appears only
					// because it is set here.
					container.setImageBitmap(bitmap);
				}

				@Override
				public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
					loading.setVisibility(View.GONE);
					showToast("图片加载失败");
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added when the pager drops a page.
			container.removeView((View) object);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the page end and pause calls in onPause under the same page name.
		MobclickAgent.onPageStart("图片浏览页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("图片浏览页面");
		MobclickAgent.onPause(this);
	}

}
