// Stand-in for the Google Maps Android API (a renderer that can't be had here): makes marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
