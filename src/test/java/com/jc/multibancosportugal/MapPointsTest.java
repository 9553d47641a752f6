/*
 * Tests the searches of the map screen. Points near the GPS fix get one marker each, with their
 * bank's title and icon. The tests also cover no results, no network and no location provider,
 * refresh and my-position searches, and the Back key. Each test runs against AppHost's stub server
 * and fix. toastShows compares only the latest toast, so a later toast hides an earlier one.
 */
package com.jc.multibancosportugal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class MapPointsTest extends AppHost {

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static boolean toastShows(int id) {
		return text(id).equals(ShadowToast.getTextOfLatestToast());
	}

	static boolean hasMarker(Map_Activity map, String snippet) {
		// Point markers carry their point id as snippet, so this finds a point by its id.
		for (Marker marker : map.mapview.getMarkers()) {
			if (snippet.equals(marker.getSnippet())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pointsNearTheFixGetAMarkerEachWithTheirBanksTitleAndIcon() throws Exception {
		gpsFix(LAT, LNG);
		Map_Activity map = launchMap();
		Map<String, Integer> icons = new HashMap<String, Integer>();
		for (Marker marker : map.mapview.getMarkers()) {
			// Keys combine title and snippet, so the size of 12 also shows that no two markers
			// share a key.
			icons.put(marker.getTitle() + "/" + marker.getSnippet(), marker.getIcon().resourceId);
		}
		assertEquals(12, icons.size());
		// The two own-position markers use their own icons and fixed snippets.
		assertEquals(R.drawable.user, (int) icons.get("Própria Posição/Este icone representa a sua posição atual"));
		assertEquals(R.drawable.search90por90, (int) icons.get(
				"Nova Posição de Procura/Este icone representa a posição assumida para a nova pesquisa de Multibancos"));
		assertEquals(R.drawable.cgd, (int) icons.get("Caixa Geral de Depósitos/1"));
		assertEquals(R.drawable.novobanco, (int) icons.get("Novo Banco/2"));
		assertEquals(R.drawable.ca, (int) icons.get("Crédito Agricola/3"));
		assertEquals(R.drawable.santander, (int) icons.get("Santander Totta/4"));
		assertEquals(R.drawable.montepio, (int) icons.get("Montepio/5"));
		assertEquals(R.drawable.mil, (int) icons.get("Millennium/6"));
		assertEquals(R.drawable.bpi, (int) icons.get("BPI/7"));
		assertEquals(R.drawable.bp, (int) icons.get("Banco Popular/8"));
		assertEquals(R.drawable.location_place, (int) icons.get("/9"));
		// The camera is centred on the fix after the first search.
		assertEquals(new LatLng(LAT, LNG).toString(), map.mapview.getCameraPosition().target.toString());
	}

	@Test
	public void aFixWithNoPointsNearShowsNoResults() throws Exception {
		// A fix far from every machine in the points file.
		gpsFix(40.0, -20.0);
		final Map_Activity map = (Map_Activity) launch();
		waitFor(() -> toastShows(R.string.semresultadosfiltros));
		// Only the two own-position markers remain.
		assertEquals(2, map.mapview.getMarkers().size());
	}

	@Test
	public void noNetworkShowsNoInternet() throws Exception {
		gpsFix(LAT, LNG);
		// Removes the active network, so the app must report that it has no connection instead of
		// searching.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		waitFor(() -> toastShows(R.string.toast_nointernet));
	}

	/** Android's LocationManager refuses a null provider, where Robolectric's answers null. */
	@Implements(LocationManager.class)
	public static class AndroidLocationManager extends ShadowLocationManager {
		/**
		 * With this shadow, a null provider throws as it would on a device, so the app goes down
		 * its error path.
		 */
		@Implementation
		protected Location getLastKnownLocation(String provider) {
			if (provider == null) {
				throw new IllegalArgumentException("invalid provider: null");
			}
			return super.getLastKnownLocation(provider);
		}
	}

	@Test
	@Config(shadows = AndroidLocationManager.class)
	public void noLocationProviderShowsTheErrorAndReportsItToTheServer() throws Exception {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Disables every provider, so none is left to give a location.
		for (String provider : locationManager.getAllProviders()) {
			shadowOf(locationManager).setProviderEnabled(provider, false);
		}
		launch();
		// Waits for both the toast and the error report, whose stack trace must name
		// Map_Activity.init.
		waitFor(() -> toastShows(R.string.toast_erroObterLocalizacao) && server.errors.size() > 0);
		assertTrue(server.errors.get(0).contains("Exception"));
		assertTrue(server.errors.get(0).contains("Map_Activity.init"));
	}

	@Test
	public void myPositionReloadsAroundTheFixAndRefreshAroundTheMapsCentre() throws Exception {
		gpsFix(LAT, LNG);
		final Map_Activity map = launchMap();
		// Moves the camera far from the fix. A refresh there replaces the markers: point 11
		// appears, point 1 goes, and the camera stays on the new centre.
		map.mapview.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.72, -9.14), 13));
		shadowOf(map).clickMenuItem(R.id.refresh);
		waitFor(() -> hasMarker(map, "11"));
		assertFalse(hasMarker(map, "1"));
		assertEquals(38.72, map.mapview.getCameraPosition().target.latitude, 1e-9);

		// My position searches around the fix again and brings the camera back to it.
		shadowOf(map).clickMenuItem(R.id.userpan);
		waitFor(() -> hasMarker(map, "1"));
		assertFalse(hasMarker(map, "11"));
		assertEquals(LAT, map.mapview.getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void backMovesTheAppToTheBackground() throws Exception {
		gpsFix(LAT, LNG);
		Map_Activity map = (Map_Activity) launch();
		ShadowLocationManager gps = shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
		// One GPS listener is registered while the map screen is in front.
		assertEquals(1, gps.getLocationUpdateListeners().size());
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back moves the task to the back and leaves the map screen alive.
		assertTrue(shadowOf(map).isTaskMovedToBack());
		assertFalse(map.isFinishing());
		// In the background the GPS stops, and it starts again when the map is back
		screen.pause().stop();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		screen.restart().start().resume();
		assertEquals(1, gps.getLocationUpdateListeners().size());
	}
}
