/*
 * Abstract frame parser: subclasses set the start and end marker bytes and report decoded alerts
 * through lcallback.
 */
package com.solvalix.strelkamap;

public abstract class BTDataReader
{
	protected byte startByte;
	protected byte endByte;
	public BluetoothServiceCallback lcallback;

	BTDataReader(BluetoothServiceCallback callback)
	{
		lcallback = callback;		
	}
	
	abstract int readData(byte[] buffer, int bytect, int loops);
}
