/*
 * Base class for the app's Robolectric tests. Before each test, it starts a StubServer fed from
 * stubs/points.csv on a free port and points LoadingActivity.IP at it; after the test, it stops
 * the server. Helpers give a GPS fix, start the manifest's launcher and the activity that launcher
 * opens, and keep that activity's controller in the static screen field. Other helpers move to
 * menu screens and back, and send taps. waitFor alternates looper time with real sleeps, so
 * background HTTP tasks against the real socket can finish and post their results.
 */
package com.jc.multibancosportugal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

/**
 * Does the host's part as Android would: runs the stub server on a free port with the points file
 * and points LoadingActivity.IP at it, gives the device a GPS fix, starts the manifest's launcher and
 * follows it to the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/** A GPS fix in Braga, among the points file's cash machines. */
	static final double LAT = 41.5475;
	static final double LNG = -8.4140;

	StubServer server;
	/** The screen that the launcher opened. */
	static ActivityController<? extends Activity> screen;

	@Before
	public void startServer() throws Exception {
		server = new StubServer("stubs/points.csv");
		// start(0) lets the server pick a free port and returns it; IP ends in "/" because request
		// paths are appended to it.
		LoadingActivity.IP = "http://localhost:" + server.start(0) + "/";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void gpsFix(double lat, double lng) {
		// Call this before launching, so the map screen has a fix when it starts.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
	}

	/** Starts the launcher and the screen it opens, as Android would, and answers that screen. */
	static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The test follows whatever activity the manifest names as launcher, not a fixed class.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity first = start(launcher).get();
		Intent next = shadowOf(first).getNextStartedActivity();
		// The launcher must both finish and have started another activity, or the start-up flow
		// has changed.
		if (!first.isFinishing() || next == null) {
			throw new AssertionError("the launcher did not open a screen and step aside");
		}
		// The controller is kept in a static field, so openFromMenu and returnFrom act on this
		// same screen.
		screen = start(next);
		return screen.get();
	}

	static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		// Loads the intent's target class by name; setup() takes the activity through create,
		// start and resume until it is visible.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Picks the menu item of the screen the launcher opened and answers the screen it opens over it. */
	static Activity openFromMenu(int id) throws Exception {
		shadowOf(screen.get()).clickMenuItem(id);
		Intent next = shadowOf(screen.get()).getNextStartedActivity();
		// The lower screen is paused and stopped, as Android does when another screen covers it.
		screen.pause().stop();
		return start(next).get();
	}

	/** Back on the screen the launcher opened, once the one over it has closed. */
	static void returnFrom(Activity closed) {
		if (!closed.isFinishing()) {
			throw new AssertionError(closed + " did not close");
		}
		// Replays the callbacks Android sends when the covering screen finishes.
		screen.restart().start().resume();
	}

	/** Lets the main looper and the background tasks run until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 100 ms looper time plus a 50 ms real sleep; the sleeps give
		// background threads real time, about 10 s in all.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	/** The map screen opened by the launcher, once the map holds the markers of the first search. */
	static Map_Activity launchMap() throws Exception {
		final Map_Activity map = (Map_Activity) launch();
		// The first two markers are the own-position and search markers, so a third one means the
		// search answer has arrived.
		waitFor(() -> map.mapview.getMarkers().size() > 2);
		return map;
	}

	/** A finger's tap at (x, y) of the view. */
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down, move and up at the same point and time, so views see a complete gesture.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		// Runs the work the touch posted, such as click handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the marker's icon, just above its point, on the map screen. */
	static void tapMarker(Map_Activity activity, Marker marker) {
		Point point = activity.mapview.getProjection().toScreenLocation(marker.getPosition());
		// Taps through the screen's toplayout2 view, as a finger would, 10 px above the point
		// where the icon stands.
		tap(activity.findViewById(R.id.toplayout2), point.x, point.y - 10);
	}

	/** The menu that the action bar shows. */
	static Menu actionBarMenu(View view) {
		if (view instanceof ActionMenuView) {
			return ((ActionMenuView) view).getMenu();
		}
		// Searches depth first; for a view that is not a ViewGroup, the loop ends at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Menu menu = actionBarMenu(((ViewGroup) view).getChildAt(i));
			if (menu != null) {
				return menu;
			}
		}
		return null;
	}
}
