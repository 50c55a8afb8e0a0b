// Stand-in for the ad service (not available here): a request for an ad.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NETWORK_ERROR
	}
}
