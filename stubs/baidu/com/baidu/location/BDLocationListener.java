/*
 * Stand-in for the Baidu location SDK (see BDLocation): the listener that LocationClient feeds.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
