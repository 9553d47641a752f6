/*
 * Launches the app with a GPS fix and checks that it opens Map_Activity with a showing action bar
 * whose menu holds exactly the seven listed items, each visible.
 */
package com.jc.multibancosportugal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;

import org.junit.Test;

public class StartTest extends AppHost {

	@Test
	public void launcherOpensTheMapScreenWithItsMenu() throws Exception {
		gpsFix(LAT, LNG);
		Activity screen = launch();
		assertTrue(screen instanceof Map_Activity);
		// Runs work posted during launch before the action bar and its menu are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.getActionBar().isShowing());
		Menu menu = actionBarMenu(screen.getWindow().getDecorView());
		// Must match the number of ids checked below.
		assertEquals(7, menu.size());
		for (int id : new int[] {R.id.userpan, R.id.refresh, R.id.filtros, R.id.newpoint, R.id.sugestoes, R.id.facebook, R.id.rate}) {
			assertTrue(menu.findItem(id).isVisible());
		}
	}

}
