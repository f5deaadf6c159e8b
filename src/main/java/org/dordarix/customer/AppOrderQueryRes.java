/*
 * Response that adds a list of AppOrder entries as data to the BaseRes fields.
 */
package org.dordarix.customer;

import java.util.List;

public class AppOrderQueryRes extends BaseRes{
	private List<AppOrder> data;

	public List<AppOrder> getData() {
		return data;
	}

	public void setData(List<AppOrder> data) {
		this.data = data;
	}

}
