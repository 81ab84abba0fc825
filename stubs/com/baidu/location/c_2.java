// Stand-in for Baidu location's location listener (shrunk name c_2; location service, not served by any registry).
package com.baidu.location;

public interface c_2 {
    void a(BDLocation location);
}
