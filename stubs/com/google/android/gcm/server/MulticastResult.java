/*
 * Stand-in for Google's gcm-server library: the results of sending to several tokens, in token order.
 */
package com.google.android.gcm.server;

import java.util.List;

/**
 * Unlike the library, no success, failure or multicast id counts.
 */
public final class MulticastResult {

	private final List<Result> results;

	MulticastResult(List<Result> results) {
		this.results = results;
	}

	public List<Result> getResults() {
		return results;
	}
}
