/*
 * One mail number with its TWStep trace list, and unlike the Req and Res types it extends no base.
 */
package org.dordarix.customer;

import java.util.List;

public class TWTrack {
	private String mailNo;
	private List<TWStep> traces;

	public String getMailNo() {
		return mailNo;
	}

	public void setMailNo(String mailNo) {
		this.mailNo = mailNo;
	}

	public List<TWStep> getTraces() {
		return traces;
	}

	public void setTraces(List<TWStep> traces) {
		this.traces = traces;
	}

}
