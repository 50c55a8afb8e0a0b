/*
 * Drives the login screen. Save stores the account, a nickname and the HASH value under "pwd" in
 * default preferences, and the get-password button asks the points server and reports the answer
 * by toast. The tests also check the ad slot, which holds a banner only when MainActivity.noads is
 * false. They also check how a masked password and a too short password are handled.
 */
package com.solvalix.strelkamap;

import static com.solvalix.strelkamap.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pointserver.PointsServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Value that Save stores under "pwd" when "password123" is typed; both tests compare against
	 * it.
	 */
	static final String HASH = "CBFDAC6008F9CAB4083784CBD1874F76618D2A97";

	static void type(LoginActivity a, String login, String pwd) {
		((EditText) a.findViewById(R.id.editLogin)).setText(login);
		((EditText) a.findViewById(R.id.editPwd)).setText(pwd);
	}

	/**
	 * Polls through waitFor, which sleeps and runs the main looper up to 200 times, until any
	 * toast exists, then reads textView2 from the toast's own view.
	 */
	static String toastText() throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		Toast t = ShadowToast.getLatestToast();
		return ((TextView) t.getView().findViewById(R.id.textView2)).getText().toString();
	}

	@Test
	public void accountIsStoredAndThePasswordServerAnswers() throws Exception {
		MainActivity.noads = false;
		shadowOf(AccountManager.get(app())).addAccount(new Account("first@gmail.com", "com.google"));
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login field is filled in from the account registered with AccountManager.
		assertEquals("first@gmail.com", a.editLogin.getText().toString());
		assertTrue(((LinearLayout) a.findViewById(R.id.alayout)).getChildAt(0) instanceof AdView);

		type(a, "driver@example.com", "password123");
		a.editRDnick.setText("Knight");
		a.findViewById(R.id.btnSave).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		assertEquals("driver@example.com", prefs.getString("account", ""));
		assertEquals("Knight", prefs.getString("rdnick", ""));
		// The stored password is HASH, never the typed text.
		assertEquals(HASH, prefs.getString("pwd", ""));
		assertTrue(a.isFinishing());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A saved password is shown as eight asterisks, and saving with this mask untouched leaves
		// HASH in place instead of storing something derived from the mask.
		assertEquals("********", again.editPwd.getText().toString());
		again.findViewById(R.id.btnSave).performClick();
		assertEquals(HASH, prefs.getString("pwd", ""));

		// The request goes to port 80; finally stops the server even when the toast check fails,
		// so the port is free for later tests.
		PointsServer server = new PointsServer(80, new File("stubs/points.csv"));
		try {
			again.findViewById(R.id.btnGetPwd).performClick();
			assertEquals("The password was sent to driver@example.com", toastText());
		} finally {
			server.stop();
		}
	}

	@Test
	public void shortPasswordIsRemovedAndNoNetworkIsReported() throws Exception {
		// With noads true the ad slot gets no child at all.
		MainActivity.noads = true;
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pwd", HASH).commit();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(0, ((LinearLayout) a.findViewById(R.id.alayout)).getChildCount());
		type(a, "driver@example.com", "short");
		a.findViewById(R.id.btnSave).performClick();
		// A five-letter password is refused, and the password stored before is removed rather than
		// kept.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("pwd"));

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the get-password button reports the no-connection string.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.btnGetPwd).performClick();
		assertEquals(a.getString(R.string.st_NoConnectionError), toastText());
	}
}
