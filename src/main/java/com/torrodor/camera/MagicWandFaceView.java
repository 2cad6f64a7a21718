/*
 * Custom overlay view that turns camera face-detection results into drawn outlines, motor commands
 * for a dock reached over BLE, and a delayed auto-capture. Each call to display() stores the
 * faces, manages a five-second no-face timeout and invalidates, so the tracking step runs inside
 * onDraw. Each tracking draw maps faces from camera coordinates to view pixels, sorts them, picks
 * a target rectangle for the current mode and measures its offset from the aim rectangle; a large
 * offset sends a move command, a small one stops the motor and may start capture. The flags
 * capturing, commandSent, nearEnough, stopped and resetPending carry state between frames.
 * setCameraView, setBLEDevice, setCaptureTxt and setCaptureImg must be called before frames with
 * faces arrive, because those paths use the objects without null checks.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.animation.AnimatorUtils;
import com.torrodor.bluetooth.le.BLEDeviceSearch;
import com.torrodor.camera.facetracking.DeviceMoveUtils;
import com.torrodor.camera.facetracking.DrawPaint;
import com.torrodor.camera.facetracking.FaceViewUtils;
import com.torrodor.camera.facetracking.MotorOrientation;
import com.torrodor.camera.facetracking.ScreenParams;
import com.torrodor.lib.DebugLog;
import com.torrodor.smartphone.DeviceInfo;
import com.torrodor.specialeffects.AcoustoOptical;
import com.torrodor.tools.Product;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements face tracking, capture and auto-shutter functions
 */
public class MagicWandFaceView extends View {
    /**
     * Countdown length in seconds, stored by setTimerSec and visible to the rest of the package.
     */
    int timerSec;
    /**
     * Auto-shutter after 1 second
     */
    Handler captureHandler = new Handler();
    /**
     * VideoCamera Object
     */
    CameraView cameraView;
    /**
     * Detected face location/bounding box for draw functions
     */
    private RectF faceRect;
    /**
     * The location of 9-point rectangle
     */
    private RectF aimRect;
    /**
     * Target face location/bounding box for draw functions
     */
    private RectF targetRect;
    /**
     * Paint is used to draw the rectangle over the face
     */
    private Paint paint;
    /**
     * BLE device
     */
    private BLEDeviceSearch bleDeviceSearch;
    /**
     * Light, vibrator and sound
     */
    AcoustoOptical acoustoOptical;
    /**
     * Timer to stop shutter
     */
    CountDownTimer countDownTimer;
    /**
     * A header image to indicate the Face position
     * We used the NinePatch to adjust it
     */
    private NinePatch faceNinePatch;

    /**
     * A header image to indicate the Face position
     * We used the NinePatch to adjust it
     */
    private Bitmap faceBitmap;

    /**
     * Made visible by startCapture and cleared and hidden by stopCapture, which both use it
     * without a null check, so it must be set before the first capture.
     */
    TextView captureTxt;

    /**
     * Tip image that the double-face branch of onDraw shows or hides directly, and that
     * stopCapture hides; neither path checks it for null.
     */
    private ImageView captureImg;

    /**
     * Faces of the current frame, sorted
     */
    private ArrayList<Camera.Face> faceList;
    /**
     * Latest non-empty face array from display(); onDraw reads it only while haveFace is true, and
     * in double mode its length must be exactly two.
     */
    private Camera.Face[] faces;
    /**
     * Magic Mode
     */
    private int mode = -1;
    /**
     * Double-face mode
     */
    public static final int MODE_DOUBLE = 2;
    /**
     * Multi-face mode
     */
    public static final int MODE_MULTI = 3;
    /**
     * Single-face tracking without capture
     */
    public static final int MODE_MOVE_NO_TACK = 4;
    /**
     * Double-face mode and video recording
     */
    public static final int MODE_VIDEO_DOUBLE = 12;
    /**
     * Multi-face mode and video recording
     */
    public static final int MODE_VIDEO_MULTI = 13;
    /**
     * Single-face mode and video recording
     */
    public static final int MODE_VIDEO_SINGLE = 11;
    // Single-face mode
    public static final int MODE_SINGLE = 1;

