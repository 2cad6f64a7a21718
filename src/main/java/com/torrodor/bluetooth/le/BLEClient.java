/*
 * Manages one Bluetooth LE GATT link to a dock and remote unit. Connect opens the link. On
 * connection, a GATT callback schedules init writes, a status query and a delayed success or
 * failure report. Each command method builds a byte frame and writes it to the command
 * characteristic, and does nothing while gatt is null. Changed characteristic values go to the
 * registered dock and remote listeners as raw bytes. The activity field is static, so every
 * instance uses whichever activity was set last; it must be set before Connect or any toast.
 */
package com.torrodor.bluetooth.le;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.torrodor.lib.DebugLog;

import java.util.List;
import java.util.UUID;

public class BLEClient {
	
	/**
	 * Static, so the constructor and setClientActivity on any instance replace it for all
	 * instances.
	 */
	static Activity activity;
	
	/**
	 * Set true once the link reports connected and false on disconnect; errorRunnable reads it 2.5
	 * s after connecting to choose between success and error.
	 */
	public boolean isConnect = false;
	int connectState = 0;
	
	final static public String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	final static public String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	final static public String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	final static public String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	final static public String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";	
	
	final static UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"); // Service UUID
	final static UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	final static UUID CHARACTERISTIC2_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

	/**
	 * Null until Connect runs and again after close; every command method checks it before
	 * writing.
	 */
	BluetoothGatt gatt;
	BluetoothGattService service;
	BluetoothGattCharacteristic characteristic; // Send command
	BluetoothGattCharacteristic notifyCharacteristic;
	List<BluetoothGattDescriptor> descriptors;
	BluetoothGattDescriptor descriptor;
	String connectName;
	
	/**
	 * A Handler built with no Looper binds to the constructing thread's Looper, so BLEClient must
	 * be created on a thread that has one. Both handlers share that queue, so their delayed tasks
	 * run in order of due time.
	 */
	Handler uiHandler = new Handler();
	Handler workHandler = new Handler();
	
	ErrorAction errorAction;
	DockMsgAction dockMsgAction;
	RemoteMsgAction remoteMsgAction;
	LinkAction linkAction = null;
	
	public BLEClient(){		
	}
	
	public BLEClient(Activity ta){
		BLEClient.activity = ta;
		// The preferences are read later by the disconnect toast to pick the message language.
		preferences = activity.getSharedPreferences("FieBot_Integration",0);
	}
	
	public void setClientActivity(Activity ta){
		this.activity = ta;
		preferences = activity.getSharedPreferences("FieBot_Integration",0);
	}
	
	/**
	 * Address of the device currently connected or connecting; an empty string means Connect may
	 * open a new link.
	 */
	String lastAddress = "";
		
	/**
	 * A new GATT connection opens only when the address differs from the previous call. Calling
	 * again with the same address returns without connecting until a disconnect or close.
	 */
	public void Connect(BluetoothDevice device,String name){
		if(!lastAddress.equals(device.getAddress())){
			lastAddress = device.getAddress();
			connectName = name;
			// autoConnect false asks for a direct connection. The returned handle is what lets the
			// command methods write.
			gatt = device.connectGatt(activity, false, new GattCallback(this));
		}		
	}
	
	private String deviceName = "";
	
	public void setDeviceName(String data){
		deviceName = data;
	}
	
	public String getDeviceName(){
		return deviceName;
	}
	
	public void setDockMsgAction(DockMsgAction msgAction){
		this.dockMsgAction = msgAction;
	}
	
	public void setRemoteMsgAction(RemoteMsgAction msgAction){
		this.remoteMsgAction = msgAction;
	}
	
	public void setLinkAction(LinkAction action){
		linkAction = action;
	}
	
	public interface DockMsgAction{
		void dockUpdate(byte[] data);
	}
	
	public interface RemoteMsgAction{
		void remoteUpdate(byte[] data);
	}
	
	public interface LinkAction{
		void onSuccess();
	}
	
	public void setErrorAction(ErrorAction errorAction){
		this.errorAction = errorAction;
	}
	
	public interface ErrorAction{
		void onStatus(int state);
	}

