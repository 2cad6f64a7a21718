package com.torrodor.camera;

/**
 * 模式切换任务
 **/

final class ModeSwitchTask implements Runnable {

    final StickFaceModeControl control;
    private final int mode;

    ModeSwitchTask(StickFaceModeControl control, int mode) {
        this.control = control;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Codes 501 to 504 end their matching mode and set faceView to modes 1 to 4. Any other
        // code does nothing.
        switch (mode) {
            case 501:
                control.endFaceSingleMode();
                control.faceView.setMode(1);
                break;
            case 502:
                control.endFaceDoubleMode();
                control.faceView.setMode(2);
                break;
            case 503:
                control.endFaceMultiMode();
                control.faceView.setMode(3);
                break;
            case 504:
                control.endMoveNoTrackMode();
                control.faceView.setMode(4);
                break;
            default:
                break;
        }
    }
}
