/*
 * Lets the buttons of a marker's info window take touches, although the map only draws that
 * window. init must get the map and the marker icon's height. setMarkerWithInfoWindow must get the
 * marker and its window view each time a window opens. Until both are set, touches go only to the
 * normal dispatch. While the window is shown, each touch is copied, shifted into the window's own
 * coordinates and offered to the window first.
 */
package com.jc.multibancosportugal;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The layout around the map. The map draws an info window as a picture, so its buttons get no
 * touches of their own: this layout hands each touch that lands on the shown window to the window's
 * view, then on to the map.
 */
public class MapWrapperLayout extends RelativeLayout{

	private GoogleMap map;
	// Space between the marker's point and the bottom of its window (the marker's icon)
	private int bottomOffsetPixels;
	private Marker marker;
	private View infoWindow;

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// If any of these is missing or the window is hidden, there is nothing to hit, so only the
		// normal dispatch runs.
		if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
			// The window stands centred above the marker's point, its bottom bottomOffsetPixels above it
			Point point = map.getProjection().toScreenLocation(marker.getPosition());
			MotionEvent copyEv = MotionEvent.obtain(ev);
			// The window's top-left on screen is (point.x - width/2, point.y - height -
			// bottomOffsetPixels), and subtracting it gives window coordinates. Example: point
			// (500, 800), window 300 by 200, offset 59 puts the top-left at (350, 541), so a touch
			// at (360, 560) reaches the window at (10, 19).
			copyEv.offsetLocation(-point.x + infoWindow.getWidth() / 2,
					-point.y + infoWindow.getHeight() + bottomOffsetPixels);
			ret = infoWindow.dispatchTouchEvent(copyEv);
			// Only the copy is shifted and recycled; ev stays in screen coordinates for the map.
			copyEv.recycle();
		}
		// A touch the window consumed does not reach the map; otherwise the layout dispatches it
		// as usual.
		return ret || super.dispatchTouchEvent(ev);
	}
}
