// Stand-in for the Google Maps Android API (a renderer that can't be had here): turns map positions into
// screen points of the map's view and back, a plain linear projection around the camera's target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final float centreX;
	private final float centreY;
	private final double pixelsPerDegree;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.centreX = width / 2f;
		this.centreY = height / 2f;
		// 256 dp for the whole world at zoom 0, doubling with each zoom level.
		this.pixelsPerDegree = 256 * density * Math.pow(2, camera.zoom) / 360;
	}

	/**
	 * Latitude here scales like longitude, while the SDK's Mercator projection stretches it
	 * further from the equator.
	 */
	public Point toScreenLocation(LatLng location) {
		return new Point(
				(int) Math.round(centreX + (location.longitude - camera.target.longitude) * pixelsPerDegree),
				(int) Math.round(centreY - (location.latitude - camera.target.latitude) * pixelsPerDegree));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(camera.target.latitude - (point.y - centreY) / pixelsPerDegree,
				camera.target.longitude + (point.x - centreX) / pixelsPerDegree);
	}
}
