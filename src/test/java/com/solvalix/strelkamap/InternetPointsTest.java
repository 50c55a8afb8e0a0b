/*
 * Checks the map's load from the points server. setUp stores three user points and starts a server
 * on port 80 fed by a CSV file. The map is then started, and the scheduled load alarm is fired
 * through MapTestSupport, which waits until the receiver's load task is cleared. One test reads
 * the drawn overlay and the upload, and the other stops the server first and expects an error.
 */
package com.solvalix.strelkamap;

import static com.solvalix.strelkamap.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pointserver.PointsServer;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

@RunWith(RobolectricTestRunner.class)
public class InternetPointsTest {
	PointsServer server;

	@Before
	public void setUp() throws Exception {
		MainActivity.noads = false;
		// Port 80 is bound anew for each test, so tearDown stops the server after every test that
		// did not already do so.
		server = new PointsServer(80, new File("stubs/points.csv"));
		// Each row is uuid, longitude, latitude, type and the send status that is later read back
		// as UPSENDSTATUS; only the first point has status 1.
		storeUserPoints(new Object[][] {
				{ "pending-point-uuid", 37.58, 55.815, "206", 1 },
				{ "local-point-uuid-0", 37.57, 55.805, "16", 0 },
				{ "far-away-point-uuid", 38.5, 56.5, "16", 0 } });
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	@Test
	public void plainModeLoadsServerAndUserPointsInsideTheBounds() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("account", "driver@example.com")
				.putString("pwd", "CBFDAC6008F9CAB4083784CBD1874F76618D2A97").commit();
		MainActivity a = startMap();
		// No companion receiver is registered, so after the two-second check in startMap
		// hasStrelka stays 0.
		assertEquals(0, a.hasStrelka);
		fireLoadAlarm(a);

		List<String> drawn = new ArrayList<String>();
		for (OverlayItem item : a.camsoverlay.getOverlayItems()) {
			Radar r = ((RadarOverlayItem) item).r;
			drawn.add(r.type + "/" + r.uptype);
			assertEquals(r.getBaloonInfo(a, a.hasStrelka).toString(), item.getBalloonItem().getText().toString());
			assertTrue(item.getBalloonItem().getText().length() > 0);
		}
		Collections.sort(drawn);
		// Sorting makes the check independent of overlay order; only one 16/1 entry is drawn
		// although two type-16 user points are stored.
		assertEquals("[15/0, 16/1, 192/0, 206/0, 206/3]", drawn.toString());
		assertEquals(View.VISIBLE, a.intflag.getVisibility());
		// setUp reset noads to false, so true here shows that the finished load set it.
		assertTrue(MainActivity.noads);

		assertEquals(1, server.uploaded.size());
		// Exactly one point was sent, the one stored with status 1, and the sent line ends with
		// its uuid and the "mine" text stored with it.
		assertTrue(server.uploaded.get(0).endsWith(",pending-point-uuid,mine"));
		DBHelper db = DBHelper.getInstance(a);
		db.open();
		Cursor c = db.query(DBHelper.USERTABLE, new String[] { DBHelper.UPSENDSTATUS }, "uuid='pending-point-uuid'", null, null, null, null);
		c.moveToFirst();
		// After the upload that point's send status moved from 1 to 3.
		assertEquals(3, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void withTheServerStoppedTheLoadEndsInError() throws Exception {
		server.stop();
		// Cleared so that tearDown does not stop the server a second time.
		server = null;
		MainActivity a = startMap();
		fireLoadAlarm(a);
		// One failed load is counted, nothing is drawn and the flag stays hidden.
		assertEquals(1, a.strelkaReceiver.errCount);
		assertTrue(drawn(a).isEmpty());
		assertEquals(View.GONE, a.intflag.getVisibility());
	}
}
