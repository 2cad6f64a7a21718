/*
 * Holds one connect request so it can be posted and run later; run passes every captured value,
 * unchanged, to BLEDeviceSearch.connectAndSave.
 */
package com.torrodor.bluetooth.le;

final class ConnectTask implements Runnable {
    final BLEDeviceSearch search;
    private final String address;
    private final BLEDeviceSearch.ConnectCallBack callback;
    private final BLEClient client;
    private final String deviceName;
    private final String tag;

    ConnectTask(BLEDeviceSearch search, String mac, BLEDeviceSearch.ConnectCallBack callback, String deviceName, BLEClient bleClient, String tag) {
        this.search = search;
        this.address = mac;
        this.callback = callback;
        this.deviceName = deviceName;
        this.client = bleClient;
        this.tag = tag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The values come from final fields set in the constructor, so reassigning the caller's
        // variables after posting has no effect on this call.
        BLEDeviceSearch.connectAndSave(this.search, this.address, this.callback, this.deviceName, this.client, this.tag);
    }
}
