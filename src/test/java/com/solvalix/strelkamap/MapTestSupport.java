package com.solvalix.strelkamap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import companion.CompanionApp;

import ru.yandex.yandexmapkit.overlay.OverlayItem;

/** Drives the map screen through its timers, alarms and background loads. */
class MapTestSupport {
	interface Condition {
		boolean holds();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.holds(); i++) {
			Thread.sleep(50);
			idle(0);
		}
		assertTrue(condition.holds());
	}

	/** Starts the map screen and lets the companion check end (2 s). */
	static MainActivity startMap() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(2100);
		return a;
	}

	/** Delivers the load alarm's broadcast. */
	static void sendLoadAlarm() throws Exception {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		idle(0);
	}

	/** Delivers the load alarm's broadcast and waits until its load has ended. */
	static void fireLoadAlarm(final MainActivity a) throws Exception {
		sendLoadAlarm();
		waitFor(new Condition() {
			public boolean holds() {
				return a.strelkaReceiver.loadtask == null;
			}
		});
	}

	/**
	 * Registers the companion stand-in on the map's hidden action, taken from the presence request
	 * of a first start of the map.
	 */
	static CompanionApp installCompanion(String... points) {
		ActivityController<MainActivity> probe = Robolectric.buildActivity(MainActivity.class).create();
		String action = null;
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (i.getExtras() == null)
				action = i.getAction();
		probe.destroy();
		shadowOf(app()).clearBroadcastIntents();
		CompanionApp companion = new CompanionApp(action, "", 150, Arrays.asList(points));
		companion.register(app());
		return companion;
	}

	static List<Radar> drawn(MainActivity a) {
		List<Radar> radars = new ArrayList<Radar>();
		if (a.camsoverlay != null)
			for (OverlayItem item : a.camsoverlay.getOverlayItems())
				radars.add(((RadarOverlayItem) item).r);
		return radars;
	}

	static void storeUserPoints(Object[][] points) {
		DBHelper db = DBHelper.getInstance(app());
		db.open();
		db.ClearDatabase(1);
		for (Object[] p : points)
			db.EditUserPoint(0, (String) p[0], (Double) p[1], (Double) p[2], (String) p[3], 60, 1, 90, "mine", (Integer) p[4]);
		db.close();
	}
}
