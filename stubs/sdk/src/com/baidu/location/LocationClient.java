// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (no registry serves the SDK).
// The device position comes from a setting, Java system properties read at each fix:
//   stub.location.lat / stub.location.lng (default 39.915 / 116.404), stub.location.city (default "北京市"),
//   stub.location.cityCode (default "131", the city id the app itself falls back to),
//   stub.location.addr (default "北京市东城区东长安街"), stub.location.fail=true gives loc type 62 (no fix).
// start() delivers a fix to the registered listeners on the main thread, then again every scan span
// (when it is at least 1000 ms) until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = makeFix();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                if (started) {
                    listener.onReceiveLocation(location);
                }
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        // The fix comes from the setting, so nothing of the context is needed.
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(locate);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(locate);
    }

    private BDLocation makeFix() {
        BDLocation location = new BDLocation();
        if (Boolean.parseBoolean(System.getProperty("stub.location.fail", "false"))) {
            location.locType = BDLocation.TypeCriteriaException;
            return location;
        }
        location.locType = BDLocation.TypeNetWorkLocation;
        location.latitude = Double.parseDouble(System.getProperty("stub.location.lat", "39.915"));
        location.longitude = Double.parseDouble(System.getProperty("stub.location.lng", "116.404"));
        if (option.isNeedAddress) {
            location.city = System.getProperty("stub.location.city", "北京市");
            location.cityCode = System.getProperty("stub.location.cityCode", "131");
            location.addrStr = System.getProperty("stub.location.addr", "北京市东城区东长安街");
        }
        return location;
    }
}
