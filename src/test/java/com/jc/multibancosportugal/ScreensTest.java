/*
 * Tests the filter, suggestion and new-point screens opened from the map's menu against the stub
 * server. The stub server records suggestions and holds the points, 12 at the start. Tests that
 * need a failure set LoadingActivity.IP to UNREACHABLE only after the map has loaded, so only the
 * screen's own request fails. AppHost sets IP again for every test.
 */
package com.jc.multibancosportugal;

import static com.jc.multibancosportugal.MapPointsTest.hasMarker;
import static com.jc.multibancosportugal.MapPointsTest.toastShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import server.StubServer;

public class ScreensTest extends AppHost {

	/**
	 * A port on localhost that the tests expect to refuse connections.
	 */
	static final String UNREACHABLE = "http://localhost:1/";

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static void choose(Activity activity, String item) {
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner1);
		for (int i = 0; i < spinner.getCount(); i++) {
			// If several items match, the last one stays selected; if none matches, the assertion
			// below fails.
			if (item.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
		assertEquals(item, spinner.getSelectedItem());
	}

	static int countMarkers(Map_Activity map) {
		return map.mapview.getMarkers().size();
	}

	@Test
	public void theFilterReloadsTheMapWithOneBankOrAll() throws Exception {
		gpsFix(LAT, LNG);
		final Map_Activity map = launchMap();
		Activity filtros = openFromMenu(R.id.filtros);
		assertEquals("Todos", ((Spinner) filtros.findViewById(R.id.spinner1)).getSelectedItem());
		choose(filtros, "CGD");
		click(filtros, R.id.btnfiltrook);
		assertEquals("CGD", Map_Activity.filtro_banco);
		returnFrom(filtros);
		// With CGD chosen, only the two own-position markers and point 1 remain, 3 in all.
		waitFor(() -> countMarkers(map) == 3 && hasMarker(map, "1"));

		filtros = openFromMenu(R.id.filtros);
		choose(filtros, "Todos");
		click(filtros, R.id.btnfiltrook);
		returnFrom(filtros);
		waitFor(() -> countMarkers(map) == 12);
	}

	@Test
	public void cancelOnTheFilterKeepsIt() throws Exception {
		gpsFix(LAT, LNG);
		launchMap();
		Activity filtros = openFromMenu(R.id.filtros);
		choose(filtros, "BPI");
		click(filtros, R.id.btnfiltroCancel);
		// Cancel finishes the screen without touching filtro_banco.
		assertTrue(filtros.isFinishing());
		assertEquals("Todos", Map_Activity.filtro_banco);
	}

	static Activity suggestion(String text, String email) throws Exception {
		gpsFix(LAT, LNG);
		launchMap();
		Activity sugestao = openFromMenu(R.id.sugestoes);
		((EditText) sugestao.findViewById(R.id.sugestaoedittext)).setText(text);
		((EditText) sugestao.findViewById(R.id.edittextemail)).setText(email);
		return sugestao;
	}

	@Test
	public void aSuggestionIsSentAndTheScreenCloses() throws Exception {
		final Activity sugestao = suggestion("Mostrar a distância até cada multibanco", "ana@example.pt");
		click(sugestao, R.id.btnSendSugestao);
		waitFor(() -> toastShows(R.string.toast_SugestaoSent) && sugestao.isFinishing());
		// The recorded body is JSON with email and sugestao fields.
		assertEquals(1, server.suggestions.size());
		assertTrue(server.suggestions.get(0).contains("\"email\":\"ana@example.pt\""));
		assertTrue(server.suggestions.get(0).contains("\"sugestao\":\"Mostrar a distância até cada multibanco\""));
	}

	@Test
	public void aBadEmailOrAnEmptySuggestionIsRefused() throws Exception {
		Activity sugestao = suggestion("Mais bancos", "ana@example");
		click(sugestao, R.id.btnSendSugestao);
		// The address is refused before anything is sent.
		assertTrue(toastShows(R.string.toast_badEmail));
		((EditText) sugestao.findViewById(R.id.sugestaoedittext)).setText("");
		((EditText) sugestao.findViewById(R.id.edittextemail)).setText("ana@example.pt");
		click(sugestao, R.id.btnSendSugestao);
		// With a valid address, empty text is refused too.
		assertTrue(toastShows(R.string.toast_badSugestao));
		// Gives any stray request time to reach the server before the check.
		Thread.sleep(300);
		assertTrue(server.suggestions.isEmpty());
		assertFalse(sugestao.isFinishing());
	}

	@Test
	public void aSuggestionToAnUnreachableServerShowsTheError() throws Exception {
		final Activity sugestao = suggestion("Mais bancos", "ana@example.pt");
		// The server changes only after the map has loaded; the screen shows the error and still
		// closes.
		LoadingActivity.IP = UNREACHABLE;
		click(sugestao, R.id.btnSendSugestao);
		waitFor(() -> toastShows(R.string.toast_SugestaoErro) && sugestao.isFinishing());
	}

	static GoogleMap pickerMap(Activity picker) {
		return ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.mapview2)).getMap();
	}

	static Activity openPicker() throws Exception {
		gpsFix(LAT, LNG);
		launchMap();
		return openFromMenu(R.id.newpoint);
	}

	/** Opens the new point screen from the map and taps its map twice, a little above its centre. */
	static Activity pickPoint() throws Exception {
		return tapTwice(openPicker());
	}

	static Activity tapTwice(Activity picker) {
		View mapView = picker.getFragmentManager().findFragmentById(R.id.mapview2).getView();
		// Two taps; the test then expects one marker, the one from the second tap, 50 px above the
		// centre.
		tap(mapView, mapView.getWidth() / 2f + 40, mapView.getHeight() / 2f);
		tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 50);
		return picker;
	}

	@Test
	public void aNewPointIsPostedAndThenShowsOnTheMap() throws Exception {
		final Activity picker = pickPoint();
		GoogleMap map = pickerMap(picker);
		// The picker map starts centred on the fix.
		assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(1, map.getMarkers().size());
		LatLng tapped = map.getMarkers().get(0).getPosition();
		assertEquals(LNG, tapped.longitude, 1e-9);
		// The tap was at the centre's x and above the centre, so the longitude matches the fix and
		// the latitude is larger.
		assertTrue(tapped.latitude > LAT);

		// The spinner shows the bank's name, and the server stores its code, "MONTEPIO".
		choose(picker, "Montepio");
		click(picker, R.id.btnOK);
		waitFor(() -> toastShows(R.string.toast_multibancoenviado));
		// The new point is the server's last one.
		StubServer.Point added = server.points.get(server.points.size() - 1);
		assertEquals("MONTEPIO", added.banco);
		assertEquals(tapped.latitude, added.lat, 1e-9);

		returnFrom(picker);
		final Map_Activity mapScreen = (Map_Activity) screen.get();
		// Back on the map, the new point shows with its id as snippet.
		waitFor(() -> hasMarker(mapScreen, String.valueOf(added.id)));
	}

	@Test
	public void okNeedsATappedPointAndABankAndXCloses() throws Exception {
		Activity picker = openPicker();
		click(picker, R.id.btnOK);
		// OK first needs a tapped point, then a chosen bank; neither refusal closes the screen.
		assertTrue(toastShows(R.string.toast_point_not_selected));

		tapTwice(picker);
		click(picker, R.id.btnOK);
		assertTrue(toastShows(R.string.selecione_banco));
		assertFalse(picker.isFinishing());
		click(picker, R.id.btnX);
		assertTrue(picker.isFinishing());
		// X closes without posting, so the server still holds its 12 points.
		assertEquals(12, server.points.size());
	}

	@Test
	public void aNewPointToAnUnreachableServerShowsTheError() throws Exception {
		Activity picker = pickPoint();
		LoadingActivity.IP = UNREACHABLE;
		// "Multibanco" is an accepted choice, so only the network can fail.
		choose(picker, "Multibanco");
		click(picker, R.id.btnOK);
		waitFor(() -> toastShows(R.string.toast_erroenviarmb));
	}
}
