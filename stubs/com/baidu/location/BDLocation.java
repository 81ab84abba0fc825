// Stand-in for Baidu location's BDLocation: a fix's province (j), city (k) and district (l).
package com.baidu.location;

public class BDLocation {
    private final String province, city, district;

    public BDLocation(String province, String city, String district) {
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public String j() {
        return province;
    }

    public String k() {
        return city;
    }

    public String l() {
        return district;
    }
}
