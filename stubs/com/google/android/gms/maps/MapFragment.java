// Stand-in for the Google Maps Android API (a renderer that can't be had here): the fragment that holds
// the map. Its view draws nothing and hands each tap to the map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		map = new GoogleMap(view);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any lift counts as a tap, even after a drag; this map never pans, unlike the
				// SDK's.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					map.tap(event.getX(), event.getY());
				}
				return true;
			}
		});
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