	/**
	 * Passes the raw value through unchanged and does not check the listener, so callers must
	 * first check that dockMsgAction is non-null.
	 */
	void dispatchDockUpdate(BluetoothGattCharacteristic changed){
		byte[] value = changed.getValue();
		dockMsgAction.dockUpdate(value);
	}
	
	void dispatchRemoteUpdate(BluetoothGattCharacteristic changed){
		byte[] value = changed.getValue();
		remoteMsgAction.remoteUpdate(value);
	}
	
	/**
	 * Calls the link listener on the caller's thread, then posts initDock to the UI thread of the
	 * shared static activity.
	 */
	void onDockLinked(){
		if(linkAction!=null){
			linkAction.onSuccess();
		}
		DebugLog.logShow("DOCK_GATT_SUCCESS");
		activity.runOnUiThread(new Runnable(){
			public void run() {
				initDock();
			}
		});
	}
	
	/**
	 * Same sequence as onDockLinked, but runs initRemote on the UI thread.
	 */
	void onRemoteLinked(){
		if(linkAction!=null){
			linkAction.onSuccess();
		}
		DebugLog.logShow("REMOTE_GATT_SUCCESS");
		activity.runOnUiThread(new Runnable(){
			public void run() {
				initRemote();
			}
		});
	}
	
	static void log(String msg){
		DebugLog.logShow(msg);
	}

