/*
 * Tests DBSLoader's parsing of answer lines, including the markers and the stored points added
 * after them, and PrepareHttp against a local PointsServer stub.
 */
package com.solvalix.strelkamap;

import static com.solvalix.strelkamap.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.net.ConnectivityManager;

import pointserver.PointsServer;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DBSLoaderTest {

	/**
	 * Sets the bounds by hand because Load reads them, covering latitudes 55 to 56 and longitudes
	 * 37 to 38.
	 */
	static DBSLoader parse(String answer) {
		DBSLoader loader = new DBSLoader(app());
		loader.lefttop = new GeoPoint(56.0, 37.0);
		loader.rightbtm = new GeoPoint(55.0, 38.0);
		assertEquals("", loader.setBAOS(answer.getBytes()));
		loader.Load();
		return loader;
	}

	@Test
	public void answerLinesBecomePointsAndIncompleteOnesAreSkipped() {
		// noads is static, so it is reset before the answer is read.
		MainActivity.noads = false;
		storeUserPoints(new Object[][] { { "uuid-inside", 37.5, 55.5, "16", 1 }, { "uuid-outside", 39.0, 55.5, "16", 1 } });
		// Of the first six lines only 1 and 2 pass; 3 to 6 fail on a one-letter type, speed -1,
		// longitude 300 and too few fields. The stored point at 39.0 lies outside, and the one
		// inside shows uptype 3 because the #RLOADED line marked it first.
		DBSLoader loader = parse("1,37.5,55.5,192,60,1,90,Bridge\n"
				+ "2,37.6,55.6,206,40,0,0\n"
				+ "3,37.6,55.6,9,40,0,0,one-letter type\n"
				+ "4,37.6,55.6,192,-1,0,0,no speed\n"
				+ "5,300,55.6,192,40,0,0,bad longitude\n"
				+ "6,37.6,55.6,192\n"
				+ "garbage\n"
				+ "#RLOADED=uuid-inside\n");
		assertFalse(MainActivity.noads);
		assertEquals(3, loader.newradarlist.size());
		Radar first = loader.newradarlist.get(0);
		assertEquals(37.5, first.lng, 1e-6);
		assertEquals(55.5, first.lat, 1e-6);
		assertEquals("192", first.type);
		assertEquals(60, first.speed);
		assertEquals(1, first.dirtype);
		assertEquals(90, first.direction);
		assertEquals("Bridge", first.description);
		assertEquals(0, first.uptype);
		assertEquals("", loader.newradarlist.get(1).description);
		Radar user = loader.newradarlist.get(2);
		assertEquals("16", user.type);
		assertEquals(3, user.uptype);

		parse("#REG=1\n");
		assertTrue(MainActivity.noads);
	}

	@Test
	public void withoutNetworkTheRequestReturnsTheConnectionError() throws Exception {
		GeoPoint lt = new GeoPoint(56.0, 37.0), rb = new GeoPoint(55.0, 38.0);
		PointsServer server = new PointsServer(80, new File("stubs/points.csv"));
		try {
			assertEquals("", new DBSLoader(app()).PrepareHttp("getsm", lt, rb, 14));
			ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Without active network info PrepareHttp returns the no-connection text before
			// contacting the stub.
			shadowOf(cm).setActiveNetworkInfo(null);
			assertEquals(app().getString(R.string.st_NoConnectionError), new DBSLoader(app()).PrepareHttp("getsm", lt, rb, 14));
		} finally {
			server.stop();
		}
	}

	@Test
	public void theBoundsReachTheServerInALocaleWithADecimalComma() throws Exception {
		Locale before = Locale.getDefault();
		PointsServer server = new PointsServer(80, new File("stubs/points.csv"));
		try {
			// A German default locale would print decimal commas; the request still succeeds
			// because the bounds are formatted with Locale.US.
			Locale.setDefault(Locale.GERMANY);
			assertEquals("", new DBSLoader(app()).PrepareHttp("getsm", new GeoPoint(56.0, 37.0), new GeoPoint(55.0, 38.0), 14));
		} finally {
			Locale.setDefault(before);
			server.stop();
		}
	}
}
