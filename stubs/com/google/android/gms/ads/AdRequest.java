// Stand-in for Google Mobile Ads (an ad service that can't be had here): a request for an ad.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
