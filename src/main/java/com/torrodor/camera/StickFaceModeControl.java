/*
 * Keeps track of which mode the stick is in: one of four face-tracking modes, IR, or manual remote
 * control. A private stack of at most three modes lets closing the top one bring back the mode
 * beneath it. startUpMode and closeMode call each other. When startUpMode replaces or covers a
 * mode, it closes that mode with keep true. When closeMode removes a mode, it can restart the mode
 * below through startUpMode with action -10. startUpMode never sets the face flags itself; it
 * posts a ModeSwitchTask 700 ms later, and the end…Mode methods set them. Remote actions become
 * dock movement commands, and a separate countdown drives remote photo capture.
 */
package com.torrodor.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;

import com.torrodor.bluetooth.le.BLEDeviceSearch;
import com.torrodor.lib.DebugLog;
import com.torrodor.smartphone.DeviceInfo;

import java.util.Stack;

public class StickFaceModeControl {

    /**
     * startUpMode and closeMode call this; startMode receives the same action value that was passed
     * to startUpMode.
     */
    public interface FaceModeCallback{
        void startMode(int mode,int action);
        void remoteModeTip();
        void stopMode(int oldMode);
    }

    public interface RemoteCountDownCallBack{
        void startCount();
        void count(int count);
        void stopCount();
    }

    /**
     * The four face modes are consecutive, 501 to 504, while NONE, IR and REMOTE are each at least
     * 96 away. startUpMode relies on this when it treats a difference under 5 as a swap between
     * face modes.
     */
    public final static int STARTUP_MODE_NONE = 400;
    public final static int STARTUP_MODE_FACE_SINGLE = 501;
    public final static int STARTUP_MODE_FACE_DOUBLE = 502;
    public final static int STARTUP_MODE_FACE_MULTI = 503;
    public final static int STARTUP_MODE_MOVE_NO_TACK = 504;
    public final static int STARTUP_MODE_IR = 600;
    public final static int STARTUP_MODE_REMOTE = 700;
    /**
     * Within this class these flags are set true only by the end…Mode methods. closeMode, reset
     * and the toggle methods clear them, and isTracking reads them.
     */
    boolean faceSingleOn = false;
    boolean faceDoubleOn = false;
    boolean faceMultiOn = false;
    boolean moveNoTackOn = false;
    /**
     * Holds the active modes, bottom first. REMOTE is never pushed onto an empty stack, and
     * restoring a mode after its top is closed depends on this order.
     */
    private Stack<Integer> modeStack= new Stack<Integer>();
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the object must
     * be built on a thread that has one. The delayed ModeSwitchTask runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Countdown length in seconds for remoteCapture; 0 means the photo is taken at once.
     */
    private int timerSec=0;
    /**
     * True from the start of a countdown until resetCountdown; remoteCapture treats a call made
     * while it is true as "shoot now".
     */
    private boolean remoteCapturing = false;
    Handler mainHandler = new Handler();
    private FaceModeCallback callback;
    private BLEDeviceSearch bleSearch;
    private CameraView cameraView;
    MagicWandFaceView faceView;

    public StickFaceModeControl(Context context, BLEDeviceSearch bleSearch, CameraView cameraView, MagicWandFaceView faceView){
        this.bleSearch = bleSearch;
        this.cameraView = cameraView;
        this.faceView = faceView;
    }

    public void restart(){
    }

    public void setTimerSec(int sec){
        this.timerSec = sec;
    }

    public void setFaceModeCallback(FaceModeCallback callback){
        this.callback = callback;
    }

    public boolean isTracking(){
        if(faceSingleOn||faceDoubleOn||faceMultiOn||moveNoTackOn){
            return true;
        }
        return false;
    }

