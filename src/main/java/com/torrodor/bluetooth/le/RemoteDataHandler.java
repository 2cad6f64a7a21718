/*
 * Decodes one 6-byte notification from the remote control and turns it into an action code for
 * remoteMsgAction, or into a direct step on the clients and stored state. Most messages must equal
 * a known 6-byte command exactly; three kinds are recognised by their first 3 bytes and carry data
 * in the rest. Besides the UI action, the connect ack, the version reply and the firmware-update
 * messages change shared BLEDeviceSearch state (FID_Remo, RVer, FIDtoByte_Remo, the per-remote
 * update flag) and schedule follow-up tasks on its handlers.
 */
package com.torrodor.bluetooth.le;

import com.torrodor.lib.Utils;

import java.util.Arrays;

final class RemoteDataHandler implements Runnable {
    /**
     * Gives access to the BLEDeviceSearch instance through its search field; every branch reads
     * shared state from there.
     */
    final RemoteMsgListener manager;
    /**
     * Raw notification bytes, stored by reference and read only in run.
     */
    private final byte[] mdata;

    RemoteDataHandler(RemoteMsgListener remoteMsgListener, byte[] data) {
        this.manager = remoteMsgListener;
        this.mdata = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Anything other than exactly 6 bytes, null included, is ignored with no action and no
        // log.
        if (this.mdata != null && this.mdata.length > 0 && this.mdata.length == 6) {
            // Prefix for the commands whose later bytes are data; for the version reply, byte 3
            // holds the FID and byte 4 the version.
            byte[] temp = Arrays.copyOf(this.mdata, 3);
            // On connect ack, the IR status is queried and REMO_INIT_DONE is reported. A version
            // query follows 3 s later on connectHandler, and a ready notice 1 s later on
            // scanHandler.
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_CONNECTED_ACK)) {
                BLEDeviceSearch.log("remote初始化完成");
                this.manager.search.remoteClient.remoteIRQueryStatus();
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_INIT_DONE);
                this.manager.search.connectHandler.postDelayed(new RemoteVersionQuery(this), 3000L);
                this.manager.search.scanHandler.postDelayed(new RemoteReadyNotifier(this), 1000L);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_ISP_START_ACK)) {
                BLEDeviceSearch.log("REMO_SERV_ISP_START_ACK");
                // Marks the selected remote as mid-update before telling the UI; the key is
                // remoteISPisUpdate followed by the address stored under Select_Remote_Address.
                String selectAddress = this.manager.search.preferences.getString("Select_Remote_Address", "");
                Utils.putSharedPreferences(this.manager.search.activity, "FieBot_Integration", "remoteISPisUpdate" + selectAddress, true, false);
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_ISP_START_ACK);
                return;
            }
            // The move, capture, record, zoom and IR commands below each map one exact frame to
            // one action code and change nothing else.
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_MOVE_SINGLE_UP)) {
                BLEDeviceSearch.log("搖控單步向上");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_MOVE_SINGLE_UP);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_MOVE_SINGLE_DOWN)) {
                BLEDeviceSearch.log("搖控單步向下");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_MOVE_SINGLE_DOWN);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_MOVE_SINGLE_LEFT)) {
                BLEDeviceSearch.log("搖控單步向左");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_MOVE_SINGLE_LEFT);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_MOVE_SINGLE_RIGHT)) {
                BLEDeviceSearch.log("搖控單步向右");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_MOVE_SINGLE_RIGHT);
                return;
            }
            // No record is kept here of which continuous move or zoom is active; start and stop
            // each go out as their own code.
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_MOVE_CONTI_UP)) {
                BLEDeviceSearch.log("搖控持續向上");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_MOVE_CONTI_UP);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_MOVE_CONTI_DOWN)) {
                BLEDeviceSearch.log("搖控持續向下");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_MOVE_CONTI_DOWN);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_MOVE_CONTI_LEFT)) {
                BLEDeviceSearch.log("搖控持續向左");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_MOVE_CONTI_LEFT);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_MOVE_CONTI_RIGHT)) {
                BLEDeviceSearch.log("搖控持續向右");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_MOVE_CONTI_RIGHT);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_MOVE_CONTI_STOP)) {
                BLEDeviceSearch.log("搖控停止");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_MOVE_CONTI_STOP);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_PICTURE_TAKE)) {
                BLEDeviceSearch.log("搖控拍照");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMOTE_CAPTURE);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_RECORD_EVENT)) {
                BLEDeviceSearch.log("搖控錄影");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMOTE_VIDEO);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_ZOOM_OUT)) {
                BLEDeviceSearch.log("搖控單一縮小");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMOTE_ZOOM_OUT);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_ZOOM_IN)) {
                BLEDeviceSearch.log("搖控單一放大");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMOTE_ZOOM_IN);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_ZOOM_OUT_CONT)) {
                BLEDeviceSearch.log("搖控連續縮小");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMOTE_ZOOM_OUT_CONTI);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_ZOOM_IN_CONT)) {
                BLEDeviceSearch.log("搖控連續放大");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMOTE_ZOOM_IN_CONTI);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_ZOOM_CONT_STOP)) {
                BLEDeviceSearch.log("搖控縮放停止");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMOTE_ZOOM_CONTI_STOP);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_IR_ON)) {
                BLEDeviceSearch.log("IR(紅外線模式開啟)");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_IR_ON);
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.REMO_SERV_IR_OFF)) {
                BLEDeviceSearch.log("IR(紅外線模式關閉)");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_IR_OFF);
                return;
            }
            // Exact matches are tested above, so a frame equal to a listed command never reaches
            // this prefix check. Byte 3 is stored both raw and as two hex digits, byte 4 as its
            // unsigned value 0..255; bytes FD and AF give FID_Remo "FD" and RVer 175.
            if (Arrays.equals(temp, BLECommand.REMO_SERV_GET_VERSION_DONE)) {
                BLEDeviceSearch.log("------------------------get remote ver---------------------------");
                this.manager.search.FIDtoByte_Remo = this.mdata[3];
                // %02X on a Byte prints the unsigned two-digit form, so a negative byte such as -3
                // becomes "FD" with no sign.
                this.manager.search.FID_Remo = String.format("%02X", Byte.valueOf(this.mdata[3]));
                String mHexdata = String.format("%02X", Byte.valueOf(this.mdata[4]));
                // Parsing the hex string back yields the unsigned byte value: -80 becomes "B0" and
                // then 176.
                this.manager.search.RVer = Integer.parseInt(mHexdata, 16);
                BLEDeviceSearch.log("16(Hex):" + mHexdata + "  10(Dec)=" + this.manager.search.RVer);
                BLEDeviceSearch.log("FID_Remo:" + this.manager.search.FID_Remo);
                BLEDeviceSearch.log("R_Ver:" + this.manager.search.RVer);
                // An update is offered only for FID "FD" with a version below 176: version 175
                // triggers REMO_ISP_HAVE_UPDATE, 176 or above does not, and a reply with any other
                // FID never does.
                if (this.manager.search.FID_Remo.equals("FD") && this.manager.search.RVer >= 0 && this.manager.search.RVer < 176) {
                    this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_ISP_HAVE_UPDATE);
                }
                BLEDeviceSearch.log("-----------------------------------------------------------------");
                return;
            }
            // The ack is forwarded to remoteIsp only if one exists. REMO_ISP_SERV_DATA_ACK fires
            // only while this remote's update flag is set.
            if (Arrays.equals(temp, BLECommand.ISP_SERV_DATA_ACK)) {
                // The whole 6-byte frame is passed on, not just the matched prefix.
                if (this.manager.search.remoteIsp != null) {
                    this.manager.search.remoteIsp.onACK(this.mdata);
                }
                // Uses the same remoteISPisUpdate key scheme as the start-ack and finish branches.
                String selectAddress = this.manager.search.preferences.getString("Select_Remote_Address", "");
                boolean isUpdate = this.manager.search.preferences.getBoolean("remoteISPisUpdate" + selectAddress, false);
                if (isUpdate) {
                    this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_ISP_SERV_DATA_ACK);
                    return;
                }
                return;
            }
            if (Arrays.equals(this.mdata, BLECommand.ISP_SERV_ISP_FINISH_REMO)) {
                BLEDeviceSearch.log("Remote ISP update finish");
                String selectAddress2 = this.manager.search.preferences.getString("Select_Remote_Address", "");
                // Writes false under the key the start ack set to true.
                Utils.putSharedPreferences(this.manager.search.activity, "FieBot_Integration", "remoteISPisUpdate" + selectAddress2, false, false);
                // Uses FIDtoByte_Remo from the last version reply, so that reply must have arrived
                // for this to carry the right FID.
                this.manager.search.remoteClient.ISPWrite_Version(this.manager.search.FIDtoByte_Remo, 0);
                // The success notice to remoteIsp waits 1.5 s, after the version write has been
                // issued.
                this.manager.search.connectHandler.postDelayed(new IspUpdateFinishNotifier(this), 1500L);
                return;
            }
            // Only reported to the UI; no stored state changes and nothing is sent back.
            if (Arrays.equals(this.mdata, BLECommand.ISP_SERV_ISP_REQ_REMO)) {
                BLEDeviceSearch.log("Remote ISP REQ");
                this.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_ISP_REQ);
            } else {
                // Prefix match; byte 5 is the mode handed to the dock's gimbal. If there is no
                // dock client or it is not connected, the request is dropped with only the log
                // line.
                if (Arrays.equals(temp, BLECommand.REMO_SERV_CHANGE_EXT_MODE)) {
                    BLEDeviceSearch.log("gimbalChangeMode:" + String.format("%02X", Byte.valueOf(this.mdata[5])));
                    if (this.manager.search.dockClient != null && this.manager.search.dockClient.isConnect) {
                        this.manager.search.dockClient.gimbalChangeMode(this.mdata[5]);
                        return;
                    }
                    return;
                }
                // A 6-byte frame that matched nothing ends here with no effect.
                return;
            }
        }
    }
}
