// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (no registry serves the SDK):
// one location fix as LocationClient hands it to its listeners.
package com.baidu.location;

public class BDLocation {

    /** The fix came from the network (success). */
    public static final int TypeNetWorkLocation = 161;
    /** No usable fix could be made. */
    public static final int TypeCriteriaException = 62;

    int locType;
    double latitude;
    double longitude;
    String city;
    String cityCode;
    String addrStr;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
