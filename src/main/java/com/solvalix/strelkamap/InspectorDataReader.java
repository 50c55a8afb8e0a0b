/*
 * Scans the buffer from bytect up to loops for frames between the 0xAA and 0xFF markers. The two
 * bytes after each start marker become an RDalertData sent to the callback.
 */
package com.solvalix.strelkamap;

class InspectorDataReader extends BTDataReader
{
	InspectorDataReader(BluetoothServiceCallback callback)
	{
		super(callback);
		startByte = (byte) 0xAA;
		endByte = (byte) 0xFF;
	}

	// Frame: startByte, range, level, ..., endByte
	@Override
	int readData(byte[] buffer, int bytect, int loops)
	{
		int pb = -1;
		int pe = -1;
		int i=0;
		int endp = bytect;
		
		for (i=bytect; (i<loops) && (i<buffer.length);i++)
		{
			if (buffer[i] == startByte)
				pb = i;
			if (buffer[i] == endByte)
				if (i > pb)
					pe = i;
			
			if ((pb >=0) && (pe > 0) && (pe > pb))
			{
				RDalertData rda = new RDalertData();
				rda.range = buffer[pb+1];
				rda.level = buffer[pb+2];
				pb = -1;
				pe = -1;
				endp = i;
				if (lcallback != null)
					lcallback.onRDalert(rda);
			}
		}
		// Returns the offset of the last frame's end byte from bytect, or 0 if no frame was found.
		// For AA 05 02 FF from 0 it returns 3.
		return endp - bytect;
	}
}
