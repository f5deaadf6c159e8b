/*
 * Stand-in for the location SDK's listener: a platform LocationListener that also takes the
 * SDK's AMapLocation fixes.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
