// Stand-in for Baidu location's client option (shrunk name i). The stand-in client reports one fix from a setting,
// so the options are taken and not used.
package com.baidu.location;

public class i {
    public enum a_2 { Hight_Accuracy }

    public void a(a_2 mode) {
    }

    public void a(String coorType) {
    }

    public void a(boolean openGps) {
    }

    public void b(boolean needAddress) {
    }

    public void c(boolean needDescription) {
    }

    public void d(boolean needDirection) {
    }
}
