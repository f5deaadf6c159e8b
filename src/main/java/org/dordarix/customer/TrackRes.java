/*
 * Response that adds a list of TWStep entries as data to BaseRes.
 */
package org.dordarix.customer;

import java.util.List;

public class TrackRes extends BaseRes{
	private List<TWStep> data;

	public List<TWStep> getData() {
		return data;
	}

	public void setData(List<TWStep> data) {
		this.data = data;
	}
}
