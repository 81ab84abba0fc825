// Stand-in for AMap's AMapOptions (map renderer, not served by any registry): the logo position constant.
package com.amap.api.maps;

public class AMapOptions {
    public static final int LOGO_POSITION_BOTTOM_LEFT = 0;
}