    /**
     * Clears only the flags; the stack, countdown and callback stay as they are, so the next
     * startUpMode still sees the old modes.
     */
    public void reset(){
        faceSingleOn = false;
        faceDoubleOn = false;
        faceMultiOn = false;
        moveNoTackOn = false;
    }
    /**
     * 開啟模式的主要函數
     * @param mode
     * @param action
     */
    public void startUpMode(int mode,int action){
        // For face modes, action is passed on to startMode. For REMOTE it picks the dock command
        // (70..78), and 10 suppresses the remote tip. The UI toggles pass -1, and closeMode passes
        // -10 when it restores a lower mode.
        boolean isRemoteMode = false;
        // An empty stack takes the mode directly, except REMOTE. REMOTE only sends its dock
        // command and, with nothing below it, shows no tip.
        if(modeStack.isEmpty()){
            if(mode!=STARTUP_MODE_REMOTE)modeStack.push(mode);
        }else if(modeStack.contains(mode)){
            if(mode==STARTUP_MODE_FACE_SINGLE||mode==STARTUP_MODE_FACE_DOUBLE||mode==STARTUP_MODE_FACE_MULTI||mode==STARTUP_MODE_MOVE_NO_TACK){
                // Example: stack [501, 600] and mode 501. IR is switched off on a connected remote
                // and popped, leaving [501], and the switch below restarts face tracking.
                if(modeStack.peek()==STARTUP_MODE_IR){
                    if(bleSearch.getRemoteBLEClient()!=null&&bleSearch.getRemoteBLEClient().isConnect){
                        bleSearch.getRemoteBLEClient().remote_IR_Turn_Off();
                    }
                    modeStack.pop();
                }else if(modeStack.size()==2){
                    // Example: [501, 700] and mode 501 gives [501], dropping manual control
                    // without calling closeMode.
                    if(modeStack.peek().intValue()==STARTUP_MODE_REMOTE){
                        DebugLog.logShow("人臉>手動>人臉>手動");
                        modeStack.clear();
                        modeStack.push(mode);
                    }
                }
            }else if(modeStack.size()==2&&(modeStack.get(0).intValue()==STARTUP_MODE_IR&&modeStack.get(1).intValue()==STARTUP_MODE_REMOTE)){
                if(mode==STARTUP_MODE_IR){
                    DebugLog.logShow("相同mode，排除狀況1");
                    modeStack.clear();
                    modeStack.push(mode);
                }
            }else if(modeStack.size()==2&&(modeStack.get(0).intValue()==STARTUP_MODE_IR&&(modeStack.get(1).intValue()==STARTUP_MODE_FACE_SINGLE||modeStack.get(1).intValue()==STARTUP_MODE_FACE_DOUBLE||modeStack.get(1).intValue()==STARTUP_MODE_FACE_MULTI||modeStack.get(1).intValue()==STARTUP_MODE_MOVE_NO_TACK))){
                if(mode==STARTUP_MODE_IR){
                    DebugLog.logShow("相同mode，排除狀況2");
                    closeMode(modeStack.peek(),true);
                    modeStack.remove(0);
                    modeStack.push(mode);
                }
            }else{
                DebugLog.logShow("相同mode，排除狀況");
            }
        }else if(modeStack.size()==1){
            //默認人臉mode相差5
            if(Math.abs(modeStack.peek()-mode)<5){
                closeMode(modeStack.pop(),true);
                modeStack.push(mode);
            }else{
                // Any other pair stacks up. For example, [501] and 600 calls closeMode(501, true),
                // which clears the face flag but keeps the entry, giving [501, 600].
                closeMode(modeStack.peek(),true);
                modeStack.push(mode);
                if(modeStack.peek()==STARTUP_MODE_REMOTE)isRemoteMode = true;
            }
        }else if(modeStack.size()==2){
            // [face, IR] and REMOTE switches IR off but keeps it, giving [face, IR, REMOTE] and
            // showing the remote tip.
            if((modeStack.get(0)==STARTUP_MODE_FACE_SINGLE||modeStack.get(0)==STARTUP_MODE_FACE_DOUBLE||modeStack.get(0)==STARTUP_MODE_FACE_MULTI||modeStack.get(0)==STARTUP_MODE_MOVE_NO_TACK)&&(modeStack.get(1)==STARTUP_MODE_IR)&&(mode==STARTUP_MODE_REMOTE)){
                closeMode(modeStack.peek(),true);
                modeStack.push(mode);
                if(modeStack.peek()==STARTUP_MODE_REMOTE)isRemoteMode = true;
            }else if((modeStack.get(0)==STARTUP_MODE_FACE_SINGLE||modeStack.get(0)==STARTUP_MODE_FACE_DOUBLE||modeStack.get(0)==STARTUP_MODE_FACE_MULTI||modeStack.get(0)==STARTUP_MODE_MOVE_NO_TACK)&&(modeStack.get(1)==STARTUP_MODE_IR)&&(mode==STARTUP_MODE_FACE_SINGLE||mode==STARTUP_MODE_FACE_DOUBLE||mode==STARTUP_MODE_FACE_MULTI||mode==STARTUP_MODE_MOVE_NO_TACK)){
                // [face, IR] and a different face mode switches IR off and starts the stack again
                // as [mode]; the same face mode was handled in the branch above.
                if (bleSearch.getRemoteBLEClient()!=null&&bleSearch.getRemoteBLEClient().isConnect){
                    bleSearch.getRemoteBLEClient().remote_IR_Turn_Off();
                }
                modeStack.clear();
                modeStack.push(mode);
            }else if((modeStack.get(0)==STARTUP_MODE_IR)&&(modeStack.get(1)==STARTUP_MODE_FACE_SINGLE||modeStack.get(1)==STARTUP_MODE_FACE_DOUBLE||modeStack.get(1)==STARTUP_MODE_FACE_MULTI||modeStack.get(1)==STARTUP_MODE_MOVE_NO_TACK)&&(mode==STARTUP_MODE_REMOTE)){
                DebugLog.logShow("特殊狀況一：關閉人臉，啟動手動");
                // [IR, face] and REMOTE closes the face mode but keeps its entry, giving [IR,
                // face, REMOTE].
                closeMode(modeStack.peek(),true);
                modeStack.push(mode);
                if(modeStack.peek()==STARTUP_MODE_REMOTE)isRemoteMode = true;
            }else if((modeStack.get(0)==STARTUP_MODE_FACE_SINGLE||modeStack.get(0)==STARTUP_MODE_FACE_DOUBLE||modeStack.get(0)==STARTUP_MODE_FACE_MULTI||modeStack.get(0)==STARTUP_MODE_MOVE_NO_TACK)&&(modeStack.get(1)==STARTUP_MODE_REMOTE)&&(mode==STARTUP_MODE_IR)){
                DebugLog.logShow("特殊狀況二：人臉>手動>IR>手動");
                // [face, REMOTE] and IR starts the stack again as [IR] without calling closeMode,
                // so no stopMode is reported for the dropped entries.
                modeStack.clear();
                modeStack.push(mode);
            }else if((modeStack.get(0)==STARTUP_MODE_IR)||(modeStack.get(1)==STARTUP_MODE_REMOTE)&&mode==STARTUP_MODE_FACE_SINGLE||mode==STARTUP_MODE_FACE_DOUBLE||mode==STARTUP_MODE_FACE_MULTI||mode==STARTUP_MODE_MOVE_NO_TACK){
                DebugLog.logShow("特殊狀況三：IR>手動>人臉");
                modeStack.clear();
                modeStack.push(mode);
            }else{
                DebugLog.logShow("不同mode，排除狀況");
            }
        }else if(modeStack.size()==3){

        }

        // The tip is shown only when REMOTE was pushed over another mode and action is not 10.
        if(isRemoteMode&&callback!=null){
            if(action!=10)callback.remoteModeTip();
        }

        // This switch runs whatever the stack branches decided, including the log-only cases and a
        // full stack. A repeated request therefore still restarts face tracking or sends the dock
        // command. IR and NONE have no case, so starting IR changes only the stack and sends
        // nothing to the remote.
        switch (mode){
            case STARTUP_MODE_FACE_SINGLE:
            case STARTUP_MODE_FACE_DOUBLE:
            case STARTUP_MODE_FACE_MULTI:
            case STARTUP_MODE_MOVE_NO_TACK:
                //開啟人臉模式
                if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")){
                    // On devices whose DeviceInfo.MANUFACTURER matches the one name checked,
                    // exposure and white balance are locked before tracking starts.
                    cameraView.AEAndAWBToLock();
                }
                if(callback!=null)callback.startMode(mode, action);
                // The task carrying the mode is posted 500 + 200 = 700 ms later on handler.
                // Because startUpMode leaves the face flags false, a toggle made before they are
                // set starts the mode again instead of closing it.
                handler.postDelayed(new ModeSwitchTask(this,mode),500+200);
                break;

            case STARTUP_MODE_REMOTE:
                // On the front camera, up and down map as labelled and left and right are swapped.
                // On the back camera, up and down are swapped and left and right map as labelled.
                // Any other action sends nothing.
                switch (action){
                    case BLEDeviceSearch.REMO_MOVE_SINGLE_UP:
                        //單次向上
                        if(cameraView.getCameraId()==Camera.CameraInfo.CAMERA_FACING_FRONT){
                            bleSearch.getDockBLEClient().dockMoveSingle_PHASE_II_Up(0, 2, 2);
                        }else{
                            bleSearch.getDockBLEClient().dockMoveSingle_PHASE_IIII_Down(0, 2, 2);
                        }
                        break;
                    case BLEDeviceSearch.REMO_MOVE_SINGLE_DOWN:
                        //單次向下
                        if(cameraView.getCameraId()==Camera.CameraInfo.CAMERA_FACING_FRONT){
                            bleSearch.getDockBLEClient().dockMoveSingle_PHASE_IIII_Down(0, 2, 2);
                        }else{
                            bleSearch.getDockBLEClient().dockMoveSingle_PHASE_II_Up(0, 2, 2);
                        }
                        break;
                    case BLEDeviceSearch.REMO_MOVE_SINGLE_LEFT:
                        //單次向左
                        if(cameraView.getCameraId()==Camera.CameraInfo.CAMERA_FACING_FRONT){
                            bleSearch.getDockBLEClient().dockMoveSingle_PHASE_I_Right(1, 0, 2);
                        }else{
                            bleSearch.getDockBLEClient().dockMoveSingle_PHASE_III_Left(1, 0, 2);
                        }
                        break;
                    case BLEDeviceSearch.REMO_MOVE_SINGLE_RIGHT:
                        //單次向右
                        if(cameraView.getCameraId()==Camera.CameraInfo.CAMERA_FACING_FRONT){
                            bleSearch.getDockBLEClient().dockMoveSingle_PHASE_III_Left(1, 0, 2);
                        }else{
                            bleSearch.getDockBLEClient().dockMoveSingle_PHASE_I_Right(1, 0, 2);
                        }
                        break;
                    case BLEDeviceSearch.REMO_MOVE_CONTI_UP:
                        //連續向上
                        if(cameraView.getCameraId()==Camera.CameraInfo.CAMERA_FACING_FRONT){
                            bleSearch.getDockBLEClient().dockMoveConti_PHASE_II_Up(0, 2, 1);
                        }else{
                            bleSearch.getDockBLEClient().dockMoveConti_PHASE_IIII_Down(0, 2, 1);
                        }
                        break;
                    case BLEDeviceSearch.REMO_MOVE_CONTI_DOWN:
                        //連續向下
                        if(cameraView.getCameraId()==Camera.CameraInfo.CAMERA_FACING_FRONT){
                            bleSearch.getDockBLEClient().dockMoveConti_PHASE_IIII_Down(0, 2, 1);
                        }else{
                            bleSearch.getDockBLEClient().dockMoveConti_PHASE_II_Up(0, 2, 1);
                        }
                        break;
                    case BLEDeviceSearch.REMO_MOVE_CONTI_STOP:
                        //停止轉動
                        bleSearch.getDockBLEClient().dockMoveConti_Stop();
                        break;
                }
                break;
        }
    }

    /**
     * Turns one mode off, reports stopMode for it, then adjusts the stack. With keep true the
     * stack is never changed; startUpMode uses this when it pushes or replaces entries itself.
     * With keep false an entry is removed, and in some stack shapes the mode left below is
     * restarted through startUpMode with action -10.
     */
    final void closeMode(int oldMode,boolean keep){
        switch (oldMode){
            case STARTUP_MODE_FACE_SINGLE:
                DebugLog.logShow("關閉人臉1");
                faceSingleOn = false;
                break;
            case STARTUP_MODE_FACE_DOUBLE:
                DebugLog.logShow("關閉人臉2");
                faceDoubleOn = false;
                break;
            case STARTUP_MODE_FACE_MULTI:
                DebugLog.logShow("關閉人臉3");
                faceMultiOn = false;
                break;
            case STARTUP_MODE_MOVE_NO_TACK:
                DebugLog.logShow("關閉人臉4");
                moveNoTackOn = false;
                break;
            case STARTUP_MODE_IR:
                DebugLog.logShow("關閉IR");
                // Closing IR sends the infrared-off command only when a remote client exists and
                // is connected.
                if (bleSearch.getRemoteBLEClient()!=null&&bleSearch.getRemoteBLEClient().isConnect){
                    bleSearch.getRemoteBLEClient().remote_IR_Turn_Off();
                }
                break;
            case STARTUP_MODE_REMOTE:
                // Closing REMOTE changes no flag; it only logs, and only when modes remain on the
                // stack.
                if(!modeStack.isEmpty()){
                    DebugLog.logShow("關閉手動");
                }
                break;
        }
        // stopMode is reported for every close, including the modes that startUpMode replaces with
        // keep true.
        if(callback!=null)callback.stopMode(oldMode);

        if(!modeStack.isEmpty()){
            if(modeStack.size()==1){
                // With one entry, it is removed only when it is the mode being closed.
                if(keep==false&&modeStack.peek()==oldMode){
                    modeStack.pop();
                }
            }else if(modeStack.size()==2){
                if(keep){
                    DebugLog.logShow("none");
                }else if((modeStack.get(0)==STARTUP_MODE_IR)&&(modeStack.get(1)==STARTUP_MODE_FACE_SINGLE||modeStack.get(1)==STARTUP_MODE_FACE_DOUBLE||modeStack.get(1)==STARTUP_MODE_FACE_MULTI||modeStack.get(1)==STARTUP_MODE_MOVE_NO_TACK)){
                    modeStack.pop();
                }else if(modeStack.get(0)==oldMode){
                    modeStack.remove(0);
                }else{
                    // Otherwise the top is dropped and the remaining mode is popped and restarted.
                    // Example: [501, 600] closing 600 empties the stack, then startUpMode(501,
                    // -10) pushes 501 again and restarts face tracking.
                    modeStack.pop();
                    startUpMode(modeStack.pop(),-10);
                }
            }else if(modeStack.size()==3){
                // With three entries, once the top is closed the new top is restarted while it is
                // still on the stack, so startUpMode takes its already-present path. Example:
                // [600, 501, 700] closing 700 gives [600, 501], then startUpMode(501, -10) leaves
                // the stack alone and restarts face tracking.
                if(keep==false&&modeStack.peek()==oldMode){
                    modeStack.pop();
                    startUpMode(modeStack.peek(),-10);
                }
            }
        }
    }

    /** 顯示單人臉模式 */
    public void singleMode(){
        // The flag, not the stack, decides whether this toggle closes or starts. Afterwards the
        // other three face flags are cleared, so at most this mode's flag stays set; the three
        // methods below work the same way for their own modes.
        if(faceSingleOn){
            closeMode(STARTUP_MODE_FACE_SINGLE,false);
        }else{
            startUpMode(STARTUP_MODE_FACE_SINGLE,-1);
        }
        faceDoubleOn = false;
        faceMultiOn = false;
        moveNoTackOn = false;
    }

    /** 顯示雙人臉模式 */
    public void doubleMode(){
        if(faceDoubleOn){
            closeMode(STARTUP_MODE_FACE_DOUBLE,false);
        }else{
            startUpMode(STARTUP_MODE_FACE_DOUBLE,-1);
        }
        faceSingleOn = false;
        faceMultiOn = false;
        moveNoTackOn = false;
    }

    /** 顯示多人臉模式 */
    public void multiMode(){
        if(faceMultiOn){
            closeMode(STARTUP_MODE_FACE_MULTI,false);
        }else{
            startUpMode(STARTUP_MODE_FACE_MULTI,-1);
        }
        faceSingleOn = false;
        faceDoubleOn = false;
        moveNoTackOn = false;
    }

    /** 顯示僅偵測模式 */
    public void moveNoTackMode(){
        if(moveNoTackOn){
            closeMode(STARTUP_MODE_MOVE_NO_TACK,false);
        }else{
            startUpMode(STARTUP_MODE_MOVE_NO_TACK,-1);
        }
        faceSingleOn = false;
        faceDoubleOn = false;
        faceMultiOn = false;
    }
    /**
     * 倒數計時
     */
    private CountDownTimer countDownTimer;
    /**
     * Seconds left in the current countdown; set to timerSec when a countdown starts and zeroed by
     * resetCountdown.
     */
    int remainingSec;

    /** 設定Stick專用倒數計時 */
    public void remoteCapture(int countDown,RemoteCountDownCallBack callBack){
        // Nothing happens while video is recording. With timerSec 0 the photo is taken at once.
        // Otherwise the first call starts a countdown, and a call during the countdown cancels it
        // and shoots immediately.
        if(!cameraView.isRecording){
            try{
                if(timerSec==0){
                    cameraView.captureImage();
                }else{
                    if(!remoteCapturing){
                        if(callBack!=null)callBack.startCount();
                        remoteCapturing = true;
                        //開始倒數
                        remainingSec = timerSec;
                        // timerSec seconds plus 50 ms per second: timerSec 3 gives 3000 + 150 =
                        // 3150 ms.
                        int countDownInterval =(timerSec*1000)+(timerSec*50);
                        // A new timer is made for each countdown; resetCountdown cancels it and
                        // drops the reference.
                        countDownTimer = new StickFaceCountdownTimer(this,countDownInterval,callBack,cameraView);
                        countDownTimer.start();
                    }else{
                        stopCountdown(callBack);
                        cameraView.captureImage();
                    }
                }
            }catch(RuntimeException e){
                // A RuntimeException from capture or timer setup is logged and not rethrown.
                DebugLog.logShow("error:"+e.toString());
            }
        }
    }

    final void stopCountdown(RemoteCountDownCallBack callBack) {
        // stopCount is called before the state is cleared, so remoteCapturing is still true during
        // that callback.
        if(callBack!=null)callBack.stopCount();
        resetCountdown();
    }

    /**
     * Clears the countdown without notifying any callback; remoteIR_ON, cancel and
     * finishRemoteCapture use this silent path.
     */
    private void resetCountdown(){
        remainingSec = 0;
        remoteCapturing = false;
        // 結束倒數
        if(countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /** ModeSwitchTask: the face mode asked for is now on. */
    final void endFaceSingleMode(){
        faceSingleOn = true;
    }

    final void endFaceDoubleMode(){
        faceDoubleOn = true;
    }

    final void endFaceMultiMode(){
        faceMultiOn = true;
    }

    final void endMoveNoTrackMode(){
        moveNoTackOn = true;
    }

    /** StickFaceCaptureRunnable: the countdown shot is taken, the control is idle again. */
    final void finishRemoteCapture(){
        resetCountdown();
    }

    public void startRemoteMode(int action){
        // REMOTE goes through startUpMode, so the dock command is sent whether or not REMOTE is
        // pushed onto the stack.
        startUpMode(StickFaceModeControl.STARTUP_MODE_REMOTE, action);
    }

    public boolean isRemoteCapture(){
        return remoteCapturing;
    }

    public void remoteIR_ON(){
        // A running countdown is dropped silently, without stopCount, before IR starts.
        if(remoteCapturing){
            resetCountdown();
        }
        startUpMode(StickFaceModeControl.STARTUP_MODE_IR,-1);
    }

    public void remoteIR_OFF(){
        // keep false lets closeMode remove IR and bring back a lower mode; for example, [501, 600]
        // becomes [501] with face tracking restarted.
        closeMode(StickFaceModeControl.STARTUP_MODE_IR,false);
    }

    public void clearStack(){
        // Empties the stack without closeMode, so no stopMode is reported and the face flags stay
        // as they are.
        if(modeStack!=null){
            if(!modeStack.isEmpty())modeStack.clear();
        }
    }

    public void cancel(){
        // Resets the stack and countdown but not the face flags; reset() clears those.
        clearStack();
        resetCountdown();
    }
}
