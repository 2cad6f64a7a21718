/*
 * Callbacks for a socket connection: the device has connected, and a tagged write has finished.
 */
package com.pelvaro.main.pixer;

public interface CallbackOfSocket {
    void didConnectedDevice();
    void didWriteDataWithTag(String callback,int tag);
}
