/*
 * Response that adds a list of SiteInfo entries as data to BaseRes.
 */
package org.dordarix.customer;

import java.util.List;

public class SiteQueryRes extends BaseRes{
	private List<SiteInfo> data;

	public List<SiteInfo> getData() {
		return data;
	}

	public void setData(List<SiteInfo> data) {
		this.data = data;
	}

}
