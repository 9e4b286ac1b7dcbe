/** Stand-in for the map vendor's location SDK: receives the location fixes. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
