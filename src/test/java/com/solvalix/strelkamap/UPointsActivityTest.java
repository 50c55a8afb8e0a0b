/*
 * Tests the list of the user's own points read from the database. Each row shows the type icon,
 * speed and coordinates and is tinted by send status. A click opens the editor only for rows that
 * allow editing, and the delete button removes a point after a confirmation. A second test scrolls
 * a long list, where ListView reuses row views for other points.
 */
package com.solvalix.strelkamap;

import static com.solvalix.strelkamap.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UPointsActivityTest {

	@Test
	public void listsOpensAndDeletesUserPoints() {
		// Send statuses 3, 0 and 1, each with a different type so the rows can be told apart.
		storeUserPoints(new Object[][] {
				{ "sent-point-uuid-00", 37.1, 55.1, "15", 3 },
				{ "new-point-uuid-000", 37.2, 55.2, "192", 0 },
				{ "pending-point-uuid", 37.3, 55.3, "206", 1 } });
		UPointsActivity a = Robolectric.buildActivity(UPointsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.upointlist);
		// Runs posted main-thread work before the rows are counted.
		idle(0);
		assertEquals(3, list.getAdapter().getCount());

		// The first row is the status-0 point of type 192, not the first point stored.
		View first = list.getChildAt(0);
		assertEquals(R.drawable.rs192, shadowOf(first.findViewById(R.id.upointitemradar).getBackground()).getCreatedFromResId());
		assertEquals("60", ((TextView) first.findViewById(R.id.upointitemspeed)).getText().toString());
		// Coordinates are shown with five decimals: 37.2 becomes 37.20000.
		assertEquals("37.20000", ((TextView) first.findViewById(R.id.upointitemLng)).getText().toString());
		assertEquals("55.20000", ((TextView) first.findViewById(R.id.upointitemLat)).getText().toString());
		// The status-0 row has no tint (colour 0), the next row (the status-1 point, as the click
		// below shows) is red, and the last row, status 3, is green.
		assertEquals(0, ((ColorDrawable) first.getBackground()).getColor());
		assertEquals(Color.argb(80, 200, 40, 40), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
		assertEquals(Color.argb(80, 40, 200, 40), ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());

		shadowOf(list).performItemClick(1);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("pending-point-uuid", edit.getStringExtra("uuid"));
		assertEquals("206", edit.getStringExtra("type"));
		// Row 2, the status-3 point, opens nothing.
		shadowOf(list).performItemClick(2);
		assertNull(shadowOf(a).getNextStartedActivity());

		first.findViewById(R.id.upointitemdel).performClick();
		// The positive button of the confirmation dialog performs the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(2, list.getAdapter().getCount());
		DBHelper db = DBHelper.getInstance(a);
		db.open();
		// Whole-world bounds, so every remaining point is counted; the type-192 point is gone.
		assertEquals(2, db.GetRadarList(-180, 180, -90, 90).size());
		for (Radar r : db.GetRadarList(-180, 180, -90, 90))
			assertEquals(false, "192".equals(r.type));
	}

	@Test
	public void aRowWithoutSpeedShowsNoneAfterScrolling() {
		DBHelper db = DBHelper.getInstance(app());
		db.open();
		db.ClearDatabase(1);
		for (int i = 0; i < 30; i++)
			db.EditUserPoint(0, "scrolled-point-uuid-" + i, 37 + i / 100.0, 55, "15", i % 2 * (20 + i), 1, 90, "", 0);
		db.close();
		UPointsActivity a = Robolectric.buildActivity(UPointsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.upointlist);
		idle(0);
		// Scrolling down and back to the top makes the list reuse row views for other points.
		for (int target : new int[] { 10, 20, 29, 0 }) {
			list.setSelection(target);
			idle(100);
			for (int i = 0; i < list.getChildCount(); i++) {
				Cursor row = (Cursor) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
				int speed = row.getInt(row.getColumnIndex("fspeed"));
				// A speed of 0 must show empty text, not the speed left in a reused view.
				assertEquals(speed > 0 ? String.valueOf(speed) : "",
						((TextView) list.getChildAt(i).findViewById(R.id.upointitemspeed)).getText().toString());
			}
		}
	}
}
