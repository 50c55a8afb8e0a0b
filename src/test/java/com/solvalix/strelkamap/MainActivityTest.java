/*
 * Checks the map screen's buttons and what the screen keeps across restarts. Zoom, day mode,
 * traffic and locate act on the map controller and views. Their state is found in default
 * preferences after the activity is destroyed, and a second start reads it back. A second test
 * lays out the screen with a companion registered and checks that each bottom-row button fits the
 * screen width.
 */
package com.solvalix.strelkamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Resource id the button's drawable was created from, so icon changes can be compared by id.
	 */
	static int imageOf(MainActivity a, int buttonId) {
		return shadowOf(((ImageButton) a.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts launcher shortcut broadcasts sent by the application; the list is not cleared between
	 * activities within one test, so the count is cumulative.
	 */
	static int shortcutBroadcasts() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void mapScreenButtonsAndStoredState() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.map).getVisibility());
		assertEquals(MainActivity.DZOOM, a.mMapController.getZoomCurrent(), 0);
		// The first start sends one shortcut broadcast.
		assertEquals(1, shortcutBroadcasts());

		a.findViewById(R.id.bPlus).performClick();
		assertEquals(15f, a.mMapController.getZoomCurrent(), 0);
		// From 15, two presses of minus end at 13, one zoom level each.
		a.findViewById(R.id.bMinus).performClick();
		a.findViewById(R.id.bMinus).performClick();
		assertEquals(13f, a.mMapController.getZoomCurrent(), 0);

		assertEquals(R.drawable.night, imageOf(a, R.id.bDay));
		a.findViewById(R.id.bDay).performClick();
		// The icon shows the other mode: the night icon at start, and the day icon once dayMode is
		// 0.
		assertEquals(0, a.dayMode);
		assertEquals(R.drawable.day, imageOf(a, R.id.bDay));

		assertFalse(a.mMapController.isJamsVisible());
		a.findViewById(R.id.bTraffic).performClick();
		assertTrue(a.mMapController.isJamsVisible());
		assertEquals(R.drawable.traffik, imageOf(a, R.id.bTraffic));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.7);
		fix.setLongitude(37.6);
		fix.setSpeed(20);
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		a.findViewById(R.id.bLocate).performClick();
		// The last GPS fix's speed is shown in km/h: 20 m/s × 3.6 = 72.
		assertEquals("72", ((TextView) a.findViewById(R.id.tspeed)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.lspeed).getVisibility());

		// The stored state below is checked only after the full pause, stop and destroy sequence.
		controller.pause().stop().destroy();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals(13f, prefs.getFloat("currentZoom", 0), 0);
		assertEquals(0, prefs.getInt("dayMode", 1));
		assertEquals(1, prefs.getInt("showjams", 0));

		// A new instance restores zoom, day mode and traffic from those preferences and centres on
		// the stored latitude.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(13f, again.mMapController.getZoomCurrent(), 0);
		assertEquals(R.drawable.day, imageOf(again, R.id.bDay));
		assertTrue(again.mMapController.isJamsVisible());
		assertEquals(prefs.getFloat("centerPointLat", 0), again.mMapController.getMapCenter().getLat(), 1e-4);
		// Still one, because the second start sends no further shortcut broadcast.
		assertEquals(1, shortcutBroadcasts());
	}

	@Test
	public void everyButtonOfTheBottomRowLiesWithinTheScreen() {
		// The companion is registered before the start, so the screen is laid out with a companion
		// present.
		MapTestSupport.installCompanion();
		MainActivity a = MapTestSupport.startMap();
		int width = a.getResources().getDisplayMetrics().widthPixels;
		for (int id : new int[] { R.id.bAdd, R.id.bDay, R.id.bTraffic, R.id.bLocate, R.id.bMinus, R.id.bPlus }) {
			View b = a.findViewById(id);
			int[] at = new int[2];
			b.getLocationOnScreen(at);
			assertEquals(View.VISIBLE, b.getVisibility());
			// Each button must have a positive width and lie between x = 0 and the screen width.
			assertTrue(b.getWidth() > 0 && at[0] >= 0 && at[0] + b.getWidth() <= width);
		}
	}
}
