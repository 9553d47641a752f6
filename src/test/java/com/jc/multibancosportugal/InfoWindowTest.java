/*
 * Tests the marker info window on the map screen. A tap on a marker opens the window that
 * map.mapview reports as shown. The window's title, snippet, report button and picture colour
 * depend on the kind of marker. Taps placed where the window stands on screen reach its close and
 * report buttons through the layout, and the report button sends at most one report within a short
 * period.
 */
package com.jc.multibancosportugal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoWindowTest extends AppHost {

	static Marker marker(Map_Activity map, String title) {
		for (Marker marker : map.mapview.getMarkers()) {
			// Returns the first marker with exactly this title; "" finds the untitled marker.
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	/** Zooms in on the marker, opens its window by a tap on it and answers the window's view. */
	static View open(Map_Activity map, Marker marker) {
		// Zooms to 18 so markers stand far apart and the tap hits only this one.
		map.mapview.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 18));
		tapMarker(map, marker);
		// Fails here if the tap missed the icon.
		assertTrue(marker.isInfoWindowShown());
		return map.mapview.getShownInfoWindow();
	}

	/** A tap on the centre of a view of the marker's window, where the window stands above the marker. */
	static void tapInWindow(Map_Activity map, Marker marker, View window, int id) throws Exception {
		View target = window.findViewById(id);
		float x = target.getWidth() / 2f;
		float y = target.getHeight() / 2f;
		// Adds each ancestor's left and top up to the window root, which turns the target's centre
		// into window coordinates.
		for (View v = target; v != window; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		Point point = map.mapview.getProjection().toScreenLocation(marker.getPosition());
		// Reverses MapWrapperLayout's shift: the window's left is point.x - width/2, and its top
		// is point.y - 59 dp - height. Example at density 1: point (500, 800), window 300 by 200,
		// target centre (10, 19) gives a tap at (360, 560).
		tap(map.findViewById(R.id.toplayout2), point.x - window.getWidth() / 2f + x,
				point.y - Map_Activity.getPixelsFromDp(map, 59) - window.getHeight() + y);
		// The button's listener confirms the click 150 ms after the touch
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static String text(View window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	static int pictureColour(View window) {
		Bitmap picture = ((BitmapDrawable) ((ImageView) window.findViewById(R.id.quickContactBadgeBalloon)).getDrawable()).getBitmap();
		// The centre pixel shows the picture's colour, which differs between the bank marker and
		// the untitled one.
		return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
	}

	@Test
	public void aTapOnAMarkerOpensItsWindow() throws Exception {
		gpsFix(LAT, LNG);
		final Map_Activity map = launchMap();

		View window = open(map, marker(map, "Caixa Geral de Depósitos"));
		assertEquals("Caixa Geral de Depósitos", text(window, R.id.balloon_item_title));
		assertEquals(map.getString(R.string.disclaimer), text(window, R.id.balloon_item_snippet));
		assertEquals(View.VISIBLE, window.findViewById(R.id.btn).getVisibility());
		assertEquals(0xFF0D47A1, pictureColour(window));

		// The untitled marker hides its title but still offers the report button, and its picture
		// has another colour.
		window = open(map, marker(map, ""));
		assertEquals(View.GONE, window.findViewById(R.id.balloon_item_title).getVisibility());
		assertEquals(View.VISIBLE, window.findViewById(R.id.btn).getVisibility());
		assertEquals(0xFF2E7D32, pictureColour(window));

		// A search away from the phone's position, so that its marker and the phone's stand apart
		map.mapview.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.56, -8.40), 13));
		// The refresh searches around the map's new centre, which moves the search marker there.
		shadowOf(map).clickMenuItem(R.id.refresh);
		// Waits until the search marker stands at the new centre, which shows the refresh has run.
		waitFor(() -> marker(map, "Nova Posição de Procura").getPosition().latitude == 41.56);
		// Both own-position markers show their own snippet and never the report button.
		for (String own : new String[] {"Própria Posição", "Nova Posição de Procura"}) {
			Marker marker = marker(map, own);
			window = open(map, marker);
			assertEquals(marker.getSnippet(), text(window, R.id.balloon_item_snippet));
			assertEquals(View.GONE, window.findViewById(R.id.btn).getVisibility());
		}
	}

	@Test
	public void theCloseButtonHidesTheWindow() throws Exception {
		gpsFix(LAT, LNG);
		Map_Activity map = launchMap();
		Marker marker = marker(map, "BPI");
		View window = open(map, marker);
		tapInWindow(map, marker, window, R.id.balloon_close);
		// The close button hides the window.
		assertFalse(marker.isInfoWindowShown());
	}

	@Test
	public void theReportButtonSendsNotAPointOnceIn30Seconds() throws Exception {
		gpsFix(LAT, LNG);
		Map_Activity map = launchMap();
		Marker marker = marker(map, "Montepio");
		// Montepio's snippet, and so its point id, is 5, which is why the report must begin "5 ".
		tapInWindow(map, marker, open(map, marker), R.id.btn);
		waitFor(() -> server.reports.size() == 1);
		assertTrue(server.reports.get(0).startsWith("5 "));
		// The confirmation toast shows at once, and the window has closed.
		assertTrue(MapPointsTest.toastShows(R.string.toast_SistemaVerificacao));
		assertFalse(marker.isInfoWindowShown());
		// The server's answer to the report shows its toast too
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		marker = marker(map, "Santander Totta");
		tapInWindow(map, marker, open(map, marker), R.id.btn);
		// A second report within the period is refused with another toast.
		assertTrue(MapPointsTest.toastShows(R.string.Click_verification));
		assertFalse(marker.isInfoWindowShown());
		// Gives any stray request time to arrive before the count is checked.
		Thread.sleep(500);
		assertEquals(1, server.reports.size());
	}

	@Test
	public void aTapThatReachesTheReportButtonAsDownMoveAndUpSendsOneReport() throws Exception {
		gpsFix(LAT, LNG);
		Map_Activity map = launchMap();
		View button = open(map, marker(map, "Montepio")).findViewById(R.id.btn);
		// Sends the tap straight to the button rather than through the layout; down, move and up
		// must still make one click and one report.
		tap(button, button.getWidth() / 2f, button.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		waitFor(() -> server.reports.size() == 1);
		// A wait toast would mean the gesture was taken as two clicks.
		assertFalse(ShadowToast.showedToast(map.getString(R.string.Click_verification)));
	}
}
