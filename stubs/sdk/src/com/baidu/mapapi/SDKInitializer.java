// Stand-in for the Baidu map SDK's com.baidu.mapapi.SDKInitializer (no registry serves the SDK):
// keeps the application context that the map classes need, e.g. to load a resource as a marker icon.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        if (appContext == null) {
            throw new IllegalStateException("SDKInitializer.initialize(Context) has not been called");
        }
        return appContext;
    }
}
