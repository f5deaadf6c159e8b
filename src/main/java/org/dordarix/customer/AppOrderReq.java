/*
 * Request carrying one AppOrder alongside the phone key inherited from BaseReq.
 */
package org.dordarix.customer;

public class AppOrderReq extends BaseReq {
	private AppOrder appOrder;

	public AppOrder getAppOrder() {
		return appOrder;
	}

	public void setAppOrder(AppOrder appOrder) {
		this.appOrder = appOrder;
	}

}
