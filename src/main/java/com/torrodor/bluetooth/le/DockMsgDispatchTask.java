/*
 * Decodes one dock notification on the UI thread and turns it into a WAND_* event on
 * otherDeviceMsgAction. Only 6-byte messages are examined. Each is compared with BLECommand
 * constants either as a whole or by its first three bytes, and the first branch that matches wins.
 * The version reply also stores the dock FID and version on the search object and writes them to a
 * file. Init-done schedules DockInitDelayTask and requests the version right away.
 */
package com.torrodor.bluetooth.le;

import com.torrodor.smartphone.DeviceInfo;

import java.util.Arrays;

final class DockMsgDispatchTask implements Runnable {
    final DockSearchMsgListener owner;
    
    private final byte[] data;
    
    DockMsgDispatchTask(final DockSearchMsgListener owner, final byte[] bytes) {
        this.owner = owner;
        this.data = bytes;
    }

    @Override
    public final void run() {
        // Null, empty or non-6-byte messages fall through with no effect and no log.
        if(this.data != null && this.data.length > 0){
            byte[] _commandHead = null;
            if(this.data.length == 6){
                // The 3-byte head serves commands whose later bytes carry a parameter, as in the
                // version reply and the QCU branch, which read bytes 3 and 4.
                _commandHead = Arrays.copyOf(this.data, 3);
                
                //wand初始化完成
                if(Arrays.equals(this.data, BLECommand.DOCK_SERV_CONNECTED_ACK)){
                    // The connected acknowledgement is only logged; no event is raised for it.
                    BLEDeviceSearch.log("wand\u521d\u59cb\u5316\u5b8c\u6210");
                }
                //已連線，查詢服從版本
                else if(Arrays.equals(_commandHead, BLECommand.DOCK_SERV_START_INIT_DONE)){
                    BLEDeviceSearch.log("DOCK_SERV_START_INIT_DONE");
                    // WAND_START_INIT_DONE fires 1000 ms later, whether or not the version reply
                    // has arrived by then.
                    owner.search.scanHandler.postDelayed(new DockInitDelayTask(this), 1000);
                    BLEDeviceSearch.log("\u7248\u672c\u67e5\u8a62");
                    owner.search.dockClient.dockGet_Version();
                }
                //震動完成
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_ACUATION_DONE)){
                    owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_ACUATION_DONE);
                }
                //取得板子版本 //server ⇒ client
                else if(Arrays.equals(_commandHead, BLECommand.DOCK_SERV_GET_VERSION_DONE)){
                    BLEDeviceSearch.log("------------------------get dock ver-----------------------------");
                    // The event fires before FID_Dock and DVer are updated, so a listener that
                    // reads them during onAction sees the previous values.
                    owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_GET_VERSION_DONE);
                    
                    // The raw byte is kept alongside its two-digit hex text, so 0xA5 is stored as
                    // byte -91 and as "A5".
                    owner.search.FIDtoByte_Dock = this.data[3];
                    
                    String _byte = String.format("%02X", this.data[3]);
                    owner.search.FID_Dock = _byte;
                    
                    final String _ver = String.format("%02X", this.data[4]);
                    // Formatting with %02X and parsing base 16 reads the byte as unsigned: 0x0C
                    // gives "0C" and 12, and 0xFF gives "FF" and 255. DVer therefore lies in
                    // 0..255.
                    owner.search.DVer = Integer.parseInt(_ver, 16);
                    
                    BLEDeviceSearch.log("16(Hex):"+_ver+"  10(Dec)="+owner.search.DVer);
                    
                    BLEDeviceSearch.log("FID_Dock:"+owner.search.FID_Dock);
                    BLEDeviceSearch.log("D_Ver:"+owner.search.DVer);
                    
                    String _msg ="";
                    _msg = _msg + "FID_Dock:" +owner.search.FID_Dock +"\n" ;
                    
                    // The file gets two lines, the FID text and the decimal version, for example
                    // "FID_Dock:A5" and "D_Ver:12".
                    DeviceInfo.writeToOldFile(_msg + "D_Ver:" +owner.search.DVer +"\n");
                    BLEDeviceSearch.log("-----------------------------------------------------------------");
                }
                //remote拍照
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_PICTURE_TAKE)){
                    owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_CAPTURE);
                }
                //remote錄影
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_RECORD_EVENT)){
                    owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_VIDEO);
                }
                //遠端  縮小
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_ZOOM_OUT)){
                    owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_ZOOM_OUT);
                }
                //遠端  放大
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_ZOOM_IN)){
                    owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_ZOOM_IN);
                }
                //遠端  持續縮小
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_ZOOM_OUT_CONT)){
                    owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_ZOOM_OUT_CONTI);
                }
                //遠端  持續放大
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_ZOOM_IN_CONT)){
                    owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_ZOOM_IN_CONTI);
                }
                //遠端  停止
                else if(Arrays.equals(this.data, BLECommand.REMO_SERV_ZOOM_CONT_STOP)){
                    owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_ZOOM_CONTI_STOP);
                }
                //IR (any)
                else if(Arrays.equals(this.data, BLECommand.DOCK_SERV_ANY_IR_MOVE)){
                    owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_ANY_EXT_MOVE);
                }
                //QCU
                else if(Arrays.equals(_commandHead, BLECommand.DOCK_SERV_EXT_USER_DEFINE)){
                    // Only byte 3 values 0x00 and 0x01 produce an event. Any other value under
                    // this head is ignored.
                    final String _type = String.format("%02X", this.data[3]);
                    if(_type.equals("00")){ //QCU正轉
                        owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_EXT_USER_DEFINE_S);
                    }else if(_type.equals("01")){ //QCU反轉
                        owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_EXT_USER_DEFINE_L);
                    }
                }
            }
        }
    }

}
