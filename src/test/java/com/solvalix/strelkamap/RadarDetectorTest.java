/*
 * Tests the detector settings screen. It lists paired Bluetooth devices and saves each setting to
 * default preferences when a checkbox is clicked or a seek bar is released. Choosing a device
 * returns its address as the screen's result. With Bluetooth off it first asks the system to
 * switch it on, and it fills the list only after that request returns.
 */
package com.solvalix.strelkamap;

import static com.solvalix.strelkamap.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class RadarDetectorTest {

	/**
	 * Bonds two devices; the screen lists only the first of them.
	 */
	static void pairDevices() {
		Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
		String[][] named = { { "HC-05", "00:11:22:33:44:55" }, { "Headset", "66:77:88:99:AA:BB" } };
		for (String[] d : named) {
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(d[1]);
			shadowOf(device).setName(d[0]);
			devices.add(device);
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
	}

	/**
	 * The value is saved from the listener's stop-tracking callback, which setProgress does not
	 * call, so the helper calls it directly.
	 */
	static void move(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void listsPairedDetectorsAndKeepsTheSettings() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pairDevices();
		RadarDetectorActivity a = Robolectric.buildActivity(RadarDetectorActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.devlist).getVisibility());
		ListView list = (ListView) a.findViewById(R.id.paired_devices);
		assertEquals(1, list.getAdapter().getCount());
		// The second paired device is not listed; an entry reads name, then the address in
		// brackets.
		assertEquals("HC-05 (00:11:22:33:44:55)", list.getAdapter().getItem(0));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		assertEquals(View.GONE, a.lAuto.getVisibility());
		a.cbAuto.performClick();
		assertEquals(View.VISIBLE, a.lAuto.getVisibility());
		// Each checkbox writes 1 or 0 at once and shows or hides its block of settings.
		assertEquals(1, prefs.getInt("rdIsAuto", 0));
		a.cbminSpeed.performClick();
		// Two clicks turn min speed on and off again, leaving it stored as 0 with its block
		// hidden.
		a.cbminSpeed.performClick();
		assertEquals(View.GONE, a.lminSpeed.getVisibility());
		assertEquals(0, prefs.getInt("rdIsMinSpeed", 1));

		move(a.sbminSpeed, 5);
		// Progress 5 is stored as 10.
		assertEquals(10, prefs.getInt("rdminSpeed", 0));
		move(a.sbminSpeed, 73);
		assertEquals("70" + a.getString(R.string.st_kmh), a.twminSpeed.getText().toString());
		// Progress 73 is stored and shown as 70 km/h, and the level-1 speed is raised to the same
		// 70.
		assertEquals(70, prefs.getInt("rdminSpeed", 0));
		assertEquals(70, prefs.getInt("rdlevel1Speed", 0));
		move(a.sbLevel1Speed, 40);
		// Level-1 speed moved to 40 stays at 70, not below the min speed set before.
		assertEquals(70, a.level1Speed);
		move(a.sbLevel1Level, 0);
		// Level progress 0 is stored as 1.
		assertEquals(1, prefs.getInt("rdlevel1Level", 0));

		// Choosing the listed device ends the screen with RESULT_OK and its address in the "mac"
		// extra.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("00:11:22:33:44:55", shadowOf(a).getResultIntent().getStringExtra("mac"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void withBluetoothOffItAsksToSwitchItOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		pairDevices();
		RadarDetectorActivity a = Robolectric.buildActivity(RadarDetectorActivity.class).setup().get();
		ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		// While Bluetooth is off the device list is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.devlist).getVisibility());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// A RESULT_OK from the enable request makes the screen list the paired devices.
		shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
		assertEquals(1, ((ListView) a.findViewById(R.id.paired_devices)).getAdapter().getCount());
	}
}
