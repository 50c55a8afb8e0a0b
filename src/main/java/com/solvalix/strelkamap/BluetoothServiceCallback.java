/*
 * Receiver for connection state changes, connection errors and decoded alert data.
 */
package com.solvalix.strelkamap;

public interface BluetoothServiceCallback
{
    void onChangeState(int state, String ErrText);
    void onConnectionError(int Error, int ConnectionType);
    void onRDalert(RDalertData RData);
}
