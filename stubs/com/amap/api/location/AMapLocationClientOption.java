// Stand-in for AMap location's AMapLocationClientOption. The stand-in client reports one fix per start, so the options
// are taken and not used.
package com.amap.api.location;

public class AMapLocationClientOption {
    public void setOnceLocation(boolean onceLocation) {
    }

    public void setOnceLocationLatest(boolean onceLocationLatest) {
    }
}
