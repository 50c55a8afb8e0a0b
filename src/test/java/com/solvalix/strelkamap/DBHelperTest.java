/*
 * Tests DBHelper's area query, upload marking and deletion against four stored user points with
 * send statuses 0, 1, 3 and 1, one of them far outside the test area.
 */
package com.solvalix.strelkamap;

import static com.solvalix.strelkamap.MapTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	DBHelper db;

	@Before
	public void setUp() {
		storeUserPoints(new Object[][] {
				{ "uuid-status-0", 37.0, 55.0, "15", 0 },
				{ "uuid-status-1", 37.5, 55.5, "16", 1 },
				{ "uuid-status-3", 38.0, 56.0, "68", 3 },
				{ "uuid-other-1", 39.0, 57.0, "192", 1 } });
		db = DBHelper.getInstance(app());
		db.open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	List<String> types(double fromX, double toX, double fromY, double toY) {
		List<String> found = new ArrayList<String>();
		for (Radar r : db.GetRadarList(fromX, toX, fromY, toY))
			found.add(r.type + "/" + r.uptype);
		Collections.sort(found);
		return found;
	}

	List<String> statuses() {
		List<String> found = new ArrayList<String>();
		Cursor c = db.query(DBHelper.USERTABLE, new String[] { "uuid", DBHelper.UPSENDSTATUS }, null, null, null, null, "uuid");
		while (c.moveToNext())
			found.add(c.getString(0) + "=" + c.getInt(1));
		c.close();
		return found;
	}

	@Test
	public void radarListKeepsTheBoundsInclusiveAndTypesUserPointsBySendStatus() {
		// Bounds are inclusive, so points on the 37.0 and 38.0 edges count; statuses 0, 1 and 3
		// come back as uptype 1, 2 and 3; a reversed latitude range finds nothing.
		assertEquals("[15/1, 16/2, 68/3]", types(37.0, 38.0, 55.0, 56.0).toString());
		assertEquals("[16/2]", types(37.1, 37.9, 55.1, 55.9).toString());
		assertEquals("[]", types(37.0, 38.0, 56.0, 55.0).toString());
	}

	@Test
	public void uploadStatusOkMarksOnlyPendingPointsOfTheListedUuids() {
		// Quotes and spaces around uuids are tolerated; only the listed point with status 1
		// changes to 3, and an empty list changes nothing.
		db.setUserPointsUploadStatusOK("'uuid-status-1', uuid-status-0,\"unknown\"");
		assertEquals("[uuid-other-1=1, uuid-status-0=0, uuid-status-1=3, uuid-status-3=3]", statuses().toString());
		db.setUserPointsUploadStatusOK("");
		assertEquals("uuid-other-1=1", statuses().get(0));
	}

	@Test
	public void delUserPointRemovesOnlyThatRow() {
		long id = db.GetRadarList(37.4, 37.6, 55.4, 55.6).get(0).id;
		// No row has id 0, so all four remain.
		db.delUserPoint(0);
		assertEquals(4, statuses().size());
		db.delUserPoint((int) id);
		assertEquals("[uuid-other-1=1, uuid-status-0=0, uuid-status-3=3]", statuses().toString());
	}
}
