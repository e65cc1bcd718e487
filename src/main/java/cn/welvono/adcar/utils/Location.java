/*
 * Asks the location service for one GPS fix and hands it to the web page. The listener runs on the
 * main looper, packs latitude, longitude, accuracy and fix time into a JSON string, and passes it
 * to ApiJs.gpsLocationInfo for MainActivity.currentWebView. Only one update arrives, and the
 * provider callbacks do nothing.
 */
package cn.welvono.adcar.utils;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import cn.welvono.adcar.ApiJs;
import cn.welvono.adcar.MainActivity;

import com.alibaba.fastjson.JSONObject;

public class Location {

    public static void startLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                JSONObject info = new JSONObject();
                info.put("latitude", location.getLatitude());
                info.put("longitude", location.getLongitude());
                info.put("accuracy", location.getAccuracy());
                // Fix time in milliseconds since the epoch, as Location.getTime gives it.
                info.put("time", location.getTime());
                new ApiJs(MainActivity.currentWebView).gpsLocationInfo(info.toJSONString());
            }

            // called before Android 11, where these have no default
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        }, Looper.getMainLooper());
    }
}
