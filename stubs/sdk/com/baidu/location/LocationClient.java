// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient): a device that, once started, reports one
// network fix on the main thread. The position comes from the system properties baidu.latitude / baidu.longitude.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public synchronized void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public synchronized void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public synchronized void start() {
		started = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				List<BDLocationListener> copy;
				synchronized (LocationClient.this) {
					if (!started) {
						return;
					}
					copy = new ArrayList<BDLocationListener>(listeners);
				}
				BDLocation fix = new BDLocation(161, // a network fix
						Double.parseDouble(System.getProperty("baidu.latitude", "39.9042")),
						Double.parseDouble(System.getProperty("baidu.longitude", "116.4074")));
				for (BDLocationListener listener : copy) {
					listener.onReceiveLocation(fix);
				}
			}
		});
	}

	public synchronized void stop() {
		started = false;
	}
}