    /**
     * Rebuilt on each tracking draw so that prepareMatrix's post-transforms start from identity.
     */
    private Matrix matrix;

    /**
     * Current screen rotation
     */
    private int rotation = 0;
    /**
     * Motor direction information
     */
    private MotorOrientation motorOrientation;
    /**
     * Screen parameter information
     */
    private ScreenParams screenParams;

    /**
     * Horizontal pixel limits set in the constructor; a face rectangle touching or crossing either
     * one is not drawn.
     */
    private int leftBound;
    private int rightBound;

    /**
     * Posted with a 5000 ms delay by display() when a tracking frame is empty; resetPending keeps
     * a second post from being queued.
     */
    private Runnable faceViewUpdateRunnable = new FaceViewUpdateTask(this);
    /**
     * Posted by display() when faces return, and by faceReset, but only while a no-face timeout is
     * queued.
     */
    private Runnable cleanupRunnable = new CleanupRunnable(this);
    /**
     * Posted by startCapture after 1000 ms, or after 2500 ms in multi mode with three or more
     * faces.
     */
    private Runnable countdownRunnable = new CountdownStarter(this);
    FaceTrackingToast faceTrackingToast;

    /**
     * Constructor
     * @param context
     * @param set
     *            attrs
     */

    public MagicWandFaceView(Context context) {
        // Delegates with no attributes, so both constructors take the same setup path.
        this(context, null);
    }

    public MagicWandFaceView(Context context, AttributeSet set) {
        super(context, set);

        metrics = new DisplayMetrics();
        metrics = getResources().getDisplayMetrics();

        // Short and long sides come from the physical extents, not the current orientation, so
        // spacing and bounds are the same in portrait and landscape; for example, 1080x1920 gives
        // shortSide 1080 and longSide 1920.
        if (metrics.heightPixels > metrics.widthPixels) {
            shortSide = metrics.widthPixels;
            longSide = metrics.heightPixels;
        } else {
            shortSide = metrics.heightPixels;
            longSide = metrics.widthPixels;
        }

        haveFace = false;
        paint = DrawPaint.initPaint(Color.RED, 10);
        faceRect = new RectF();
        aimRect = new RectF();
        targetRect = new RectF();

        // Integer division: with longSide 1920 and shortSide 1080, spacingX is 213 and spacingY is
        // 216, so getDistanceLevel's threshold is 108 px.
        spacingX = longSide / 9;
        spacingY = shortSide / 5;
        DebugLog.logShow("spacingX:" + spacingX + " spacingY:" + spacingY);
        screenParams = new ScreenParams(metrics, rotation);

        // Casts context to Activity, so the view must be created with an Activity context. One
        // specific product type selects sensor orientation, any other non-empty type selects
        // portrait, and an empty type falls back to sensor.
        String productType = Product.getProductType((Activity) context);
        if (productType.length() > 0) {
            if (productType.equals("Stick-Agan")) {
                setMotorOrientation(MotorOrientation.ORIENTATION_SENSOR);
                DebugLog.logShow("setMotorOrientation:" + "MotorOrientation.ORIENTATION_SENSOR");
            } else {
                setMotorOrientation(MotorOrientation.ORIENTATION_PORTRAIT);
                DebugLog.logShow("setMotorOrientation:" + "MotorOrientation.ORIENTATION_PORTRAIT");
            }
        } else {
            setMotorOrientation(MotorOrientation.ORIENTATION_SENSOR);
            DebugLog.logShow("product type is null" + " default： " + "MotorOrientation.ORIENTATION_SENSOR");
        }
        // Must follow setMotorOrientation, because the aim rectangle depends on the motor
        // orientation as well as screenParams.
        cameraCaptureAimUI(rotation);
        // The cast binds before the division: with 1920x1080 and density 3, (int)(1920 - 1436.4) =
        // 483, 483 / 4 = 120, plus 3 gives 123, so leftBound is 184 and rightBound is (int)1612.5
        // = 1612.
        if (!ViewConfiguration.get(context).hasPermanentMenuKey()) {
            int navigationBarHeight = (int) (longSide - shortSide * 1.33f) / 4
                    + (int) (1.0f * metrics.density);
            leftBound = (int) (1.5f * navigationBarHeight);
            rightBound = (int) (longSide - 2.5f * navigationBarHeight);
        } else {
            // Same estimate divided by 3 when a hardware menu key exists: 483 / 3 = 161, plus 3
            // gives 164, so leftBound is 164 and rightBound is 1920 - 328 = 1592.
            int navigationBarHeight = (int) (longSide - shortSide * 1.33f) / 3
                    + (int) (1.0f * metrics.density);
            leftBound = (int) (navigationBarHeight);
            rightBound = longSide - navigationBarHeight * 2;
        }
    }

