/*
 * Runs by hand rather than with the suite. It starts the app near the fixed GPS fix and prints the
 * map screen's class and title, the items of its action bar menu, and each marker's title, snippet
 * and position.
 */
package com.jc.multibancosportugal;

import android.view.Menu;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

/**
 * The start (not run by the test command): gives the device a GPS fix, launches the manifest's
 * launcher with the stub server running, and prints what the screen it opens shows.
 */
public class AppStart extends AppHost {

	@Test
	public void start() throws Exception {
		gpsFix(LAT, LNG);
		Map_Activity map = launchMap();
		System.out.println("Screen: " + map.getClass().getSimpleName() + " \"" + map.getTitle() + "\"");
		// Searches from the decor view, because the menu sits in the action bar's ActionMenuView.
		Menu menu = actionBarMenu(map.getWindow().getDecorView());
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		for (Marker marker : map.mapview.getMarkers()) {
			System.out.println("Marker: \"" + marker.getTitle() + "\" \"" + marker.getSnippet() + "\" " + marker.getPosition());
		}
	}
}
