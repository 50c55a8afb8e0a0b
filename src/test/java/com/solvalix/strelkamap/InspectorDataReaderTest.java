/*
 * Checks InspectorDataReader.readData on one byte buffer read from offsets 0, 6 and 11: the
 * returned count and the range/level pairs passed to onRDalert.
 */
package com.solvalix.strelkamap;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InspectorDataReaderTest {

	@Test
	public void everyFrameInTheBufferReachesTheCallback() {
		final List<String> alerts = new ArrayList<String>();
		// Only alerts are recorded; the other callbacks do nothing.
		InspectorDataReader reader = new InspectorDataReader(new BluetoothServiceCallback() {
			public void onChangeState(int state, String errText) {
			}

			public void onConnectionError(int error, int connectionType) {
			}

			public void onRDalert(RDalertData data) {
				alerts.add(data.range + "/" + data.level);
			}
		});
		byte[] buffer = { 0x01, (byte) 0xAA, 3, 5, 0x11, (byte) 0xFF, 0x02, (byte) 0xAA, 1, 9, (byte) 0xFF, (byte) 0xAA, 4 };
		assertEquals(10, reader.readData(buffer, 0, buffer.length));
		assertEquals("[3/5, 1/9]", alerts.toString());

		alerts.clear();
		assertEquals(4, reader.readData(buffer, 6, buffer.length));
		assertEquals("[1/9]", alerts.toString());
		assertEquals(0, reader.readData(buffer, 11, buffer.length));
		assertEquals("[1/9]", alerts.toString());
	}
}