    /**
     * Custom face bitmap to display
     *
     * @param bitmap
     *            face bitmap
     */
    public void setFaceBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, and the current image and nine-patch stay in place.
        if (bitmap != null) {
            // The previous bitmap is recycled, so a caller must not keep drawing a bitmap it
            // passed in earlier.
            if (faceBitmap != null && !faceBitmap.isRecycled()) {
                faceBitmap.recycle();
                faceBitmap = null;
            }
            if (faceNinePatch != null) {
                faceNinePatch = null;
            }
            faceBitmap = bitmap;

            // faceNinePatch is rebuilt only when the new bitmap carries nine-patch chunk data;
            // otherwise it stays null.
            if (faceBitmap.getNinePatchChunk() != null) {
                faceNinePatch = new NinePatch(faceBitmap, faceBitmap.getNinePatchChunk(), null);
            }
        }
    }

    /**
     * custom face bitmap to display
     *
     * @param resourceId
     */
    public void setFaceBitmapResource(int resourceId) {
        // Ids of zero or below are ignored; the decoded bitmap passes to setFaceBitmap, which
        // recycles it when it is replaced.
        if (resourceId > 0) {
            setFaceBitmap(BitmapFactory.decodeResource(getResources(), resourceId));
        }
    }

    /**
     * display the custom bitmap or default line paint
     *
     * @param canvas
     * @param rectF
     *            region rectangle
     * @param bitmap
     * @param ninePatch
     * @param paint
     */
    private static void drawFaceRect(Canvas canvas, RectF rectF, Bitmap bitmap, NinePatch ninePatch, Paint paint) {
        // When a bitmap is set, only its nine-patch is drawn, so a bitmap without chunk data draws
        // nothing; the red stroke paint is used only when no bitmap is set.
        if (bitmap != null && rectF != null) {
            if (ninePatch != null) {
                ninePatch.draw(canvas, rectF);
            }
        } else {
            canvas.drawRect(rectF, paint);
        }
    }

    /**
     * @param motorOrientation
     *            The direction of motor movement.
     */
    public void setMotorOrientation(MotorOrientation motorOrientation) {
        // Read by cameraCaptureAimUI, computeOffsets and sendMoveCommand; aimRect is not
        // recomputed until cameraCaptureAimUI runs again.
        this.motorOrientation = motorOrientation;
        DebugLog.logShow("name:" + this.motorOrientation.name());
        DebugLog.logShow("ordinal:" + this.motorOrientation.ordinal());
    }

    /**
     * get the Rect of 9-grid camera
     *
     * @param rotation
     */
    public void cameraCaptureAimUI(int rotation) {
        // aimRect is replaced by a new rectangle from FaceViewUtils; computeOffsets and
        // checkAimedForDevice measure the target center against it.
        screenParams.setRotation(rotation);

        aimRect = FaceViewUtils.cameraCaptureAimUIStick(motorOrientation, screenParams);
    }

    /**
     * set the currentRotation of VideoCamera
     *
     * @param rotation
     */
    public void setCurrentRotation(int rotation) {
        // The stored rotation drives the axis choice in computeOffsets and the direction byte in
        // sendMoveCommand, and the aim rectangle is recomputed to match.
        this.rotation = rotation;

        if (captureTxt != null && captureImg != null) {
            captureTxt.setRotation(this.rotation);
            captureImg.setRotation(this.rotation);
        }
        cameraCaptureAimUI(this.rotation);
    }

    /**
     * set boolean flag when faces.length is valid
     *
     * @param face
     */
    public void setHaveFace(boolean face) {
        this.haveFace = face;
    }

    /**
     * set the faces
     *
     * @param faces
     */
    public void setFace(Camera.Face[] faces) {
        this.faces = faces;
    }

    /**
     * set countdownTimer textView
     *
     * @param captureTxt
     */
    public void setCaptureTxt(TextView captureTxt) {
        this.captureTxt = captureTxt;
    }

    /**
     * set the ImageView of TakePicture Tip
     *
     * @param captureImg
     */
    public void setCaptureImg(ImageView captureImg) {
        this.captureImg = captureImg;
    }

    /**
     * set CameraView
     *
     * @param cameraView
     */
    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    /**
     * set the valid BLEDevice object
     *
     * @param bleDeviceSearch
     */
    public void setBLEDevice(BLEDeviceSearch bleDeviceSearch) {
        this.bleDeviceSearch = bleDeviceSearch;
    }

    /**
     * set time of the countdownTimer
     *
     * @param time
     */
    public void setTimerSec(int time) {
        this.timerSec = time;
    }

    /**
     * set acoustoOptical for takePicture tips
     *
     * @param acoustoOptical
     */
    public void setAcoustoOptical(AcoustoOptical acoustoOptical) {
        this.acoustoOptical = acoustoOptical;
    }

    /**
     * @param mode faceMagic
     */
    public void setMode(int mode) {
        // The initial value -1 matches no switch case, so until a mode is set, onDraw only
        // outlines faces within bounds and sends no commands.
        this.mode = mode;
        DebugLog.logShow("=====start face tracking======");
    }

    /**
     * Bound to the looper of the thread that builds the view, and carries the no-face timeout and
     * cleanup runnables.
     */
    Handler handler = new Handler();

    /**
     * True while the five-second no-face runnable is queued; set by display() and cleared by
     * updateFaceView.
     */
    boolean resetPending;

    /**
     * Set true on every stop or aim, and false just before a move command is sent; sendMoveCommand
     * logs it.
     */
    private boolean stopped = false;

    /**
     * Double mode only: true once the two faces were close enough after the dock stopped, and
     * while true the per-face outlines are not drawn.
     */
    private boolean nearEnough = false;

    /**
     * True from startCapture until stopCapture. Most branches check it and skip move commands or
     * stops, so a running countdown is not cut short.
     */
    private boolean capturing = false;

    /**
     * Set after a move command is sent; outside multi mode with three or more faces, capture
     * starts only once this is true.
     */
    boolean commandSent = false;

    /**
     * onDraw does nothing at all unless this is true.
     */
    private boolean isTracking = false;

    public void setIsTracking(boolean isTracking) {
        this.isTracking = isTracking;
    }

    private boolean haveFace;
    private DisplayMetrics metrics;
    private int shortSide;
    private int longSide;
    private int spacingX;
    private int spacingY;
    /**
     * Counts double-mode frames where the faces were too far apart or the dock had to move; past
     * the threshold it resets to 0 and the closer tip is shown.
     */
    private int missCount = 0;

    public void setFaceTrackingToast(FaceTrackingToast faceTrackingToast) {
        this.faceTrackingToast = faceTrackingToast;
    }

    void showFaceToast() {
        if (faceTrackingToast != null) {
            faceTrackingToast.showFaceToast();
        }
    }

    void hideFaceToast() {
        if (faceTrackingToast != null) {
            faceTrackingToast.hideFaceToast();
        }
    }

    private CloserTip closerTip;

    public void setCloserTip(CloserTip closerTip) {
        this.closerTip = closerTip;
    }

    private void showCloserTip() {
        if (closerTip != null) {
            closerTip.showTip();
        }
    }

    /**
     * Host callbacks for a face prompt; this view calls them only through the null-checked
     * showFaceToast and hideFaceToast helpers.
     */
    public interface FaceTrackingToast {
        void showFaceToast();

        void hideFaceToast();
    }

    /**
     * Host callbacks: showTip fires after repeated double-mode frames without the faces close
     * together, and cancelTip fires once they are close.
     */
    public interface CloserTip {
        void showTip();

        void cancelTip();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        // Tracking runs once per redraw, so display()'s invalidate sets the pace of motor commands
        // and capture decisions.
        if (isTracking) {

            matrix = new Matrix();
            if (haveFace) {

                // Display orientation is passed as 0; screen rotation is handled instead through
                // computeOffsets and the aim rectangle.
                prepareMatrix(matrix, 0, getWidth(), getHeight());
                faceList = new ArrayList<Camera.Face>();
                for (int i = 0; i < faces.length; i++) {
                    Camera.Face face = faces[i];
                    faceList.add(face);
                    faceRect = FaceViewUtils.faceToRectTools(face, cameraView.getCameraId(), matrix);
                    // Per-face outlines are drawn in double mode until nearEnough, and in modes
                    // without a video, single or no-capture value, such as multi. Single and
                    // no-capture modes draw only the first sorted face below, and video modes draw
                    // nothing.
                    if (mode == MODE_DOUBLE) {
                        if (!nearEnough){
                            if (!(faceRect.left <= leftBound) && !(faceRect.right >= rightBound)){
                                drawFaceRect(canvas, faceRect, faceBitmap, faceNinePatch, paint);
                            }
                        }
                    } else if (mode != MODE_VIDEO_SINGLE &&
                            mode != MODE_VIDEO_DOUBLE &&
                            mode != MODE_VIDEO_MULTI &&
                            mode != MODE_SINGLE &&
                            mode != MODE_MOVE_NO_TACK) {

                        if (!(faceRect.left <= leftBound) && !(faceRect.right >= rightBound)) {
                            drawFaceRect(canvas, faceRect, faceBitmap, faceNinePatch, paint);
                        }
                    }
                }
                // The comparator sets which face sits at index 0, which single and no-capture
                // modes follow, and which two faces double mode pairs.
                Collections.sort(faceList, new FaceAreaComparator(this));

                switch (mode) {
                    case MODE_SINGLE: {
                        targetRect = FaceViewUtils.faceToRectTools(faceList.get(0), cameraView.getCameraId(), matrix);

                        if (!isOutOfBounds(targetRect, leftBound, rightBound)) {
                            drawFaceRect(canvas, targetRect, faceBitmap, faceNinePatch, paint);
                        }

                        // Returns true only on two manufacturers when the target center lies
                        // inside aimRect, and then handles the stop itself; otherwise the offset
                        // from computeOffsets decides between aiming and moving.
                        if (!checkAimedForDevice(MODE_SINGLE)) {

                            // Level 0 means the offset is at most half of spacingY; with spacingY
                            // 216, an offset of 100 px gives 0 and 120 px gives 2.
                            int distanceLevel = getDistanceLevel(computeOffsets(new float[2])[1]);

                            if (distanceLevel == 0) {
                                resumeCapture();
                                stopped = true;
                            } else {
                                sendMoveCommand(targetRect, MODE_SINGLE, distanceLevel);
                            }
                        }
                        break;
                    }
                    case MODE_DOUBLE:
                        // Needs exactly two faces in this frame; any other count stops tracking
                        // unless a countdown is already running.
                        if (faces.length == 2) {
                            int cameraId = cameraView.getCameraId();

                            Camera.Face face1 = faceList.get(0);
                            Camera.Face face2 = faceList.get(1);

                            targetRect = FaceViewUtils.doubleFaceToRectTools(face1, face2, cameraId, matrix);
                            RectF rectF1 = FaceViewUtils.faceToRectTools(face1, cameraId, matrix);
                            RectF rectF2 = FaceViewUtils.faceToRectTools(face2, cameraId, matrix);

                            // dist is the distance between the two face centers; the faces count
                            // as close when it is under 1.2 times the sum of their widths, so two
                            // 200 px faces need centers less than 480 px apart.
                            float deltX = Math.abs(rectF1.centerX() - rectF2.centerX());
                            float deltY = Math.abs(rectF1.centerY() - rectF2.centerY());

                            float dist = (float) Math.sqrt(deltX * deltX + deltY * deltY);

                            int distanceLevel = getDistanceLevel(computeOffsets(new float[2])[1]);

                            if (distanceLevel == 0) {
                                stopMotorMove();
                                if (dist < (rectF1.width() + rectF2.width()) * 1.2f) {
                                    // nearEnough is set and the tip shown even without a prior
                                    // move command, but capture itself waits for commandSent.
                                    if (!capturing) {
                                        DebugLog.logShow("已靠近，拍照");
                                        captureImg.setVisibility(VISIBLE);
                                        nearEnough = true;
                                        if (!capturing) {
                                            if (commandSent) {
                                                startCapture();
                                            }
                                        }
                                        missCount = 0;
                                        if (closerTip != null) {
                                            closerTip.cancelTip();
                                        }
                                    }
                                } else {
                                    // While a countdown runs, the rest of this draw pass is
                                    // skipped, so faces drifting apart do not cancel the capture.
                                    if (capturing) {
                                        return;
                                    }
                                    DebugLog.logShow("距離太遠，不拍照");
                                    nearEnough = false;
                                    captureImg.setVisibility(View.GONE);
                                    stopCapture();
                                    missCount++;
                                    // The closer tip appears after more than 15 such frames, or
                                    // more than 10 on one manufacturer.
                                    int testingPhone = 15;
                                    if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")) testingPhone = 10;
                                    if (missCount > testingPhone) {
                                        missCount = 0;
                                        showCloserTip();
                                    }
                                }
                                stopped = true;

                            } else {
                                // The dock moves only when no capture is running, and moving
                                // frames also count toward the closer tip.
                                if (!capturing) {
                                    DebugLog.logShow("移動");
                                    nearEnough = false;
                                    captureImg.setVisibility(View.GONE);
                                    missCount++;
                                    int testingPhone = 15;
                                    if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")) testingPhone = 10;
                                    if (missCount > testingPhone) {
                                        missCount = 0;
                                        showCloserTip();
                                    }

                                    sendMoveCommand(targetRect, MODE_DOUBLE, distanceLevel);
                                }
                            }
                        } else {
                            if (!capturing) {
                                stopTracking();
                            }
                        }
                        break;
                    case MODE_MULTI:
                        // The target rectangle is built by FaceViewUtils from the whole sorted
                        // list.
                        int cameraId = cameraView.getCameraId();
                        targetRect = FaceViewUtils.multiFaceToRectTools(faceList, cameraId, matrix);

                        int distanceLevel = getDistanceLevel(computeOffsets(new float[2])[1]);

                        if (distanceLevel == 0) {
                            // When aimed with fewer than three faces, resumeCapture still needs a
                            // prior move command; with three or more, capture starts at once. A
                            // running countdown is never restarted.
                            if (!hasThreeFaces() || !capturing) {
                                resumeCapture();
                                stopped = true;
                            }
                        } else {
                            sendMoveCommand(targetRect, MODE_MULTI, distanceLevel);
                        }
                        break;
                    // Follows the first sorted face like single mode, but only stops the motor
                    // when aimed and never captures.
                    case MODE_MOVE_NO_TACK: {
                        targetRect = FaceViewUtils.faceToRectTools(faceList.get(0), cameraView.getCameraId(), matrix);

                        if (!isOutOfBounds(targetRect, leftBound, rightBound)) {
                            drawFaceRect(canvas, targetRect, faceBitmap, faceNinePatch, paint);
                        }

                        if (!checkAimedForDevice(MODE_MOVE_NO_TACK)) {
                            // Reuses the distanceLevel declared in the multi case, because all
                            // switch cases share one scope.
                            distanceLevel = getDistanceLevel(computeOffsets(new float[2])[1]);

                            if (distanceLevel == 0) {
                                stopMotorMove();
                                stopped = true;
                            } else {
                                sendMoveCommand(targetRect, MODE_MOVE_NO_TACK, distanceLevel);
                            }
                        }
                        break;
                    }
                    case MODE_VIDEO_SINGLE:
                        //for video recording
                        break;
                    case MODE_VIDEO_DOUBLE:
                        break;
                    case MODE_VIDEO_MULTI:
                        break;
                    default:
                        break;
                }
            } else {
                // No faces: nothing is drawn, so earlier outlines disappear, and the motor and any
                // capture are stopped.
                canvas.drawColor(Color.TRANSPARENT);

                stopTracking();

                if (mode == MODE_DOUBLE) {
                    captureImg.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shared stop path for empty frames, a wrong face count in double mode and the five-second
     * timeout.
     */
    void stopTracking() {
        stopped = true;
        stopMotorMove();
        stopCapture();
    }

    /**
     * In tracking mode, the redraw this causes runs the no-face path and stops the motor and
     * capture.
     */
    public void clearFaceDraw() {
        setHaveFace(false);
        invalidate();
    }

    /**
     * BLE device stops moving
     */
    void stopMotorMove() {
        // Does nothing until setBLEDevice has supplied a device.
        if (bleDeviceSearch != null) {
            bleDeviceSearch.dockMoveConti_Stop();
        }
    }

    /**
     * Called when the target is aimed: the dock stops first, then capture starts unless one is
     * running. Multi mode with three or more faces does not wait for a prior move command.
     */
    private void resumeCapture() {
        stopMotorMove();

        if (mode == MODE_MULTI && hasThreeFaces()) {
            if (!capturing) {
                startCapture();
            }
        } else {
            if (!capturing && commandSent) {
                startCapture();
            }
        }
    }

    /**
     * start VideoCamera and countdownTimer
     */
    public void startCapture() {
        // capturing is set before the delay, so draws in between already treat the countdown as
        // running.
        capturing = true;

        captureTxt.setVisibility(VISIBLE);

        captureHandler.removeCallbacks(countdownRunnable);

        if (mode == MODE_MULTI && hasThreeFaces()) {
            captureHandler.postDelayed(countdownRunnable, 2500);
        } else {
            captureHandler.postDelayed(countdownRunnable, 1000);
        }
    }

    /**
     * stop the VideoCamera and countdownTimer
     */
    public void stopCapture() {
        // Acts only while capturing, so the views are hidden and the timers cancelled once per
        // capture.
        if (capturing) {
            captureTxt.setText("");
            captureTxt.setVisibility(View.GONE);
            captureImg.setVisibility(View.GONE);

            capturing = false;
            captureHandler.removeCallbacks(countdownRunnable);

            // Any running countDownTimer is cancelled and dropped, so a later capture begins with
            // no timer left over.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Animates a countdown tick and plays the capture countdown effect
     *
     * @param textView
     * @param sec
     */
    void countDownAnimation(TextView textView, int sec) {
        AnimatorUtils.countDownAnimation(textView);
        if (acoustoOptical != null) {
            acoustoOptical.stickCaptureCountDown(sec);
        }
    }

    /**
     * Example with a 1920x1080 view: camera point (-1000,-1000) maps to (0,0), (0,0) maps to
     * (960,540) and (1000,1000) maps to (1920,1080); rotation is applied before scaling.
     */
    public void prepareMatrix(Matrix matrix, int displayOrientation, int viewWidth, int viewHeight) {
        // This is the value for android.hardware.Camera.setDisplayOrientation.
        matrix.postRotate(displayOrientation);
        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height).
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * get distance between aimed rect and face rect
     * used for motor movement
     *
     * @param yOffset
     * @return
     */
    private int getDistanceLevel(float yOffset) {
        // Produces only 0 or 2, and 2 becomes the tilt value in sendMoveCommand; the comparison
        // uses double arithmetic, so spacingY 215 gives a threshold of 107.5.
        int level = 0;

        if (yOffset > spacingY * 0.5) {
            level = 2;
        }

        return level;
    }

    /**
     * get the offset between aimed rect and face rect
     *
     * @param offsets
     * @return
     */
    private float[] computeOffsets(float[] offsets) {
        // Index 1 feeds getDistanceLevel. In sensor orientation it is the horizontal offset at any
        // rotation; otherwise it is vertical at 0 or 180 and horizontal at 90 or 270, and any
        // other rotation leaves both entries at 0, which gives level 0.
        if (motorOrientation == MotorOrientation.ORIENTATION_SENSOR) {
            offsets[0] = Math.abs(targetRect.centerY() - aimRect.centerY());
            offsets[1] = Math.abs(targetRect.centerX() - aimRect.centerX());
        } else if (rotation == 0 || rotation == 180) {
            offsets[0] = Math.abs(targetRect.centerX() - aimRect.centerX());
            offsets[1] = Math.abs(targetRect.centerY() - aimRect.centerY());
        } else if (rotation == 270 || rotation == 90) {
            offsets[0] = Math.abs(targetRect.centerY() - aimRect.centerY());
            offsets[1] = Math.abs(targetRect.centerX() - aimRect.centerX());
        }
        return offsets;
    }

    /**
     * Touching a bound counts as out, the same test as the inline checks in onDraw's per-face
     * loop.
     */
    private static boolean isOutOfBounds(RectF faceRect, int leftBound, int rightBound) {
        return faceRect.left <= leftBound || faceRect.right >= rightBound;
    }

    /**
     * Aiming by containment applies only to two manufacturer names; on other devices this returns
     * false and callers fall back to the distance level.
     */
    private boolean checkAimedForDevice(int mode) {
        boolean aimed = false;
        if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo") || DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus")) {

            if (aimRect.contains(targetRect.centerX(), targetRect.centerY())) {
                aimed = true;

                if (mode == MODE_SINGLE) {
                    resumeCapture();
                }

                if (mode == MODE_MOVE_NO_TACK) {
                    stopMotorMove();
                }
                stopped = true;
            }
        }
        return aimed;
    }

    /**
     * faceList is rebuilt only on draws that have faces, so between such frames this reflects the
     * last list built.
     */
    private boolean hasThreeFaces() {
        return faceList != null && faceList.size() >= 3;
    }

    /**
     * The direction byte comes from DeviceMoveUtils for sensor or portrait orientation, and any
     * other orientation sends 0x00. Pan is always 0, and tilt carries the distance level, which is
     * 2 on every call from onDraw.
     */
    private void sendMoveCommand(RectF targetRect, final int mode, int distanceLevel) {
        int commandPan = 0;

        int commandTilt = distanceLevel;
        byte commands = 0x00;

        if (motorOrientation == MotorOrientation.ORIENTATION_SENSOR) {
            commands = DeviceMoveUtils.StickSpecialCommand(targetRect, aimRect, rotation, cameraView.getCameraId());
        } else if (motorOrientation == MotorOrientation.ORIENTATION_PORTRAIT) {
            commands = DeviceMoveUtils.StickCommand(targetRect, aimRect, rotation, cameraView.getCameraId());
        }

        // The only case that sends nothing is multi mode with three or more faces and a running
        // countdown. Otherwise any capture is stopped first, and bleDeviceSearch must already be
        // set.
        if (mode != MODE_MULTI || !hasThreeFaces() || !capturing) {
            stopCapture();
            stopped = false;
            bleDeviceSearch.getDockBLEClient().dockMoveConti_FaceTracking(commands, commandPan, commandTilt, 1);
            commandSent = true;
            DebugLog.logShow("Commands :" + String.format("%02X ", commands));
            DebugLog.logShow("pan: " + commandPan + " tilt: " + commandTilt + " level: 1 stop:" + stopped);
        }
    }

    /**
     * Entry point for each detection callback. An empty tracking frame queues one 5000 ms timeout,
     * and a frame with faces while that timeout is queued posts cleanupRunnable. Every call ends
     * in invalidate, so onDraw runs the tracking step.
     */
    public void display(Camera.Face[] faces, Camera mCamera, boolean isTracking) {
        setIsTracking(isTracking);
        if (isTracking) {
            if (faces.length == 0) {
                setHaveFace(false);
                if (!resetPending) {
                    resetPending = true;
                    handler.postDelayed(faceViewUpdateRunnable, 5000);
                }
            } else {
                setHaveFace(true);
                setFace(faces);
                if (resetPending) {
                    handler.post(cleanupRunnable);
                }
            }
            invalidate();
        } else {
            setHaveFace(false);
            invalidate();
        }
    }

    /**
     * FaceViewUpdateTask: five seconds without a face. The motor and any capture stop, and the
     * next empty frame may queue the update again.
     */
    void updateFaceView() {
        resetPending = false;
        stopTracking();
    }

    /**
     * Stops the dock and any capture without changing isTracking or haveFace, and posts cleanup
     * only if a timeout is queued.
     */
    public void faceReset(){
        stopMotorMove();
        stopCapture();
        if (resetPending) {
            handler.post(cleanupRunnable);
        }
    }

    /**
     * Forces one draw without faces, which in tracking mode stops the motor and capture before new
     * frames arrive.
     */
    public void reTracking(boolean isTracking) {
        setIsTracking(isTracking);
        setHaveFace(false);
        invalidate();
    }
}
