// Stand-in for the Google Maps Android API (a renderer that can't be had here): a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
