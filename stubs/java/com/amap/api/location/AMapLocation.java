/*
 * Stand-in for the location SDK's AMapLocation (the SDK is not served by any registry in this
 * form). A fix of the platform LocationManager, keeping its extras: "desc" holds the address
 * as "province city county street".
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
