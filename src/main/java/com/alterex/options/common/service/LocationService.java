/*
 * Bound Android service that finds the device location once and reports it to a single
 * LocationChangeListener. A client binds, gets the service through MyBinder, then calls
 * setListener, which stores the listener and starts a worker thread running registerGPS.
 * registerGPS reports any last known fix through locationFirst, then requests GPS updates on the
 * worker thread's own Looper. The first non-null fix reaching locationChange writes the StaticInfo
 * coordinates, removes the updates, quits the worker loopers and calls locationChanged. onDestroy
 * removes updates and quits any loopers still running.
 */
package com.alterex.options.common.service;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.alterex.util.StaticInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationService extends Service
{
    
    /**
     * Set by registerGPS on the worker thread and read by locationChange and onDestroy; it stays
     * null until a setListener thread has reached registerGPS.
     */
    public LocationManager lm;
    
    private static final String TAG = "LocationService";
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // bindState is static and is set true on each bind but not reset anywhere in this class,
        // so it only tells that a bind has happened in this process.
        bindState = true;
        return new MyBinder();
    }
    
    /**
     * Returned from onBind so a client in the same process can call getService and then
     * setListener on this instance.
     */
    public class MyBinder extends Binder
    {
        public LocationService getService()
        {
            return LocationService.this;
        }
    }
    
    /**
     * 定位监视器
     */
    GpsStatus.Listener listener = new GpsStatus.Listener() // 查看地理位置状态
    {
        @Override
        public void onGpsStatusChanged(int event)
        {
            switch (event)
            {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Log.i(TAG, "第一次定位");
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // 卫星状态改变
                    Log.i(TAG, "卫星状态改变");
                    // 获取当前状态
                    GpsStatus gpsStatus = lm.getGpsStatus(null);
                    // 获取卫星颗数的默认最大值
                    int maxSatellites = gpsStatus.getMaxSatellites();
                    // 创建一个迭代器保存所有卫星
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                    int count = 0;
                    while (iters.hasNext() && count <= maxSatellites)
                    {
                        iters.next();
                        count++;
                    }
                    Log.i(TAG, "搜索到：" + count + "颗卫星");
                    
                    String bestProvider = lm.getBestProvider(getCriteria(), true);
                    Location location = lm.getLastKnownLocation(bestProvider);
                    locationChange(location);
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.i(TAG, "定位启动");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.i(TAG, "定位结束");
                    break;
            }
        };
    };
    
    /**
     * 位置监听
     */
    private LocationListener locationListener = new LocationListener()
    {
        
        /**
         * 位置信息变化时触发 ：
         */
        @Override
        public void onLocationChanged(Location location)
        {
            if (location != null)
                Log.i(TAG, "获取最新位置成功");
            locationChange(location);
            Log.i(TAG, "经度：" + location.getLongitude());
            Log.i(TAG, "纬度：" + location.getLatitude());
        }
        
        /**
         * GPS状态变化时触发
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            // Only logs the provider status; no fields or listeners change here.
            switch (status)
            {
                case LocationProvider.AVAILABLE:
                    Log.i(TAG, "当前GPS状态为可见状态");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.i(TAG, "当前GPS状态为服务区外状态");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.i(TAG, "当前GPS状态为暂停服务状态");
                    break;
            }
        }
        
        /**
         * GPS开启时触发
         */
        @Override
        public void onProviderEnabled(String provider)
        {
            Log.i(TAG, "GPS开启");
            // Re-reads the last known fix from the provider just enabled; if there is one,
            // locationChange reports it and stops further updates.
            Location location = lm.getLastKnownLocation(provider);
            // 得到最新的位置信息
            locationChange(location);
        }
        
        /**
         * GPS禁用时触发
         */
        @Override
        public void onProviderDisabled(String provider)
        {
            Log.i(TAG, "GPS禁用");
            // Passing null only logs in locationChange, so disabling GPS leaves the update
            // registration and the worker thread running.
            locationChange(null);
        }
        
    };
    
    /**
     * Both callbacks run on a setListener worker thread, not the main thread: locationFirst with
     * the cached fix before updates are requested, locationChanged with the first fix that ends
     * the updates.
     */
    public interface LocationChangeListener
    {
        public void locationChanged(double latitude, double longitude);
        
        public void locationFirst(double latitude, double longitude);
    }
    
    /**
     * Single receiver; a later setListener call replaces it for every worker thread still running.
     */
    private LocationChangeListener locationChangeListener;
    
    public static boolean bindState = false;
    
    /**
     * The loopers of the worker threads that setListener started.
     */
    private final List<Looper> loopers = new ArrayList<Looper>();
    
    /**
     * Runs on the worker thread started by setListener. With GPS disabled it returns at once and
     * the thread ends; otherwise it blocks in Looper.loop until quitLoopers quits its looper.
     */
    private void registerGPS()
    {
        lm = (LocationManager)getSystemService(LOCATION_SERVICE);
        
        // 判断GPS是否正常启动
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            // When GPS is off, this opens the location settings screen and registers no listener.
            // Nothing in this method retries afterwards. A service starts it in a new task.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // 返回开启GPS导航设置界面
        }
        else
        {
            // getBestProvider with enabledOnly true picks among enabled providers matching
            // getCriteria, so this cached fix may come from a different provider than the GPS
            // updates requested below.
            String bestProvider = lm.getBestProvider(getCriteria(), true);
            Location location = lm.getLastKnownLocation(bestProvider);
            if (location != null)
            {
                // The cached fix goes to locationFirst and StaticInfo, yet updates are still
                // requested, so a fresh fix can later arrive through locationChanged.
                locationChangeListener.locationFirst(location.getLatitude(), location.getLongitude());
                StaticInfo.latitude = location.getLatitude();
                StaticInfo.longitude = location.getLongitude();
                Log.i(TAG, "获取到上次地址\n\n经度:" + String.valueOf(location.getLongitude()) + "\n纬度："
                        + String.valueOf(location.getLatitude()));
                
            }
            
            // 设置监听器，每2秒请求一次GPS位置更新
            
            Looper.prepare();
            // Synchronized because quitLoopers can run on another thread, such as the main thread
            // in onDestroy, while this worker adds its looper.
            synchronized (loopers)
            {
                loopers.add(Looper.myLooper());
            }
            // requestLocationUpdates needs a Looper on the calling thread to deliver callbacks.
            // Looper.loop() then blocks, which keeps this worker thread alive to receive updates
            // every 2000 ms with 0 m minimum distance, until the first fix or onDestroy quits it.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
            Looper.loop();
        }
    }
    
    /**
     * 位置信息变化时触发
     */
    private void locationChange(Location location)
    {
        // Updates are removed and loopers quit before the listener is told, so no further fix
        // reaches this method; the current callback still completes because quit only stops the
        // loop after the message being handled.
        if (location != null)
        {
            // Updates are removed on the first non-null fix, so each registration delivers at most
            // one fix through this path, and the worker threads end.
            lm.removeUpdates(locationListener);
            quitLoopers();
            // StaticInfo keeps the latest coordinates globally, overwriting any cached values
            // written by registerGPS.
            StaticInfo.latitude = location.getLatitude();
            StaticInfo.longitude = location.getLongitude();
            locationChangeListener.locationChanged(location.getLatitude(), location.getLongitude());
            Log.i(TAG, "地址变动\n\n经度:" + String.valueOf(location.getLongitude()) + "\n纬度："
                    + String.valueOf(location.getLatitude()));
        }
        else
        {
            Log.i(TAG, "location==null");
        }
    }
    
    /**
     * Asks for fine accuracy, low power, no cost and no speed, bearing or altitude; it only
     * chooses the provider for last-known lookups, while live updates always use GPS_PROVIDER.
     */
    private Criteria getCriteria()
    {
        Criteria criteria = new Criteria();
        // 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 设置是否要求速度
        criteria.setSpeedRequired(false);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        // 设置是否需要方位信息
        criteria.setBearingRequired(false);
        // 设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Only logs and defers to Service; bindState and any running worker thread are left as
        // they are.
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
    
    @Override
    public void onDestroy()
    {
        // Removes the listener only if registerGPS got as far as fetching the LocationManager,
        // then ends any worker threads still looping so none outlive the service.
        Log.i(TAG, "onDestroy");
        if (lm != null)
            lm.removeUpdates(locationListener);
        quitLoopers();
        super.onDestroy();
    }
    
    private void quitLoopers()
    {
        // Quits every registered worker looper so its Looper.loop returns and the thread finishes;
        // clearing the list keeps later calls from touching loopers already quit.
        synchronized (loopers)
        {
            for (Looper looper : loopers)
                looper.quit();
            loopers.clear();
        }
    }
    
    public void setListener(LocationChangeListener locationChangeListener)
    {
        // Each call starts a new worker thread running registerGPS; when GPS is on, that thread's
        // looper joins loopers so the first fix or onDestroy can end it.
        this.locationChangeListener = locationChangeListener;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                registerGPS();
            }
        }).start();
    }
}
