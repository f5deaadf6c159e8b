/*
 * Wraps a list of TWTrack entries and, unlike TrackRes, does not extend BaseRes.
 */
package org.dordarix.customer;

import java.util.List;

public class TWTrackRes {
	private List<TWTrack> tracesList;

	public List<TWTrack> getTracesList() {
		return tracesList;
	}

	public void setTracesList(List<TWTrack> tracesList) {
		this.tracesList = tracesList;
	}

}
