// Stand-in for the Google Maps Android API (a renderer that can't be had here). It draws nothing, but keeps
// the markers and the camera, and turns a tap on its view into what a map does: on a marker, that marker's
// info window opens; elsewhere, the map click listener gets the tapped position.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.InfoWindowHost {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	/** How far from a marker's point, in dp, a tap still lands on its icon. */
	private static final int MARKER_TOUCH_DP = 24;

	private final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener onMapClickListener;
	private Marker shownMarker;
	private View shownInfoWindow;

	GoogleMap(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, this);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
		shownMarker = null;
		shownInfoWindow = null;
	}

	/**
	 * The camera jumps here at once, while the SDK moves it over time.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update.position;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(),
				view.getResources().getDisplayMetrics().density);
	}

	/** The stand-in's own: the markers the map shows, oldest first. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** The stand-in's own: the view of the info window that is open, or null. */
	public View getShownInfoWindow() {
		return shownInfoWindow;
	}

	@Override
	public void showInfoWindow(Marker marker, boolean show) {
		if (!show) {
			if (shownMarker == marker) {
				shownMarker = null;
				shownInfoWindow = null;
			}
			return;
		}
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		// With no adapter, or with both adapter calls giving null, the window stays null here,
		// while the SDK shows its default window with the title and snippet.
		if (window != null) {
			// At most the size of the map
			window.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.AT_MOST));
			window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		}
		shownMarker = marker;
		shownInfoWindow = window;
	}

	@Override
	public boolean isInfoWindowShown(Marker marker) {
		return shownMarker == marker;
	}

	/** A tap at (x, y) on the map's view. */
	void tap(float x, float y) {
		Projection projection = getProjection();
		float reach = MARKER_TOUCH_DP * view.getResources().getDisplayMetrics().density;
		for (int i = markers.size() - 1; i >= 0; i--) {
			Point point = projection.toScreenLocation(markers.get(i).getPosition());
			// The icon stands on the marker's point, so it covers the space just above it.
			if (Math.abs(x - point.x) <= reach && y <= point.y && y >= point.y - 2 * reach) {
				// Unlike the SDK's default, a marker tap here does not also center the camera on
				// the marker.
				markers.get(i).showInfoWindow();
				return;
			}
		}
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
		}
	}
}
