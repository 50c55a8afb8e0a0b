/*
 * Robolectric tests of the map's companion mode, using MapTestSupport to install a companion app,
 * start MainActivity and read the drawn points. They check that a reply switches the mode on and
 * that without a companion the ad banner shows. They also check that companion and stored points
 * are drawn and that a second reply during a load changes nothing. Balloon answers must broadcast
 * CompanionApp.EDIT_UP or open EditActivity, and adding must open the editor at the right place.
 */
package com.solvalix.strelkamap;

import static com.solvalix.strelkamap.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import companion.CompanionApp;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

@RunWith(RobolectricTestRunner.class)
public class CompanionModeTest {
	/**
	 * A point line in the order Load reads it: id, longitude, latitude, type, speed, dirtype,
	 * direction, comment.
	 */
	static final String CAMERA = "7,37.575,55.81,192,60,1,90,Bridge";

	/**
	 * Presses and releases at one screen point, idling the looper for the hold in between; 50 ms
	 * acts as a tap, 1000 ms as a long press in these tests.
	 */
	static void touch(MainActivity a, ScreenPoint p, long holdMillis) {
		long t = SystemClock.uptimeMillis();
		View map = a.findViewById(R.id.map);
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.getX(), p.getY(), 0));
		idle(holdMillis);
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, p.getX(), p.getY(), 0));
		idle(0);
	}

	static void tapPoint(MainActivity a, Radar r) {
		touch(a, a.mMapController.getScreenPoint(r.getGeoPoint()), 50);
	}

	/**
	 * Clicks a button of the newest dialog, then lets queued work run.
	 */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(0);
	}

	/**
	 * Returns the last broadcast with this action, or null when none was sent.
	 */
	static Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				last = i;
		return last;
	}

	@Test
	public void companionReplyTurnsOnCompanionMode() {
		installCompanion();
		MainActivity a = startMap();
		assertEquals(1, a.hasStrelka);
		assertEquals(View.VISIBLE, a.addButton.getVisibility());
		assertEquals(0, a.alayout.getChildCount());
		assertEquals(View.GONE, a.alayout.getVisibility());
	}

	@Test
	public void noReplyWithinTwoSecondsMeansPlainModeWithTheAdBanner() {
		// No companion is installed, so the map stays in plain mode with the AdView in alayout.
		MainActivity a = startMap();
		assertEquals(0, a.hasStrelka);
		assertEquals(View.GONE, a.addButton.getVisibility());
		assertTrue(a.alayout.getChildAt(0) instanceof AdView);
	}

	@Test
	public void companionPointsAreDrawn() throws Exception {
		// One stored point plus two companion lines give three drawn points: the camera first and
		// the stored one, status 0 shown as uptype 1, last.
		storeUserPoints(new Object[][] { { "local-point-uuid-0", 37.57, 55.805, "16", 0 } });
		installCompanion(CAMERA, "8,37.58,55.82,206,40,0,0,");
		MainActivity a = startMap();
		fireLoadAlarm(a);
		assertEquals(3, drawn(a).size());
		assertEquals("192", drawn(a).get(0).type);
		assertEquals("Bridge", drawn(a).get(0).description);
		assertEquals(1, drawn(a).get(2).uptype);
		assertEquals(View.VISIBLE, a.strflag.getVisibility());
		assertEquals(View.GONE, a.intflag.getVisibility());
	}

	@Test
	public void aSecondReplyWhileTheLoadIsUnderWayIsIgnored() throws Exception {
		// The executor only collects tasks, so the first load is still pending when the same reply
		// is broadcast again; after the held tasks run, no task is left and the camera's comment
		// is still on the first drawn point.
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				held.add(r);
			}
		});
		installCompanion(CAMERA);
		MainActivity a = startMap();
		sendLoadAlarm();
		Intent reply = null;
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (i.hasExtra("data"))
				reply = i;
		app().sendBroadcast(reply);
		idle(0);
		for (Runnable r : new ArrayList<Runnable>(held))
			r.run();
		idle(0);
		assertNull(a.strelkaReceiver.loadtask);
		assertEquals("Bridge", drawn(a).get(0).description);
	}

	@Test
	public void balloonActionsBlockACameraAndDeleteOrEditAUserPoint() throws Exception {
		storeUserPoints(new Object[][] { { "local-point-uuid-0", 37.57, 55.805, "16", 0 } });
		CompanionApp companion = installCompanion(CAMERA);
		MainActivity a = startMap();
		fireLoadAlarm(a);
		Radar camera = drawn(a).get(0);
		String oldUuid = camera.uuid;

		tapPoint(a, camera);
		// Yes on a camera balloon broadcasts a new point of type 192b with id -1 and a fresh uuid,
		// so the companion now holds two points.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent block = lastBroadcast(CompanionApp.EDIT_UP);
		assertEquals("192b", block.getStringExtra("type"));
		assertEquals(-1, block.getLongExtra("upointid", 0));
		assertNotNull(block.getStringExtra("upuid"));
		assertFalse(block.getStringExtra("upuid").equals(oldUuid));
		assertEquals(a.getString(R.string.st_SendOKTitle),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString());
		assertEquals(2, companion.points.size());
		idle(400);
		fireLoadAlarm(a);
		assertEquals("192b", drawn(a).get(1).type);

		Radar userPoint = drawn(a).get(2);
		assertEquals(1, userPoint.uptype);
		tapPoint(a, userPoint);
		// No on a user point opens EditActivity with its type and id; yes broadcasts a delete
		// carrying only the id.
		answer(DialogInterface.BUTTON_NEGATIVE);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("16", edit.getStringExtra("type"));
		assertEquals(userPoint.id, edit.getLongExtra("upointid", 0));

		tapPoint(a, userPoint);
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent del = lastBroadcast(CompanionApp.EDIT_UP);
		assertEquals(1, del.getIntExtra("del", 0));
		assertEquals(userPoint.id, del.getLongExtra("upointid", 0));
		assertNull(del.getStringExtra("type"));
	}

	@Test
	public void addButtonAndLongPressOpenTheEditorInCompanionMode() {
		installCompanion();
		MainActivity a = startMap();
		a.addButton.performClick();
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(a.mMapController.getMapCenter().getLat(), add.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(a.mMapController.getMapCenter().getLon(), add.getDoubleExtra("lng", 0), 1e-9);

		// A 1000 ms hold opens the editor at the geo point under the press, not at the map center.
		ScreenPoint pressed = new ScreenPoint(40, 60);
		touch(a, pressed, 1000);
		Intent longPress = shadowOf(a).getNextStartedActivity();
		GeoPoint expected = a.mMapController.getGeoPoint(pressed);
		assertEquals(expected.getLat(), longPress.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(expected.getLon(), longPress.getDoubleExtra("lng", 0), 1e-9);
	}
}
