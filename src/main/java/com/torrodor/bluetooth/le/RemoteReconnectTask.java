/*
 * Reconnects the remote client to pendingRemoteDevice with member name "2", but only while a
 * remote reconnect is pending and the client is disconnected.
 */
package com.torrodor.bluetooth.le;

final class RemoteReconnectTask implements Runnable {
	final BLEDeviceSearch search;

	RemoteReconnectTask(BLEDeviceSearch search) {
		this.search = search;
	}

	@Override
	public final void run() {
		if (search.remoteReconnectPending && !search.remoteClient.isConnect) {
			search.remoteClient.Connect(search.pendingRemoteDevice, "2");
		}
	}
}
