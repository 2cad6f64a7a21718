/*
 * Decodes one dock notification on the UI thread into dock state changes and DOCK_* or PARTY_*
 * events on dockMsgAction. Only 6-byte messages are examined. Each is compared whole or by its
 * first three bytes in a fixed chain where the first match wins, so a head check placed earlier
 * claims every message with that head. Besides forwarding events, it keeps shared state on the
 * search object: the tilt limit in dockLimit, and the dock FID and version. It also keeps a
 * per-address ISP-pending flag in shared preferences, set on ISP start and cleared on ISP finish.
 * ISP data ACKs go to dockIsp. ISP finish writes the version back and schedules UpdateSuccessTask.
 */
package com.torrodor.bluetooth.le;

import com.torrodor.lib.Utils;
import com.torrodor.smartphone.DeviceInfo;

import java.util.Arrays;

final class DockMsgTask implements Runnable {
    final DockMsgRelay owner;
    
    private final byte[] data;
    
    DockMsgTask(final DockMsgRelay owner, final byte[] bytes) {
        this.owner = owner;
        this.data = bytes;
    }

    @Override
    public final void run() {
        // Null, empty or non-6-byte data is ignored without a log.
        if(this.data != null && this.data.length > 0){
            byte[] _commandHead = null;
            if(this.data.length == 6){
                // Head comparisons cover commands that carry a parameter in bytes 3 to 5, such as
                // the version reply, the party acknowledgements and the party limit side.
                _commandHead = Arrays.copyOf(this.data, 3);
                
                //dock初始化完成
                if(Arrays.equals(this.data, BLECommand.DOCK_SERV_CONNECTED_ACK)){
                    BLEDeviceSearch.log("dock\u521d\u59cb\u5316\u5b8c\u6210");
                }
                //已連線，查詢服從版本
                else if(Arrays.equals(_commandHead, BLECommand.DOCK_SERV_START_INIT_DONE)){
                    BLEDeviceSearch.log("DOCK_SERV_START_INIT_DONE");
                    // ConnectionCheckTask checks both the dock and remote clients 1000 ms from
                    // now. The version request on the next lines goes out immediately and does not
                    // wait for that check.
                    owner.search.scanHandler.postDelayed(new ConnectionCheckTask(this), 1000);
                    BLEDeviceSearch.log("\u7248\u672c\u67e5\u8a62");
                    owner.search.dockClient.dockGet_Version();
                }
                //ISP開始相應
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_ISP_START_ACK)){
                    BLEDeviceSearch.log("DOCK_SERV_ISP_START_ACK");
                    //ISP更新狀態寫入preferences
                    String _address = owner.search.preferences.getString("Select_Dock_Address", "");
                    // The flag is stored per dock address before DOCK_ISP_START_ACK, so a reconnect
                    // in the middle of the update can see that an ISP is pending.
                    Utils.putSharedPreferences(owner.search.activity, "FieBot_Integration", "dockISPisUpdate"+_address, true, false);
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_ISP_START_ACK);
                }
                //傾斜校正完成
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_TILT_CORRECTION_DONE)){
                    BLEDeviceSearch.log("DOCK_SERV_TILT_CORRECTION_DONE");
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_TILT_CORRECTION_DONE);
                }
                //取得 Step ⇒ client
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_GET_STPES)){
                    // The step, position and IR-done replies are only logged. No event or state
                    // change follows from them.
                    BLEDeviceSearch.log("DOCK_SERV_GET_STPES");
                }
                //return    Step PAN ⇒ client
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_GET_STEPS_ACK_PAN)){
                    BLEDeviceSearch.log("DOCK_SERV_GET_STEPS_ACK_PAN");
                }
                //return    Step TILT ⇒ client
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_GET_STEPS_ACK_TILT)){
                    BLEDeviceSearch.log("DOCK_SERV_GET_STEPS_ACK_TILT");
                }
                //return SET_POS    client ⇒ server ⇒ client
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_SET_POS_DONE)){
                    BLEDeviceSearch.log("DOCK_SERV_SET_POS_DONE");
                }
                //震動完成
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_ACUATION_DONE)){
                    // Actuation done is forwarded as an event with no logging, unlike the
                    // neighbouring branches.
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_ACUATION_DONE);
                }
                //IR 完成
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERVER_IR_DONE)){
                    BLEDeviceSearch.log("DOCK_SERVER_IR_DONE");
                }
                //上垂直極限
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_TILT_BOUNDARY_Top)){
                    BLEDeviceSearch.log("\u9032\u5165\u4e0a\u5782\u76f4\u6975\u9650");
                    // dockLimit holds the tilt boundary state: 1 at the top limit, 2 at the bottom
                    // and 0 after leaving either. Leaving is matched by head, so its bytes 3 to 5
                    // can vary.
                    owner.search.dockLimit = 1;
                }
                //下垂直極限
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_TILT_BOUNDARY_Bottom)){
                    BLEDeviceSearch.log("\u9032\u5165\u4e0b\u5782\u76f4\u6975\u9650");
                    owner.search.dockLimit = 2;
                }
                //離開垂直極限
                else if(Arrays.equals(_commandHead, BLECommand.DOCK_SERV_TILT_LEAVE_BOUNDARY)){
                    BLEDeviceSearch.log("\u96e2\u958b\u5782\u76f4\u6975\u9650");
                    owner.search.dockLimit = 0;
                }
                //取得板子版本 //server ⇒ client
                else if(Arrays.equals(_commandHead, BLECommand.DOCK_SERV_GET_VERSION_DONE)){
                    BLEDeviceSearch.log("------------------------get dock ver-----------------------------");
                    // This fires before FID_Dock, DVer and FIDtoByte_Dock are updated, so a
                    // listener that reads them during onAction sees the previous values.
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_GET_VERSION_DONE);
                    
                    // The raw byte is kept for ISPWrite_Version in the ISP finish branch below.
                    owner.search.FIDtoByte_Dock = this.data[3];
                    
                    String _byte = String.format("%02X", this.data[3]);
                    owner.search.FID_Dock = _byte;
                    
                    final String _ver = String.format("%02X", this.data[4]);
                    // %02X followed by a base-16 parse reads the byte as unsigned: data[4] = 0x0C
                    // gives "0C" and DVer 12, and 0xFF gives 255. DVer therefore stays in 0..255.
                    owner.search.DVer = Integer.parseInt(_ver, 16);
                    
                    BLEDeviceSearch.log("16(Hex):"+_ver+"  10(Dec)="+owner.search.DVer);
                    
                    BLEDeviceSearch.log("FID_Dock:"+owner.search.FID_Dock);
                    BLEDeviceSearch.log("D_Ver:"+owner.search.DVer);
                    
                    String _msg ="";
                    _msg = _msg + "FID_Dock:" +owner.search.FID_Dock +"\n" ;
                    
                    DeviceInfo.writeToOldFile(_msg + "D_Ver:" +owner.search.DVer +"\n");
                    BLEDeviceSearch.log("-----------------------------------------------------------------");
                    
                    //ISP_Start
                    if(owner.search.FID_Dock.equals("FD")){
                        // For a dock whose FID text is "FD", versions 0 to 15 raise
                        // DOCK_ISP_HAVE_UPDATE, and 16 or above raise nothing. For example, 0x0F
                        // (15) fires and 0x10 (16) does not.
                        if(owner.search.DVer >= 0 && owner.search.DVer < 0x10){
                            owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_ISP_HAVE_UPDATE);
                        }
                    }
                }
                //單片機韌體更新時，相應PACKET ACK
                else if(Arrays.equals(_commandHead, BLECommand.ISP_SERV_DATA_ACK)){
                    // If dockIsp is null the ACK is not forwarded, but DOCK_ISP_SERV_DATA_ACK can
                    // still fire.
                    if(owner.search.dockIsp != null){
                        // onACK receives the whole 6-byte message. IspWriteLoop stamps its packet
                        // index and XOR value into positions 3 and 5 of expectedAck.
                        owner.search.dockIsp.onACK(this.data);
                    }
                    
                    //判斷是否為notify方式回復匐面進入isp模式
                    String _address = owner.search.preferences.getString("Select_Dock_Address", "");
                    // DOCK_ISP_SERV_DATA_ACK fires on every ACK while the update flag for this dock
                    // is set.
                    if(owner.search.preferences.getBoolean("dockISPisUpdate" + _address, false)){
                        owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_ISP_SERV_DATA_ACK);
                    }
                }
                //ISP FINISH
                else if(Arrays.equals(this.data, BLECommand.ISP_SERV_ISP_FINISH_DOCK)){
                    BLEDeviceSearch.log("Dock ISP update finish");
                    
                    // The flag is cleared under the same address-based key that the ISP start
                    // branch set. GattCallback reads that key on the next dock connection, so the
                    // restart toast stops appearing.
                    String _address = owner.search.preferences.getString("Select_Dock_Address", "");
                    
                    // After clearing, the version is written back with the FID byte saved from the
                    // most recent version reply. UpdateSuccessTask then runs 1500 ms later on
                    // connectHandler.
                    Utils.putSharedPreferences(owner.search.activity, "FieBot_Integration", "dockISPisUpdate"+_address, false, false);
                    
                    //更新Board Version
                    owner.search.dockClient.ISPWrite_Version(owner.search.FIDtoByte_Dock, 0); // 更新 Flash Version ID值 Only Flash
                    //傳訊給回復匐面
                    owner.search.connectHandler.postDelayed(new UpdateSuccessTask(this), 1500);

                }
                //ISP請求資料
                else if (Arrays.equals(this.data, BLECommand.ISP_SERV_ISP_REQ_DOCK)){
                    BLEDeviceSearch.log("Dock ISP REQ");
                    // ISP data requests are forwarded without checking the update flag, unlike the
                    // ACK branch above.
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_ISP_REQ);
                }
                // Party Service
                //Set Orig.
                else if (Arrays.equals(_commandHead, BLECommand.DOCK_SERV_PARTY_SET_ORIG_POS_ACK)){
                    // Party acknowledgements match on the 3-byte head, so any bytes 3 to 5 yield
                    // the same event.
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.PARTY_SET_ORIG_POS_ACK);
                }
                // Party Service
                //back to orig.
                else if (Arrays.equals(_commandHead, BLECommand.DOCK_SERV_PARTY_BACK_TO_ORIG_ACK)){
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.PARTY_BACK_TO_ORIG_ACK);
                }
                // Party Service
                //set pan angle
                else if (Arrays.equals(_commandHead, BLECommand.DOCK_SERV_PARTY_SET_PAN_ANGLE_ACK)){
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.PARTY_SET_PAN_ANGLE_ACK);
                }
                // Party Service
                //Hit limit of Party Service
                else if (Arrays.equals(_commandHead, BLECommand.DOCK_SERV_PARTY_HIT_LIMIT)) {
                    //肢體限制碰觸 Warring.
                    if(this.data[3] == (byte)0x00){//上肢
                        // Byte 3 picks the side: 0x00 gives PARTY_HIT_LIMIT_CCW and every other
                        // value gives PARTY_HIT_LIMIT_CW.
                        owner.search.dockMsgAction.onAction(BLEDeviceSearch.PARTY_HIT_LIMIT_CCW);
                    }else{//下肢
                        owner.search.dockMsgAction.onAction(BLEDeviceSearch.PARTY_HIT_LIMIT_CW);
                    }
                }
                // Party Service
                //Movement complete
                else if (Arrays.equals(this.data, BLECommand.DOCK_SERV_PARTY_MOVE_DONE)) {
                    //for finish PoartDance excution.
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.PARTY_MOVE_DONE);
                }
                //remote拍照
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_PICTURE_TAKE)){
                    // Remote-control messages that arrive over the dock link are matched on all 6
                    // bytes. They are forwarded as DOCK_Copy_REMO_* events, mirroring the WAND_*
                    // events that DockMsgDispatchTask raises for the same commands.
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_Copy_REMO_CAPTURE);
                }
                //remote錄影
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_RECORD_EVENT)){
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_Copy_REMO_VIDEO);
                }
                //遠端  縮小
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_ZOOM_OUT)){
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_Copy_REMO_ZOOM_OUT);
                }
                //遠端  放大
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_ZOOM_IN)){
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_Copy_REMO_ZOOM_IN);
                }
                //遠端  持續縮小
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_ZOOM_OUT_CONT)){
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_Copy_REMO_ZOOM_OUT_CONTI);
                }
                //遠端  持續放大
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_ZOOM_IN_CONT)){
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_Copy_REMO_ZOOM_IN_CONTI);
                }
                //遠端  停止
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_ZOOM_CONT_STOP)){
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_Copy_REMO_ZOOM_CONTI_STOP);
                }
                //IR (any)
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_ANY_IR_MOVE)){
                    owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_Copy_REMO_ANY_IR_MOVE);
                }
            }//end if(this.data.length == 6)
        }//end if(this.data != null)
    }
}
