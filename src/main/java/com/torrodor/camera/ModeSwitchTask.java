/*
 * Runnable that applies one of four startup modes: for the given mode it calls the matching end
 * method on the StickFaceModeControl, then sets the control's face view to the corresponding
 * MagicWandFaceView mode.
 */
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
        // In each case the control is called first and the view second; any value outside the four
        // constants does nothing, leaving both unchanged.
        switch (mode) {
            case StickFaceModeControl.STARTUP_MODE_FACE_SINGLE:
                control.endFaceSingleMode();
                control.faceView.setMode(MagicWandFaceView.MODE_SINGLE);
                break;
            case StickFaceModeControl.STARTUP_MODE_FACE_DOUBLE:
                control.endFaceDoubleMode();
                control.faceView.setMode(MagicWandFaceView.MODE_DOUBLE);
                break;
            case StickFaceModeControl.STARTUP_MODE_FACE_MULTI:
                control.endFaceMultiMode();
                control.faceView.setMode(MagicWandFaceView.MODE_MULTI);
                break;
            case StickFaceModeControl.STARTUP_MODE_MOVE_NO_TACK:
                control.endMoveNoTrackMode();
                control.faceView.setMode(MagicWandFaceView.MODE_MOVE_NO_TACK);
                break;
            default:
                break;
        }
    }
}
