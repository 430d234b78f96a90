// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption (no registry serves the SDK).
package com.baidu.location;

public class LocationClientOption {

    int scanSpan;
    boolean isNeedAddress;

    /** The fix comes from a setting (see LocationClient): no GPS to open, one coordinate type. */
    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }

    /** Interval in ms between fixes while started; below 1000 a start gives a single fix. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }
}
