// Stand-in for xUtils 2 (com.lidroid.xutils): BitmapUtils loads an http(s) URL or a local file path
// off the main thread, decodes it and hands it to the view (or the callback) on the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapUtils {

	private static final Executor EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "BitmapUtils");
		t.setDaemon(true);
		return t;
	});

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
	/**
	 * Only this 4 MB memory cache, counted in bitmap bytes, is kept; the xUtils BitmapUtils also
	 * keeps loaded images in a disk cache.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private boolean memoryCacheEnabled = true;
	/** The last uri asked for each view, so that a reused list row does not get an older image. */
	private final Map<View, String> pending = new WeakHashMap<View, String>();

	public BitmapUtils(Context context) {
		this.context = context;
	}

	public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
		displayConfig.setBitmapConfig(config);
		return this;
	}

	public BitmapUtils configMemoryCacheEnabled(boolean enabled) {
		memoryCacheEnabled = enabled;
		if (!enabled) {
			memoryCache.evictAll();
		}
		return this;
	}

	/**
	 * Drops the uri from memory only; in xUtils clearCache also removes the disk-cached copy.
	 */
	public void clearCache(String uri) {
		memoryCache.remove(uri);
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, null);
	}

	public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
		synchronized (pending) {
			pending.put(container, uri);
		}
		if (uri == null || uri.length() == 0) {
			deliver(container, uri, null, null, callBack);
			return;
		}
		Bitmap cached = memoryCacheEnabled ? memoryCache.get(uri) : null;
		if (cached != null) {
			deliver(container, uri, cached, BitmapLoadFrom.MEMORY_CACHE, callBack);
			return;
		}
		final Bitmap.Config config = displayConfig.getBitmapConfig();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri, config);
				if (bitmap != null && memoryCacheEnabled) {
					memoryCache.put(uri, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (pending) {
							if (!uri.equals(pending.get(container))) {
								return;
							}
						}
						deliver(container, uri, bitmap, BitmapLoadFrom.URI, callBack);
					}
				});
			}
		});
	}

	private <T extends View> void deliver(T container, String uri, Bitmap bitmap, BitmapLoadFrom from, BitmapLoadCallBack<T> callBack) {
		if (callBack != null) {
			if (bitmap != null) {
				callBack.onLoadCompleted(container, uri, bitmap, displayConfig, from);
			} else {
				callBack.onLoadFailed(container, uri, null);
			}
		} else if (bitmap != null) {
			if (container instanceof ImageView) {
				((ImageView) container).setImageBitmap(bitmap);
			} else {
				container.setBackground(new BitmapDrawable(context.getResources(), bitmap));
			}
		}
	}

	/** Reads an http(s) URL or a file path; null when it cannot be read or decoded. */
	private static Bitmap load(String uri, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				try {
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					InputStream in = conn.getInputStream();
					try {
						return BitmapFactory.decodeStream(in, null, options);
					} finally {
						in.close();
					}
				} finally {
					conn.disconnect();
				}
			}
			String path = uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
			if (!new java.io.File(path).isFile()) {
				return null;
			}
			return BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			return null;
		}
	}
}
