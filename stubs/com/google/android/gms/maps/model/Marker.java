// Stand-in for the Google Maps Android API (a renderer that can't be had here): a marker on the map,
// whose info window the map opens and closes.
package com.google.android.gms.maps.model;

public final class Marker {
	/** Called with this marker to open (true) or close (false) its info window. */
	public interface InfoWindowHost {
		void showInfoWindow(Marker marker, boolean show);
		boolean isInfoWindowShown(Marker marker);
	}

	private final MarkerOptions options;
	private final InfoWindowHost host;

	public Marker(MarkerOptions options, InfoWindowHost host) {
		this.options = options;
		this.host = host;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	/**
	 * These markers cannot be moved or removed, unlike SDK markers.
	 */
	public LatLng getPosition() {
		return options.position;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this, true);
	}

	public void hideInfoWindow() {
		host.showInfoWindow(this, false);
	}

	public boolean isInfoWindowShown() {
		return host.isInfoWindowShown(this);
	}
}