	/**
	 * Reacts to GATT events. A connect schedules init, a query and a result report. A disconnect
	 * clears state and alerts listeners and the user. Changed values go to both message listeners.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		
		// Reports the connection result once the connect timeout has passed
		private final Runnable errorRunnable = new Runnable(){
			public void run() {
				if(isConnect==true){
					if(linkAction!=null){
						linkAction.onSuccess();
					}
				}else{				
					// 0 is the only status code passed to onStatus anywhere in this class.
					if(errorAction!=null){
						errorAction.onStatus(0);
					}
				}
			}
		};
		
		// Writes the dock init frame and then the remote init frame back to back, 1 s after
		// connecting.
		private final Runnable initialization = new Runnable(){
			public void run() {	
				initDock();
				initRemote();
			}
		};
		
		// Runs at 1.8 s after connecting, after both init frames, to ask the remote for its IR
		// status.
		private final Runnable laterCommand = new Runnable(){
			public void run() {	
				remoteIRQueryStatus();
			}
		};
		
		// Shows a long toast in Chinese when the stored "Language" preference is "Chinese", and in
		// English otherwise.
		private final Runnable connectClose = new Runnable(){
			public void run() {	
				if(!preferences.getString("Language", "").isEmpty()||preferences.getString("Language", "")!=null){
					if(preferences.getString("Language", "").equals("Chinese")){
						Toast.makeText(activity, "连接失败，请重新连接！", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(activity, "Connect failed, please reconnect!", Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Timeline after connecting: discovery starts at once, init writes follow at 1000 ms,
			// the IR query at 1800 ms, and the success or error report at 2500 ms.
			if (newState == BluetoothProfile.STATE_CONNECTED) {			
				uiHandler.postDelayed(errorRunnable, 2500);
				
				gatt.discoverServices();
				
				workHandler.postDelayed(initialization, 1000);
				workHandler.postDelayed(laterCommand, 1800);
			
				// Set right after scheduling, so the 2500 ms report sees true unless a disconnect
				// clears it first.
				isConnect = true;
			} 
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				isConnect = false;
				// Clearing the address lets Connect reopen a link to the same device.
				lastAddress = "";
				if(dockMsgAction != null){					
					// A two-byte zero frame tells each listener that the link is gone.
					dockMsgAction.dockUpdate(new byte[]{0x00,0x00});
				}
				if(remoteMsgAction != null){					
					remoteMsgAction.remoteUpdate(new byte[]{0x00,0x00});
				}
				// The failure toast is posted on every disconnect, including one that disconnect()
				// requested.
				uiHandler.post(connectClose);
				log("Disconnected from GATT server.");
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if(dockMsgAction != null){					
				dispatchDockUpdate(characteristic);
			}
			if(remoteMsgAction != null){					
				dispatchRemoteUpdate(characteristic);
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only failures are logged. A successful discovery triggers nothing here, because the
			// init writes run on their own timer.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				log("onServicesDiscovered received: " + status);
			}
		}		
	};
	
	SharedPreferences preferences = null;
		
	/**
	 * Sends the dock "connected" frame as is. It is also run by onDockLinked and by the
	 * post-connect initialization.
	 */
	public void initDock(){
		if(gatt!=null){
			characteristic.setValue(BLECommand.SERV_DOCK_CONNECTED);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void initRemote(){
		if(gatt!=null){
			characteristic.setValue(BLECommand.SERV_REMO_CONNECTED);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	/**
	 * Sent by laterCommand 1.8 s after connecting; it can also be called directly.
	 */
	public void remoteIRQueryStatus(){
		if(gatt!=null){
			characteristic.setValue(BLECommand.SERV_REMO_IR_QUERY_STATUS);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	//Step Moving
	public void dockMoveSingle_PHASE_I_Right(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] singlePHASE_I = BLECommand.SERV_DOCK_MOVE_SINGLE_PHASE_I;
			singlePHASE_I[3] = (byte)whellSpeed;
			singlePHASE_I[4] = (byte)stepCount;
			singlePHASE_I[5] = (byte)stepDelay;
			characteristic.setValue(singlePHASE_I);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockMoveSingle_PHASE_II_Up(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] singlePHASE_II = BLECommand.SERV_DOCK_MOVE_SINGLE_PHASE_II;
			singlePHASE_II[3] = (byte)whellSpeed;
			singlePHASE_II[4] = (byte)stepCount;
			singlePHASE_II[5] = (byte)stepDelay;
			characteristic.setValue(singlePHASE_II);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockMoveSingle_PHASE_III_Left(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] singlePHASE_III = BLECommand.SERV_DOCK_MOVE_SINGLE_PHASE_III;
			singlePHASE_III[3] = (byte)whellSpeed;
			singlePHASE_III[4] = (byte)stepCount;
			singlePHASE_III[5] = (byte)stepDelay;
			characteristic.setValue(singlePHASE_III);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockMoveSingle_PHASE_IIII_Down(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] singlePHASE_IIII = BLECommand.SERV_DOCK_MOVE_SINGLE_PHASE_IIII;
			singlePHASE_IIII[3] = (byte)whellSpeed;
			singlePHASE_IIII[4] = (byte)stepCount;
			singlePHASE_IIII[5] = (byte)stepDelay;
			characteristic.setValue(singlePHASE_IIII);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	/**
	 * Continuous moves use the same byte 3 to 5 layout as the single-step moves above, on their
	 * own BLECommand frames.
	 */
	public void dockMoveConti_PHASE_I_Right(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] singlePHASE_I = BLECommand.SERV_DOCK_MOVE_CONTI_PHASE_I;
			singlePHASE_I[3] = (byte)whellSpeed;
			singlePHASE_I[4] = (byte)stepCount;
			singlePHASE_I[5] = (byte)stepDelay;
			characteristic.setValue(singlePHASE_I);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockMoveConti_PHASE_II_Up(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] singlePHASE_II = BLECommand.SERV_DOCK_MOVE_CONTI_PHASE_II;
			singlePHASE_II[3] = (byte)whellSpeed;
			singlePHASE_II[4] = (byte)stepCount;
			singlePHASE_II[5] = (byte)stepDelay;
			characteristic.setValue(singlePHASE_II);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockMoveConti_PHASE_III_Left(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] singlePHASE_III = BLECommand.SERV_DOCK_MOVE_CONTI_PHASE_III;
			singlePHASE_III[3] = (byte)whellSpeed;
			singlePHASE_III[4] = (byte)stepCount;
			singlePHASE_III[5] = (byte)stepDelay;
			characteristic.setValue(singlePHASE_III);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockMoveConti_PHASE_IIII_Down(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] singlePHASE_IIII = BLECommand.SERV_DOCK_MOVE_CONTI_PHASE_IIII;
			singlePHASE_IIII[3] = (byte)whellSpeed;
			singlePHASE_IIII[4] = (byte)stepCount;
			singlePHASE_IIII[5] = (byte)stepDelay;
			characteristic.setValue(singlePHASE_IIII);
			gatt.writeCharacteristic(characteristic);
		}
	}



    /**
     * Builds a new 6-byte frame each call: header 0x05 0xAF, the flag, then dxy, w and h, each cut
     * to its low 8 bits.
     */
    public void dockMoveConti_FaceTracking(byte flag, int dxy, int w, int h){
        if(gatt!=null){
		    byte[] value = new byte[]{(byte)0x05,(byte)0xAF,flag,(byte)dxy,(byte)w,(byte)h};
			characteristic.setValue(value);
			gatt.writeCharacteristic(characteristic);
		}
	}
    /**
     * Sends the same frame layout as dockMoveConti_FaceTracking; only the flag passed in tells the
     * two apart.
     */
    public void dockMoveAuto_FaceTracking(byte flag, int dxy, int w, int h){
        if(gatt!=null){
		    byte[] value = new byte[]{(byte)0x05,(byte)0xAF,flag,(byte)dxy,(byte)w,(byte)h};
			characteristic.setValue(value);
			gatt.writeCharacteristic(characteristic);
		}
	}

    /**
     * Fixed tail 10, 0, 10 after the 0x05 0xAF header and the flag.
     */
    public void dockMovePanorama(byte flag){
        if(gatt!=null){
			byte[] value = new byte[6];
			value[0] = 0x05;
			value[1] = (byte)0xaf;
			value[2] = flag;
			value[3] = 10;
            value[4] = 0;
			value[5] = 10;
			
			characteristic.setValue(value);
			gatt.writeCharacteristic(characteristic);
		}
	}

    /**
     * Like dockMovePanorama, but byte 5 carries the degree. 200 is sent as the bits 0xC8, so
     * values above 255 wrap.
     */
    public void dockMovePanoramaDegree(byte flag, int degree){
        if(gatt!=null){
			byte[] value = new byte[6];
			value[0] = 0x05;
			value[1] = (byte)0xaf;
			value[2] = flag;
			value[3] = 10;
            value[4] = 0;
			value[5] = (byte) degree;
			
			characteristic.setValue(value);
			gatt.writeCharacteristic(characteristic);
		}
	}

	
	/**
	 * Fixed frames like this one are written without change; only the methods that take arguments
	 * patch bytes.
	 */
	public void dockMoveConti_Stop(){
		if(gatt!=null){
			byte[] stop = BLECommand.SERV_DOCK_MOVE_CONTI_STOP;
			characteristic.setValue(stop);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockRecord_Start(){
		if(gatt!=null){
			byte[] recordStart = BLECommand.SERV_DOCK_RECORD_START;
			characteristic.setValue(recordStart);
			gatt.writeCharacteristic(characteristic);
		}		
	}
	
	public void dockRecord_H_Start(){
		if(gatt!=null){
			byte[] h_recordStart = BLECommand.SERV_DOCK_RECORD_H_START;
			characteristic.setValue(h_recordStart);
			gatt.writeCharacteristic(characteristic);
		}		
	}
	
	public void dockRecord_Stop(){
		if(gatt!=null){
			byte[] recordStop = BLECommand.SERV_DOCK_RECORD_STOP;
			characteristic.setValue(recordStop);
			gatt.writeCharacteristic(characteristic);
		}		
	}
	
	public void dock_Tilt_Correction(){
		if(gatt!=null){
			byte[] tiltCorr = BLECommand.SERV_DOCK_TILT_CORRECTION;
			characteristic.setValue(tiltCorr);
			gatt.writeCharacteristic(characteristic);
		}		
	}

	public void remote_IR_Turn_On(){
		if(gatt!=null){
			byte[] irTurnOn = BLECommand.SERV_REMO_IR_TURN_ON;
			characteristic.setValue(irTurnOn);
			gatt.writeCharacteristic(characteristic);
		}		
	}
	
	public void remote_IR_Turn_Off(){
		if(gatt!=null){
			byte[] irTurnOff = BLECommand.SERV_REMO_IR_TURN_OFF;
			characteristic.setValue(irTurnOff);
			gatt.writeCharacteristic(characteristic);
		}		
	}
	
	public void dockISP_Start(){
		if(gatt!=null){
			byte[] updateDockStart = BLECommand.SERV_DOCK_ISP_START;
			characteristic.setValue(updateDockStart);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void remoteISP_Start(){
		if(gatt!=null){
			byte[] updateRemoteStart = BLECommand.SERV_REMO_ISP_START;
			characteristic.setValue(updateRemoteStart);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockGet_Version(){
		if(gatt!=null){
			byte[] updateDockGetVersion = BLECommand.SERV_DOCK_GET_VERSION;
			characteristic.setValue(updateDockGetVersion);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void remoteGet_Version(){
		if(gatt!=null){
			byte[] updateRemoteGetVersion = BLECommand.SERV_REMO_GET_VERSION;
			characteristic.setValue(updateRemoteGetVersion);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	/**
	 * Copies the first len bytes of isp into a new array. A len of 0 sends an empty value, and a
	 * len larger than isp.length throws ArrayIndexOutOfBoundsException before anything is written.
	 */
	public void ISPCommand(byte[] isp,int len){
		if(gatt!=null){
			byte[] data = new byte[len];
			for(int i=0;i<len;i++)
				data[i] = isp[i];
			characteristic.setValue(data);
			gatt.writeCharacteristic(characteristic);
		}		
	}
	
	/**
	 * Byte 3 stays 0; byte 4 carries the RF version and byte 5 the low 8 bits of the dock version.
	 * The log line is written even when there is no link.
	 */
	public void ISPWrite_Version(byte rF_ver,int dock_ver){
        DebugLog.logShow("ISP Write Version");
		if(gatt!=null){
			byte[] value = new byte[6];
			value[0] = 0x05;
			value[1] = (byte)0xaf;
			value[2] = (byte)0x9f;
			value[4] = rF_ver;
			value[5] = (byte)dock_ver;
			characteristic.setValue(value);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	//Party
	public void dockParty_Set_Orig_Pos(){
		if(gatt!=null){
			byte[] party_set_orig_pos = BLECommand.SERV_DOCK_PARTY_SET_ORIG_POS;
			characteristic.setValue(party_set_orig_pos);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockParty_Back_To_Orig(){
		if(gatt!=null){
			byte[] party_back_to_orig = BLECommand.SERV_DOCK_PARTY_BACK_TO_ORIG;
			characteristic.setValue(party_back_to_orig);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	/**
	 * Only byte 5 of the shared frame is replaced, with the low 8 bits of degree.
	 */
	public void dockParty_Set_Pan_Angle(int degree){
		if(gatt!=null){
			byte[] set_pan = BLECommand.SERV_DOCK_PARTY_SET_PAN_ANGLE;
			set_pan[5] = (byte)degree;
			characteristic.setValue(set_pan);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockParty_Single_Up(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] partySinUp = BLECommand.SERV_DOCK_PARTY_SINGLE_UP;
			partySinUp[3] = (byte)whellSpeed;
			partySinUp[4] = (byte)stepCount;
			partySinUp[5] = (byte)stepDelay;
			characteristic.setValue(partySinUp);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockParty_Single_Down(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] partySinDn = BLECommand.SERV_DOCK_PARTY_SINGLE_DOWN;
			partySinDn[3] = (byte)whellSpeed;
			partySinDn[4] = (byte)stepCount;
			partySinDn[5] = (byte)stepDelay;
			characteristic.setValue(partySinDn);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	/**
	 * Only byte 3 carries the angle; the other bytes stay as BLECommand defines them.
	 */
	public void dockParty_Single_CCW_Angle(int angle){
		if(gatt!=null){
			byte[] partySinCCW = BLECommand.SERV_DOCK_PARTY_SINGLE_CCW;
			partySinCCW[3] = (byte)angle;
			characteristic.setValue(partySinCCW);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockParty_Single_CW_Angle(int angle){
		if(gatt!=null){
			byte[] partySinCW = BLECommand.SERV_DOCK_PARTY_SINGLE_CW;
			partySinCW[3] = (byte)angle;
			characteristic.setValue(partySinCW);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	public void dockParty_Conti_PHASE_1_Right(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] partyContP1 = BLECommand.SERV_DOCK_PARTY_CONT_PHASE_1;
			partyContP1[3] = (byte)whellSpeed;
			partyContP1[4] = (byte)stepCount;
			partyContP1[5] = (byte)stepDelay;
			characteristic.setValue(partyContP1);
			gatt.writeCharacteristic(characteristic);			
		}
	}
	
	public void dockParty_Conti_PHASE_2_Up(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] partyContP2 = BLECommand.SERV_DOCK_PARTY_CONT_PHASE_2;
			partyContP2[3] = (byte)whellSpeed;
			partyContP2[4] = (byte)stepCount;
			partyContP2[5] = (byte)stepDelay;
			characteristic.setValue(partyContP2);
			gatt.writeCharacteristic(characteristic);			
		}
	}
	
	public void dockParty_Conti_PHASE_3_Left(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] partyContP3 = BLECommand.SERV_DOCK_PARTY_CONT_PHASE_3;
			partyContP3[3] = (byte)whellSpeed;
			partyContP3[4] = (byte)stepCount;
			partyContP3[5] = (byte)stepDelay;
			characteristic.setValue(partyContP3);
			gatt.writeCharacteristic(characteristic);			
		}
	}
	
	public void dockParty_Conti_PHASE_4_Down(int whellSpeed,int stepCount,int stepDelay){
		if(gatt!=null){
			byte[] partyContP4 = BLECommand.SERV_DOCK_PARTY_CONT_PHASE_4;
			partyContP4[3] = (byte)whellSpeed;
			partyContP4[4] = (byte)stepCount;
			partyContP4[5] = (byte)stepDelay;
			characteristic.setValue(partyContP4);
			gatt.writeCharacteristic(characteristic);			
		}
	}
	
	public void dockParty_Move_Stop(){
		if(gatt!=null){
			byte[] partyMoveStop = BLECommand.SERV_DOCK_PARTY_MOVE_STOP;
			characteristic.setValue(partyMoveStop);
			gatt.writeCharacteristic(characteristic);
		}
	}


    /**
     * Writes the mode into byte 5 of the change-mode frame.
     */
    public void gimbalChangeMode(byte mode){
        if(gatt!=null){
			byte[] partyMoveStop = BLECommand.SERV_DOCK_CHANGE_EXT_MODE;
			partyMoveStop[5] = mode;
			characteristic.setValue(partyMoveStop);
			gatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * Writes the low 8 bits of inverse into byte 5 of the motor-inverse frame.
	 */
	public void dockSetMotorInverse(int inverse){
		if(gatt!=null){
			byte[] data = BLECommand.SERV_DOCK_SET_MOTOR_INVERSE;
			data[5] = (byte)inverse;
			characteristic.setValue(data);
			gatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * Writes the low 8 bits of inverse into byte 5 of the orientation frame.
	 */
	public void dockSetPhoneOrientation(int inverse){
		if(gatt!=null){
			byte[] data = BLECommand.SERV_DOCK_SET_PHONE_ORIENTATION;
			data[5] = (byte)inverse;
			characteristic.setValue(data);
			gatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * Builds a new frame with header 0x05 0xAF 0x2D, velocity in byte 3, byte 4 left 0 and
	 * direction in byte 5.
	 */
	public void stickRobotMovingSpeed(int velocity,int direction){
		if(gatt!=null){
			byte[] data = new byte[6];
			data[0] = 0x05;
			data[1] = (byte)0xAF;
			data[2] = 0x2D;
			data[3] = (byte)velocity;
			data[5] = (byte)direction;
			characteristic.setValue(data);
			gatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * Keeps the gatt handle so the link can be reused. lastAddress is cleared only when the
	 * disconnect callback arrives or close runs.
	 */
	public void disconnect(){
		if (gatt == null) {
			DebugLog.logShow("BluetoothAdapter not initialized");
			return;
		}
		gatt.disconnect();
		isConnect = false;
	}
			
	/**
	 * Releases the GATT handle so all command methods do nothing, and clears lastAddress so
	 * Connect can target the same device again.
	 */
	public void close(){
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		lastAddress = "";
	}
		
	/**
	 * Returns null rather than an empty list when no link exists.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (gatt == null) return null;
		return gatt.getServices();
	}
}
