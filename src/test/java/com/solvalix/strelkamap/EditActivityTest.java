/*
 * Robolectric tests of EditActivity. They cover filling its fields from intent extras, choosing
 * type, speed and direction, and sending the point as an EDIT_UP broadcast or as a result. They
 * also cover following a GPS fix and refusing a point without a type.
 */
package com.solvalix.strelkamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
	/**
	 * Must equal the action EditActivity broadcasts; the tests count and check these.
	 */
	static final String EDIT_UP = "com.solvalix.StrelkaGPS.action.EditUP";

	/**
	 * Fixed extras for every editor test; rm 0 sends a broadcast and rm 1 returns a result, as the
	 * first test shows; type is left out when null.
	 */
	static EditActivity open(int rm, String type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
		if (type != null)
			i.putExtra("type", type);
		i.putExtra("lat", 55.75).putExtra("lng", 37.61).putExtra("dir", 90).putExtra("dirtype", 1)
				.putExtra("speed", 60).putExtra("comment", "near school").putExtra("upointid", 5L)
				.putExtra("uuid", "uuid-0123456789").putExtra("rm", rm);
		return Robolectric.buildActivity(EditActivity.class, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int editUpBroadcasts() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (EDIT_UP.equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void editorShowsChoosesAndSendsThePoint() {
		EditActivity a = open(0, "192");
		// Coordinates show five decimals, so 55.75 becomes "55.75000"; dirtype 1 checks
		// updirtype1.
		assertEquals("55.75000", text(a, R.id.editLat));
		assertEquals("37.61000", text(a, R.id.editLng));
		assertEquals("90", text(a, R.id.editDir));
		assertEquals("near school", text(a, R.id.editComment));
		assertTrue(((RadioButton) a.findViewById(R.id.updirtype1)).isChecked());
		assertEquals(R.drawable.r192, shadowOf(a.buttonType.getBackground()).getCreatedFromResId());
		assertEquals("60", text(a, R.id.buttonSpeed));

		// The type dialog lists 19 distinct types with order never rising, type 15 first; picking
		// item 1 selects 206.
		a.buttonType.performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = types.getListView().getAdapter();
		Set<String> listed = new HashSet<String>();
		int lastOrder = Integer.MAX_VALUE;
		for (int i = 0; i < adapter.getCount(); i++) {
			RadarType rt = (RadarType) adapter.getItem(i);
			assertTrue(rt.order <= lastOrder);
			lastOrder = rt.order;
			listed.add(rt.type);
		}
		assertEquals(19, adapter.getCount());
		assertEquals(19, listed.size());
		assertEquals("15", ((RadarType) adapter.getItem(0)).type);
		shadowOf(types).clickOnItem(1);
		assertEquals("206", a.radarType);

		a.buttonSpeed.performClick();
		AlertDialog speeds = ShadowAlertDialog.getLatestAlertDialog();
		// Speed item 1 reads 20 km/h and item 2 sets 30.
		assertEquals("20" + a.getString(R.string.st_kmh), shadowOf(speeds).getItems()[1].toString());
		shadowOf(speeds).clickOnItem(2);
		assertEquals("30", text(a, R.id.buttonSpeed));

		// A touch 100 px right of the overlay's center sets the direction to 270.
		View overlay = a.tframe.getChildAt(0);
		float x = overlay.getWidth() / 2f + 100, y = overlay.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		assertEquals("270", text(a, R.id.editDir));

		((EditText) a.findViewById(R.id.editComment)).setText("moved");
		// OK in mode 0 broadcasts the chosen values with the uuid as upuid and 5 as upointid,
		// shows the success toast and finishes.
		a.findViewById(R.id.buttonOK).performClick();
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(EDIT_UP, sent.getAction());
		assertEquals("206", sent.getStringExtra("type"));
		assertEquals(30, sent.getIntExtra("speed", 0));
		assertEquals(270, sent.getIntExtra("dir", 0));
		assertEquals("moved", sent.getStringExtra("comment"));
		assertEquals("uuid-0123456789", sent.getStringExtra("upuid"));
		assertEquals(5L, sent.getLongExtra("upointid", 0));
		assertEquals(a.getString(R.string.st_SendOKTitle),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString());
		assertTrue(a.isFinishing());

		// Mode 1 returns RESULT_OK with the type and adds no broadcast, so the count stays 1.
		EditActivity forResult = open(1, "16");
		forResult.findViewById(R.id.buttonOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(forResult).getResultCode());
		assertEquals("16", shadowOf(forResult).getResultIntent().getStringExtra("type"));
		assertEquals(1, editUpBroadcasts());
	}

	@Test
	public void followGpsMovesThePointToEachNewFix() {
		// With followGPS 1 a fix fills both fields to five decimals and centers the map on it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("followGPS", 1);
		EditActivity a = Robolectric.buildActivity(EditActivity.class, i).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.96321);
		fix.setLongitude(30.35432);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		MapTestSupport.idle(0);
		assertEquals("59.96321", text(a, R.id.editLat));
		assertEquals("30.35432", text(a, R.id.editLng));
		assertEquals(59.96321, a.mMapController.getMapCenter().getLat(), 1e-5);
		assertEquals(30.35432, a.mMapController.getMapCenter().getLon(), 1e-5);
	}

	@Test
	public void aPointWithoutTypeIsRefused() {
		// Without a type, OK sends nothing, shows the error toast and leaves the editor open.
		EditActivity a = open(0, null);
		a.findViewById(R.id.buttonOK).performClick();
		assertEquals(0, editUpBroadcasts());
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.st_Error),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString());
	}
}
