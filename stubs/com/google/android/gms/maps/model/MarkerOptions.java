// Stand-in for the Google Maps Android API (a renderer that can't be had here): what a new marker holds.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	String title;
	String snippet;
	LatLng position;
	BitmapDescriptor icon;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
