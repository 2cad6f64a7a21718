/*
 * Handles GATT events for one BLEClient. A connection starts service discovery, and a completed
 * discovery enables notifications and marks the client connected. Incoming notifications are
 * routed to the dock or remote listener, and a disconnect closes the GATT and reports the status
 * through errorAction. connectName selects the role: "1" means the dock in every method here, but
 * discovery treats any other name as the remote while notification routing accepts only "2". On
 * reconnect, a pending ISP flag in preferences for the stored device address triggers a restart
 * toast.
 */
package com.torrodor.bluetooth.le;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

final class GattCallback extends BluetoothGattCallback {
    final BLEClient client;
    
    GattCallback(final BLEClient bleClient) {
        this.client = bleClient;
        
    }
    
    @Override
    public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState){
        if(newState == BluetoothProfile.STATE_CONNECTED){
            this.client.connectState = BluetoothProfile.STATE_CONNECTED;
            Log.i("BLEClient", "Connected to GATT server.");
            // Only discovery is started here; onServicesDiscovered continues the setup when it
            // completes.
            Log.i("BLEClient", "Attempting to start service discovery:" + this.client.gatt.discoverServices());
        }else if(newState == BluetoothProfile.STATE_DISCONNECTED){
            this.client.connectState = BluetoothProfile.STATE_DISCONNECTED;
            Log.i("BLEClient", "Disconnected from GATT server.");
            // isConnect is dropped before errorAction runs, so the listener already sees the
            // client as disconnected.
            this.client.isConnect = false;
            
            // On disconnect the GATT is closed, which also clears lastAddress, before errorAction
            // hears of it.
            this.client.disconnect();
            this.client.close();
            
            if(this.client.errorAction != null) {
                this.client.errorAction.onStatus(status);
            }
            
            // This is cleared again after errorAction returns, so anything the listener stores in
            // lastAddress is overwritten.
            this.client.lastAddress = "";
        }
        
        // A disconnect with status 133 has already reached errorAction above, so only other
        // states are reported here.
        if(status == 133 && newState != BluetoothProfile.STATE_DISCONNECTED){
            this.client.lastAddress = "";
            if(this.client.errorAction != null) {
                this.client.errorAction.onStatus(status);
            }
        }
    }
    
    @Override
    public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status){
        if (status == BluetoothGatt.GATT_SUCCESS) {
            
            //初始化並設定特徵值通知
            this.client.service = this.client.gatt.getService(BLEClient.SERVICE_UUID);
            // The data characteristic and the notify characteristic both come from the one service
            // UUID, and notifications are enabled locally on both.
            this.client.characteristic = this.client.service.getCharacteristic(BLEClient.CHARACTERISTIC_UUID);
            this.client.gatt.setCharacteristicNotification(this.client.characteristic, true);// 第一个参数characteristic代表想要订阅此特征值的通知，第二个参数enabled代表允许通知
            
            this.client.notifyCharacteristic = this.client.service.getCharacteristic(BLEClient.CHARACTERISTIC2_UUID);
            this.client.gatt.setCharacteristicNotification(this.client.notifyCharacteristic, true);// 第一个参数characteristic代表想要订阅此特征值的通知，第二个参数enabled代表允许通知
            
            // Only the first descriptor of the notify characteristic gets
            // ENABLE_NOTIFICATION_VALUE written, so the list must hold at least one entry.
            this.client.descriptors = this.client.notifyCharacteristic.getDescriptors();//接收discording，当设备有信息上报时，之前绑定的回调函数可以接收到相应的信息
            this.client.descriptor = this.client.descriptors.get(0);
            this.client.descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.client.gatt.writeDescriptor(this.client.descriptor);//写进蓝牙外设

            this.client.connectState = BluetoothProfile.STATE_CONNECTED;
            BLEClient.log("mConnectionState " + this.client.connectState);
            
            // isConnect becomes true only here, after the notification setup, not on the
            // STATE_CONNECTED event.
            this.client.isConnect = true;
            
            //清除上次儲存的物件mac
            this.client.lastAddress = "";
            
            //判断dok还是remote
            if(this.client.connectName.equals("1")){
                //讀取前次連線dock的mac address
                String _address = this.client.preferences.getString("Select_Dock_Address", "");
                // The key joins "dockISPisUpdate" with the stored dock address, the same key
                // DockMsgTask builds when an ISP starts and finishes.
                BLEClient.log("address_dock:"+_address);
                //判斷是否為notify方式回復匐面進入isp模式
                if(this.client.preferences.getBoolean("dockISPisUpdate" + _address, false)){
                    // GATT callbacks do not arrive on the UI thread, so the toast goes through
                    // runOnUiThread. onDockLinked is then called without waiting for it.
                    BLEClient.activity.runOnUiThread(new DockRestartToastTask(this));
                }
                this.client.onDockLinked();
            }else{
                //讀取前次連線remote的mac address
                String _address = this.client.preferences.getString("Select_Remote_Address", "");
                // Any connectName other than "1" reaches this remote branch, including names that
                // onCharacteristicChanged would drop.
                BLEClient.log("address_remote:"+_address);
                //判斷是否為notify方式回復匐面進入isp模式
                if(this.client.preferences.getBoolean("remoteISPisUpdate" + _address, false)){
                    BLEClient.activity.runOnUiThread(new RemoteRestartToastTask(this));
                }
                this.client.onRemoteLinked();
            }
        }else{
            // A failed discovery is only logged: isConnect keeps its previous value and no
            // listener is told.
            Log.w("BLEClient", "onServicesDiscovered received: " + status);
        }
    }
  
    /**
     * Read and write completions have no handling, and nothing in this class waits for them.
     */
    @Override
    public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status){
    }
    
    @Override
    public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status){
    }
    
    @Override
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic){
        // Only "1" and "2" are routed; notifications under any other name, or with no listener
        // set for the name, are dropped (dispatchDockUpdate/dispatchRemoteUpdate need one).
        if(this.client.connectName.equals("1") && this.client.dockMsgAction != null){
            this.client.dispatchDockUpdate(characteristic);
        }else if(this.client.connectName.equals("2") && this.client.remoteMsgAction != null){
            this.client.dispatchRemoteUpdate(characteristic);
        }
    }
}
