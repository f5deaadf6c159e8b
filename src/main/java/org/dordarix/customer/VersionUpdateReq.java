/*
 * Request holding an app name, whose constructor takes a Context but sets no field from it.
 */
package org.dordarix.customer;

import android.content.Context;

public class VersionUpdateReq extends BaseReq {
	private String appName;

	public VersionUpdateReq(Context ctx) {
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

}
