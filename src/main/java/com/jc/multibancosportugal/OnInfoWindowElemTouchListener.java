package com.jc.multibancosportugal;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.google.android.gms.maps.model.Marker;

/**
 * A touch listener for a custom view laid over a GoogleMap marker info window. When a touch
 * lands inside the bounds of the view, a click is confirmed after a short delay.
 * 
 * Only the first constructor parameter (the custom view) is used; its width and height
 * determine whether a touch falls inside it.
 * 
 * Override onClickConfirmed(View v, Marker marker) to process click events.
 * 
 */
public abstract class OnInfoWindowElemTouchListener implements OnTouchListener {
	

	private final View view;

	private final Handler handler = new Handler();
	
	private Marker marker;

	public OnInfoWindowElemTouchListener(View view_normal, Drawable bgDrawableNormal, Drawable bgDrawablePressed, View view_add) {
		
		this.view = view_normal;

	}

	/**
	 * Set the marker whose window is being tested.
	 * 
	 * @param marker
	 */
	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	// Delivers the confirmed click for the current marker
	private final Runnable confirmClickRunnable = new Runnable() {
		public void run() {
			// The marker is read when the runnable fires, so a setMarker call made after posting
			// changes which marker is reported.
			onClickConfirmed(view, marker);
		}
	};

	/**
	 * This is called after a successful click
	 */
	protected abstract void onClickConfirmed(View v, Marker marker);

	@Override
	public boolean onTouch(View touchedView, MotionEvent event) {
		

		
		Log.i(" X ->"+event.getX(),"Y-> "+event.getY() );
		Log.i(" view2 ->"+view.getWidth(),"view2GetHeight "+view.getHeight() );
        // Event coordinates are relative to the touched view, but they are compared with the
        // stored view's size. Both edges are inclusive.
        if (0 <= event.getX() && event.getX() <= view.getWidth() && 0 <= event.getY() && event.getY() <= view.getHeight()) {
        	Log.i("","Pressedview");
            // Each in-bounds event replaces the pending confirmation, so one tap confirms once, 150 ms
            // after its last event.
            handler.removeCallbacks(confirmClickRunnable);
            handler.postDelayed(confirmClickRunnable, 150);
        }

		// Returning false leaves the touch unconsumed, so other handlers still receive it.
		return false;
	}
}
