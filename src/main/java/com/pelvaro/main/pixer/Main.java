/*
 * Runs the camera screen: a full-screen preview flanked by a left and a right control bar whose
 * widths are derived from the screen size, with bar buttons, swipe gestures on the preview and
 * messages from a Bluetooth LE remote all routed into the same actions (capture, record, switch
 * photo/video mode, face tracking, camera flip, zoom). The activity-wide state is shared by every
 * path: mode (PIC or VIDEO), timerMode, flashMode, the snapped device orientation with its derived
 * UI rotation, and the recording start time. Setup order matters: bar widths are computed before
 * UIInit, and UIInit builds the camera view first, then BLE, the sound/light effects, the face
 * overlay and its mode control, and only then the timer, which pushes its value into both face
 * objects. Orientation readings are snapped to quarter turns and used to rotate individual icons
 * and dialogs rather than relaying out the screen.
 */
package com.pelvaro.main.pixer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.animation.AnimatorUtils;
import com.torrodor.bluetooth.le.BLEClient;
import com.torrodor.bluetooth.le.BLEDeviceSearch;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.MagicWandFaceView;
import com.torrodor.camera.StickFaceModeControl;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.SettingUtil;
import com.torrodor.lib.Utils;
import com.torrodor.module.CustomerToast;
import com.torrodor.module.FaceTrackingRotateDialog;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.smartphone.DeviceInfo;
import com.torrodor.specialeffects.AcoustoOptical;
import com.torrodor.tools.FileManagment;
import com.torrodor.tools.SoundEffectManage;
import com.torrodor.touch.MyCameraOnGestureListener;
import com.torrodor.touch.MyCameraOnTouchListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Suppresses the lint warning for the touch listener that initGestureListener installs on the
 * camera view.
 */
@SuppressLint("ClickableViewAccessibility")
public class Main extends CustomActivity {
    // ===========================================================
   	// Constants
   	// ===========================================================
	/* Define */
	private static final int PIC = 1;
	private static final int VIDEO = 2;
	
    // ===========================================================
   	// Fields
   	// ===========================================================
	/* Param */
	private DisplayMetrics dm;
	/**
	 * Computed in customOnCreate from the screen metrics and applied to the bar layout params in
	 * initLeftBar and initRightBar, so they must be set before UIInit runs.
	 */
	private int leftBarWidth = 0, rightBarWidth = 0;
	/**
	 * Flash state: 1 auto, 2 on, 3 off, advanced by flashLightClick; the initial 1 is replaced by
	 * the stored value in initFlashLight.
	 */
	private int flashMode = 1;
	/**
	 * Countdown setting 0, 1 or 2; setTimerView forces any other value back to 0.
	 */
	private int timerMode = 0;
	/**
	 * Created on the thread constructing the activity, so its delayed tasks (auto face tracking,
	 * dialog dismissal) run on the main thread; onStop removes everything pending on it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Always a multiple of 90 in 0..270, because onOrientationChanged only stores snapped values.
	 */
	private int current_orientation = 0; //當前設備旋轉方向
    private OrientationEventListener mOrientationEventListener = null;
    /**
     * relative_orientation is the snapped device orientation plus the display rotation;
     * ui_rotation is the opposite turn, applied to icons so they stay upright.
     */
    private int ui_rotation = 0, relative_orientation = 0; // ui 旋轉；綁定視圖旋轉
    private int mode = PIC; //種類 (1.拍照 2.錄影)
    /**
     * Stays null until the first recording starts; stopVideo treats null as zero elapsed time.
     */
    private Long startTime;
    /**
     * Separate from mHandler, so the removeCallbacksAndMessages in onStop does not touch the
     * recording timer chain.
     */
    private Handler mVideoHandler = new Handler();
    /**
     * Loaded from SettingUtil.isShutterSound; the volume icon is shown selected when this is
     * false.
     */
    private boolean isMute = false; //是否静音
    
    /* Object */
	private MagicWandFaceView mMagicwandFaceView;
	private FaceTrackingRotateDialog mFaceTrackingRotateDialog;
	
	private CameraView mCameraView;
	private LinearLayout leftLinLay;
	private ImageView iv_bt, iv_volume, iv_timer;
	private ImageView iv_switch_camera, iv_flashLight, iv_face_tracking, iv_camera_capture; //鏡頭翻轉;閃光燈;頭像追蹤;拍照
	private ImageView iv_photo_thumb; //縮圖
	private LinearLayout rightLinLay;
	private ImageView iv_record_stop; //停止錄影
	private ImageView iv_photo, iv_video; //拍照;錄影
	private TextView remoteCaptureTxt;
	private RotateLayout videoAreaLay;
	private ImageView videoIcon;
	private TextView videoTxt;
	private BLEDeviceSearch mBLEDeviceSearch; //目標的裝置BLE屬性
	private BLEClient mDockClient;
	private SoundEffectManage mSoundEffectManage;
	private MyCameraOnGestureListener mCameraGe;
	private StickFaceModeControl mStickFaceModeControl;
	private AcoustoOptical mAcoustoOptical;
    
   	// ===========================================================
   	// Methods
   	// ===========================================================
	@Override
	protected void customOnCreate(Bundle savedInstanceState) {
		// Must precede every findViewById in UIInit.
		setContentView(R.layout.allproj_magicwand_main);
		FileManagment.Init_file_path(this);
		/* 取得螢幕寬與高 */
        dm = new DisplayMetrics();
        // These metrics drive the bar widths, the capture/thumbnail paddings and the face-capture
        // image padding.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //播放音效
        mSoundEffectManage = new SoundEffectManage(this);
        // Sound ids 1 and 2 are registered on the shared manager, which the camera view and the
        // effects object also receive.
        mSoundEffectManage.addSound(1, R.raw.camera_shutter_short);
        mSoundEffectManage.addSound(2, R.raw.camera_countdown);
        /* 判斷 Android 裝置是否有實體按鍵 */
        int itemWi = dm.widthPixels, cameraWi = (int)((float)dm.heightPixels * 1.33f); //前者是機器可顯示的寬；後者是相機可視的寬
		boolean hasNav = ViewConfiguration.get(this).hasPermanentMenuKey(); //可確認裝置含有實體按鍵
		// Without a permanent menu key the leftover is split into four units, left 1.5 and right
		// 2.5; with 484 px and density 3 a unit is 121+3=124, giving 186 and 310 px.
		if (!hasNav) {
			//left 1.5 + right 2.5
			int barWidth = ((itemWi-cameraWi) / 4) + (int)(1 * dm.density);
			leftBarWidth = (int)(barWidth * 1.5f);
			rightBarWidth = (int)(barWidth * 2.5f);
		} else {
			//left 1 + right 2
			int barWidth = ((itemWi-cameraWi) / 3) + (int)(1 * dm.density);
			leftBarWidth = barWidth * 1;
			rightBarWidth = barWidth * 2;
		}
		
        /* UI Init */
        UIInit();
        
        // Created here but only enabled in onResume and disabled in onPause; each raw reading
        // feeds both this activity's snapping logic and the camera view.
        mOrientationEventListener = new OrientationEventListener(this) {
        	@Override
        	public void onOrientationChanged(int orientation) {
        		Main.this.onOrientationChanged(orientation);
        		mCameraView.onOrientationChanged(orientation);
        	}
        };
        
        DeviceInfo.getInfo(this); //輸出裝置資訊
	}
	
	/** ui layout - 顯示屏幕旋轉 */
	public void layoutUI() {
		// Combines the display rotation with the snapped device orientation; e.g.
		// current_orientation 90 on a ROTATION_0 display gives relative 90 and ui_rotation 270,
		// while relative 0 gives ui_rotation 0 because the final modulo turns 360 into 0.
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();//Surface.ROTATION_90 or ROTATION_270
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}
		relative_orientation = (current_orientation + degrees) % 360;
		ui_rotation = (360 - relative_orientation) % 360;
		logInfo("ui_rotation:"+ui_rotation);
		rotationUI();
		// The dock is only told about the orientation when it is connected.
		setStickDeviceOrientation(ui_rotation);
	}
	
	private void rotationUI() {
		if (remoteCaptureTxt != null) remoteCaptureTxt.setRotation(ui_rotation); //遙控器倒数計時
		if (mMagicwandFaceView != null) mMagicwandFaceView.setCurrentRotation(ui_rotation); //頭像畫框四邊旋轉
		// Each icon is rotated in place, so the bars keep their layout while the glyphs turn.
		findViewById(R.id.iv_bt).setRotation(ui_rotation); //左連接列 - 藍芽狀態
		findViewById(R.id.iv_volume).setRotation(ui_rotation); //左連接列 - 快門音效開關
		findViewById(R.id.iv_timer).setRotation(ui_rotation); //左連接列 - 倒數計時按鈕
		findViewById(R.id.iv_switch_camera).setRotation(ui_rotation); //左連接列 - 切換前置後置鏡頭
		findViewById(R.id.iv_flashLight).setRotation(ui_rotation); //左連接列 - 閃光燈狀態
		findViewById(R.id.iv_face_tracking).setRotation(ui_rotation); //右連接列 - 開啟頭像辨識
		findViewById(R.id.iv_photo).setRotation(ui_rotation); //右連接列 - 拍照模式
		findViewById(R.id.iv_camera_capture).setRotation(ui_rotation); //右連接列 - 開始拍照/錄影
		findViewById(R.id.iv_video).setRotation(ui_rotation); //右連接列 - 錄影模式
		findViewById(R.id.iv_photo_thumb).setRotation(ui_rotation); //右連接列 - iv_photo_thumb
		//dialogTip
		if (mFaceTrackingRotateDialog != null) mFaceTrackingRotateDialog.setOrientation(relative_orientation);
	}
	
	/**
	 * Applies hysteresis: a new snapped value is taken only when the raw reading is more than 60
	 * degrees away from the current one, measured the short way round. From 0, a reading of 350
	 * gives a difference of 10 and is ignored, 300 gives exactly 60 and is ignored, and 290 gives
	 * 70 and is taken.
	 */
	private void onOrientationChanged(int orientation) {
//		orientation == -1 代表無法取得方向
		if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			int diff = Math.abs(orientation - current_orientation);
			if (diff > 180) diff = 360 - diff; //取最短角度差
			if (diff > 60) {
			    // Rounds to the nearest quarter turn, wrapping at 360: 290 gives (335/90)*90 =
			    // 270, 70 gives 90, and 330 gives 360 % 360 = 0.
			    int i = (orientation + 45) / 90 * 90 % 360;
			    if (i != current_orientation) {
			    	current_orientation = i;
			    	layoutUI();
			    }
			}
		}
	}
	
	/**
	 * Portrait UI rotations 0/180 send 1 and landscape 90/270 send 0; any other value sends
	 * nothing.
	 */
	private void setStickDeviceOrientation(int orientation) {
		if (mDockClient != null && mDockClient.isConnect) {
			if (orientation == 0 || orientation == 180) {
				mDockClient.dockSetPhoneOrientation(1);
			} else if (orientation == 90 || orientation == 270) {
				mDockClient.dockSetPhoneOrientation(0);
			}
		}
	}
	
	/**
	 * The order is required: the camera view must exist before the bars and effects use it, BLE
	 * must exist before the face view takes it, the effects object must exist before initFaceView
	 * hands it on, and initCountDownTimer must follow initFaceView so the timer reaches the face
	 * mode control.
	 */
	private void UIInit() {
		initCameraView();
		/*  左連接列布置  */
		initLeftBar(); //左連接列 - 藍芽狀態;快門音效開關;倒數計時按鈕;切換前置後置鏡頭;閃光燈狀態
		/*  右連接列布置  */
		initRightBar(); //右連接列 - 開啟頭像辨識;拍照模式;開始拍照/錄影;錄影模式
		initRemoteCaptureTxt(); //遙控器倒數計時
		initBLE();
		initCaptureAcoustoOptical(); //音→光
		initFaceView(); //頭像畫面
		initVideoView(); //錄影狀態
		initGestureListener();
		initCountDownTimer();
		initFaceTrackingDialog();
	}
	
	private void initFaceTrackingDialog() {
		mFaceTrackingRotateDialog = new FaceTrackingRotateDialog(this, R.layout.allproj_magicwand_face_rotate_dialog);
	}
	
	/**
	 * Only asks the control to start single-face mode; the tracking button is marked selected by
	 * the startMode callback, not here.
	 */
	private void faceTrackingStart() {
    	if (mStickFaceModeControl != null) {
    		mStickFaceModeControl.singleMode();
    	}
	}
	
	/**
	 * Unlike start, this clears the button directly, resets the face frame and the control, and
	 * does nothing more when the control is null.
	 */
	private void faceTrackingStop() {
    	if (mStickFaceModeControl != null) {
    		mStickFaceModeControl.clearStack();
    	}
		faceReset();
		iv_face_tracking.setSelected(false);
	}
	
	/**
	 * checkBLEConnect installs the remote message handler whenever a dock client exists, even if
	 * it is not connected; the version query is only sent when connected.
	 */
	private void initBLE() {
		mBLEDeviceSearch = new BLEDeviceSearch(this);
		mDockClient = mBLEDeviceSearch.getDockBLEClient();
		checkBLEConnect(); //檢查連接狀態
		if (mDockClient != null && mDockClient.isConnect) {
			String dockName = mDockClient.getDeviceName();
			logInfo("wand name:"+dockName);
			mDockClient.dockGet_Version();
		}
	}
	
	/**
	 * Maps remote button codes onto the same actions as the on-screen controls; all messages are
	 * ignored while mCameraView is null.
	 */
	private void setMsgAction() {
		mBLEDeviceSearch.setOtherDeviceMsgAction(new BLEDeviceSearch.MsgAction() {
			// volatile because the continuous-zoom threads read these flags while this callback
			// writes them.
			volatile boolean isContiZoomInEnable, isContiZoomOutEnable;
			@Override
			public void onAction(int action) {
				if (mCameraView != null) {
					switch (action) {
					// Outside recording, a capture press in PIC mode shoots at once without the
					// countdown; in VIDEO mode it only switches back to PIC without shooting.
					case BLEDeviceSearch.WAND_CAPTURE:
						if (!mCameraView.isRecording) {
							if (mode == PIC)
								immediatelyCapturePicture();
							else
								changeMode();
						}
						break;
					// Toggles recording: a stop first returns the mode to PIC, then stops; a start
					// switches to VIDEO (which also ends face tracking), clears the control's
					// stack and starts recording.
					case BLEDeviceSearch.WAND_VIDEO:
						if (mCameraView.isRecording) {
							if (mode == VIDEO)
								changeMode();
							stopVideo();
						} else {
							if (mode != VIDEO) changeMode();
							mStickFaceModeControl.clearStack();
							startVideo();
						}
						break;
					case BLEDeviceSearch.WAND_ZOOM_IN:
						mCameraView.cameraZoomIn(true);
						break;
					case BLEDeviceSearch.WAND_ZOOM_IN_CONTI:
						// The flag keeps a background thread zooming in every 50 ms until
						// WAND_ZOOM_CONTI_STOP clears both zoom flags.
						isContiZoomInEnable = true;
						new Thread() {
							@Override
							public void run() {
								while(isContiZoomInEnable){
									mCameraView.cameraZoomIn(false);
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}.start();
						break;
					case BLEDeviceSearch.WAND_ZOOM_OUT:
						mCameraView.cameraZoomOut(true);
						break;
					case BLEDeviceSearch.WAND_ZOOM_OUT_CONTI:
						// Each continuous message starts a new thread, so two messages before a
						// stop run two loops; the single stop message ends both.
						isContiZoomOutEnable = true;
						new Thread() {
							@Override
							public void run() {
								while(isContiZoomOutEnable){
									mCameraView.cameraZoomOut(false);
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}.start();
						break;
					case BLEDeviceSearch.WAND_ZOOM_CONTI_STOP:
						isContiZoomInEnable = false;
						isContiZoomOutEnable = false;
						break;
					// The raw action code is passed on so the control can act on the specific
					// movement.
					case BLEDeviceSearch.WAND_ANY_EXT_MOVE:
						if (mStickFaceModeControl != null)
							mStickFaceModeControl.startRemoteMode(action);
						break;
					// Short press toggles face tracking only when not recording and in PIC mode,
					// using the button's selected state as the record of whether tracking is on.
					case BLEDeviceSearch.WAND_EXT_USER_DEFINE_S:
						logInfo("切換功能短按");
						if (!mCameraView.isRecording && mode != VIDEO) {
							if (iv_face_tracking.isSelected()) {
								faceTrackingStop();
							} else {
								faceTrackingStart();
							}
						}
						break;
					// Long press flips the camera unless recording.
					case BLEDeviceSearch.WAND_EXT_USER_DEFINE_L:
						logInfo("切換功能長按");
						if (!mCameraView.isRecording) {
							switchCamera();
						}
						break;
					}
				}
			}
		});
		mBLEDeviceSearch.setOtherDeviceErrorAction(new BLEClient.ErrorAction() {
			@Override
			public void onStatus(int status) {
				
			}
		});
	}
	
	/**
	 * Needs the camera view and the sound manager already built, and must run before initFaceView,
	 * which hands this object to the face overlay.
	 */
	private void initCaptureAcoustoOptical() {
		mAcoustoOptical = new AcoustoOptical(this, mSoundEffectManage, mCameraView);
	}

	/**
	 * Both parts are null-checked, so this is harmless before the face view or control exist.
	 */
	private void faceReset() {
		if (mMagicwandFaceView != null) mMagicwandFaceView.faceReset();
		if (mStickFaceModeControl != null) mStickFaceModeControl.reset();
	}
	
	/**
	 * Runs at the end of initFaceView because the control needs the BLE search, camera view and
	 * face view.
	 */
	private void initFaceModeControl() {
    	mStickFaceModeControl = new StickFaceModeControl(this, mBLEDeviceSearch, mCameraView, mMagicwandFaceView);
    	mStickFaceModeControl.setFaceModeCallback(new StickFaceModeControl.FaceModeCallback() {
			@Override
			public void stopMode(int mode) {
				// Ending STARTUP_MODE_REMOTE keeps the face frame and the tracking button as they
				// are. Every other mode resets them.
				if (mode != StickFaceModeControl.STARTUP_MODE_REMOTE) {
					faceReset();
					iv_face_tracking.setSelected(false);
				}
			}
			@Override
			public void startMode(int mode, int action) {
				iv_face_tracking.setSelected(true);
				if (action == -1) {
					switch (mode) {
					case StickFaceModeControl.STARTUP_MODE_FACE_SINGLE:
						showRotationDialog(getString(R.string.Face_Mode), getString(R.string.Auto_tracking_face), R.drawable.allproj_selfie_01_hover);
						break;
					}
				} else { //resume
					switch (mode) {
					case StickFaceModeControl.STARTUP_MODE_FACE_SINGLE:
						showRotationDialog("("+getString(R.string.Resume)+")"+getString(R.string.Face_Mode), 
								getString(R.string.Auto_tracking_face), R.drawable.allproj_selfie_01_hover);
						break;
					}
				}
			}
			@Override
			public void remoteModeTip() {
				showRotationDialog(getString(R.string.Manual_Mode), 
						getString(R.string.Exit_manual_mode_by_taking_picture), R.drawable.allproj_menu_03_hover_selfie);
			}
    	});
	}
	
	/**
	 * The dialog is shown rotated to the current orientation and dismissed by mHandler one second
	 * later.
	 */
	private void showRotationDialog(String title, String message, int icon) {
		mFaceTrackingRotateDialog.showDialog(title, message, icon);
		mFaceTrackingRotateDialog.setOrientation(relative_orientation);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mFaceTrackingRotateDialog.dialogDismiss();
			}
		}, 1000);
	}
	
	/**
	 * Reports not tracking when the control has not been created.
	 */
	private boolean isTracking() {
		return mStickFaceModeControl != null ? mStickFaceModeControl.isTracking() : false;
	}
	
	/**
	 * Delegates the shot and any countdown to the face mode control; count() posts its work with
	 * runOnUiThread, while startCount and stopCount change the text view directly.
	 */
	private void capturePhoto(int action) {
		mStickFaceModeControl.remoteCapture(action, new StickFaceModeControl.RemoteCountDownCallBack() {
			@Override
			public void stopCount() {
				logInfo("拍照");
				shutterAnimation();
				remoteCaptureTxt.setText("");
				remoteCaptureTxt.setVisibility(View.GONE);
			}
			
			@Override
			public void startCount() {
				remoteCaptureTxt.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void count(final int count) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setTextAnimationAndSound(remoteCaptureTxt, count);
						// A count of 0 still animates and plays the sound but leaves the previous
						// text in place.
						if (count > 0)
							remoteCaptureTxt.setText(count+"");
					}
				});
			}
		});
	}
	
	private void setTextAnimationAndSound(TextView txtView, int count) {
		AnimatorUtils.countDownAnimation(txtView);
		// The effects object turns each countdown step into its sound/light cue.
		if (mAcoustoOptical != null) mAcoustoOptical.stickCaptureCountDown(count); //stick 計時拍照聲
	}
	
	/**
	 * Both photo and video-snapshot callbacks update the thumbnail only when a bitmap can be made
	 * from the bytes, but save the bytes either way.
	 */
	private void initCameraView() {
		mCameraView = (CameraView) findViewById(R.id.cameraSurfaceView);
		mCameraView.setSoundEffectManage(mSoundEffectManage);
		mCameraView.setCameraCallback(new CameraView.CameraCallback() {
			@Override
			public void videoRecord(String videoPath, String videoIconPath) {
				
			}
			
			@Override
			public void pictureTaken(byte[] data) {
				Bitmap bitmap = mCameraView.getThumbnailBitmap(data);
				if (bitmap != null) {
					iv_photo_thumb.setImageBitmap(bitmap);
					iv_photo_thumb.setVisibility(View.VISIBLE);
				}
				mCameraView.saveFileAsyncTask(data);
			}
		
			@Override
			public void snapPhotoOnVideo(byte[] data) {
				//===影片截圖===
				Bitmap bitmap = mCameraView.getThumbnailBitmap(data);
				if (bitmap != null) {
					iv_photo_thumb.setImageBitmap(bitmap);
					iv_photo_thumb.setVisibility(View.VISIBLE);
				}
				mCameraView.saveFileAsyncTask(data);
			}
		});
	}
	
	/**
	 * The text view holds the remote countdown digits shown by capturePhoto.
	 */
	private void initRemoteCaptureTxt() {
		remoteCaptureTxt = (TextView) findViewById(R.id.remoteCaptureTxt);
		Utils.initBoldTextView(remoteCaptureTxt);
	}

	/* 左連接列布置 */
	private void initLeftBar() {
		// The width from customOnCreate is written into the layout params before the first layout
		// pass.
		leftLinLay = (LinearLayout) findViewById(R.id.leftLinLay);
		leftLinLay.getLayoutParams().width = leftBarWidth;
		iv_bt = (ImageView) findViewById(R.id.iv_bt);
		iv_volume = (ImageView) findViewById(R.id.iv_volume);
		iv_timer = (ImageView) findViewById(R.id.iv_timer);
		iv_switch_camera = (ImageView) findViewById(R.id.iv_switch_camera);
		iv_flashLight = (ImageView) findViewById(R.id.iv_flashLight);
		/*
		 * CameraId 1: 前鏡頭
		 * CameraId 0: 後鏡頭
		 */
		
		isMute = SettingUtil.isShutterSound(this);
		iv_volume.setSelected(!isMute);
		
		initFlashLight();
		// One listener serves all five left-bar buttons and dispatches by view id.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.iv_timer) {
					switchTimer();
				} else if (id == R.id.iv_switch_camera) {
					switchCamera();
				} else if (id == R.id.iv_flashLight) {
					flashLightClick();
				} else if (id == R.id.iv_bt) {
					BLEDeviceLink();
				} else if (id == R.id.iv_volume) {
					changeVolume();
				}
			}
		};
		iv_bt.setOnClickListener(listener);
		iv_volume.setOnClickListener(listener);
		iv_timer.setOnClickListener(listener);
		iv_switch_camera.setOnClickListener(listener);
		iv_flashLight.setOnClickListener(listener);
	}
	
	/**
	 * Flips the flag, updates the icon and persists the new value at once.
	 */
	private void changeVolume() {
		isMute = !isMute;
		iv_volume.setSelected(!isMute);
		SettingUtil.setShutterSound(this, isMute);
	}
	
	/**
	 * REORDER_TO_FRONT brings an existing Connect activity in the task forward instead of stacking
	 * a new one; onRestart re-reads the connection state when the user returns.
	 */
	private void BLEDeviceLink() {
		Intent intent = new Intent(this, Connect.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/* 右連接列布置 */
	private void initRightBar() {
		// The right bar uses the larger of the two computed widths.
		rightLinLay = (LinearLayout) findViewById(R.id.rightLinLay);
		rightLinLay.getLayoutParams().width = rightBarWidth;
		iv_face_tracking = (ImageView) findViewById(R.id.iv_face_tracking);
		iv_face_tracking.setVisibility(View.VISIBLE);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		iv_video = (ImageView) findViewById(R.id.iv_video);
		iv_camera_capture = (ImageView) findViewById(R.id.iv_camera_capture);
		iv_photo_thumb = (ImageView) findViewById(R.id.iv_photo_thumb);
		iv_record_stop = (ImageView) findViewById(R.id.iv_record_stop);
		iv_record_stop.setImageResource(R.drawable.allproj_magicwand_record_stop);
		
		// Without a menu key the bar is wider, so extra padding shrinks the images: at density 3
		// that is 45 px around the thumbnail and 15 px around the capture button.
		boolean hasNav = ViewConfiguration.get(this).hasPermanentMenuKey(); //可確認裝置含有實體按鍵
		if (!hasNav) {
			int paddingThumb = (int)(15*dm.density); 
			int paddingCapture = (int)(5*dm.density);
			iv_camera_capture.setPadding(paddingCapture, paddingCapture, paddingCapture, paddingCapture);
			iv_photo_thumb.setPadding(paddingThumb, paddingThumb, paddingThumb, paddingThumb);
		}
		
		initChangeCameraMode();
		initPhotoThumb();
		
		// In PIC mode the capture button goes through capturePicture, which honours the countdown;
		// in VIDEO mode it starts recording. The photo and video buttons only change mode when it
		// differs.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.iv_face_tracking) {
					if (v.isSelected())
						faceTrackingStop();
					else
						faceTrackingStart();
				} else if (id == R.id.iv_camera_capture) {
					if (mode == PIC) {
						capturePicture();
					} else {
						startVideo();
					}
				} else if (id == R.id.iv_photo_thumb) {
					photoThumbClick();
				} else if (id == R.id.iv_record_stop) {
					stopVideo();
				} else if (id == R.id.iv_photo) {
					if (mode != PIC) {
						changeMode();
					}
				} else if (id == R.id.iv_video) {
					if (mode != VIDEO) {
						changeMode();
					}
				}
			}
		};
		iv_face_tracking.setOnClickListener(listener);
		iv_camera_capture.setOnClickListener(listener);
		iv_photo_thumb.setOnClickListener(listener);
		iv_record_stop.setOnClickListener(listener);
		iv_photo.setOnClickListener(listener);
		iv_video.setOnClickListener(listener);
		// One second after setup, face tracking starts automatically if the dock is connected;
		// onStop cancels it if still pending.
		mHandler.postDelayed(autoOpeonFaceTrackingRunable, 1000);
	}
	
	/**
	 * The stored countdown is applied through setTimerView so the icon and both face objects
	 * agree.
	 */
	private void initCountDownTimer() {
		timerMode = SettingUtil.getTimerSec(this);
		setTimerView();
	}
	
	/**
	 * Cycles 0 → 1 → 2 → 0, resets anything else to 0, then updates the view and persists the new
	 * value.
	 */
	private void switchTimer() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (timerMode == 0)
					timerMode = 1;
				else if (timerMode == 1)
					timerMode = 2;
				else if (timerMode == 2)
					timerMode = 0;
				else
					timerMode = 0;
				setTimerView();
				SettingUtil.saveTimerSec(Main.this, timerMode);
			}
		});
	}
	
	/**
	 * Besides the icon, this pushes the setting to the face control and face view, each only if
	 * already created.
	 */
	private void setTimerView() {
		if (timerMode == 0)
			iv_timer.setImageResource(R.drawable.allproj_magicwand_time_off);
		else if (timerMode == 1)
			iv_timer.setImageResource(R.drawable.allproj_magicwand_time_1);
		else if (timerMode == 2)
			iv_timer.setImageResource(R.drawable.allproj_magicwand_time_2);
		else {
			iv_timer.setImageResource(R.drawable.allproj_magicwand_time_off);
			timerMode = 0;
		}
		if (mStickFaceModeControl != null)
			mStickFaceModeControl.setTimerSec(timerMode);
		if (mMagicwandFaceView != null)
			mMagicwandFaceView.setTimerSec(timerMode);
	}
	
	/**
	 * @category 1) ibtn被點選後，隨即改變鏡頭，重新改變UI。
	 * @category 2) 前鏡頭是無法改變閃光燈模式的。
	 */
	private void switchCamera() {
		// After flipping, the flash button is hidden and disabled for the front camera and
		// restored for the other one.
		mCameraView.changeCameraFacing();
        if(mCameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT){
        	iv_flashLight.setEnabled(false);
        	iv_flashLight.setAlpha(0.2f);
        	iv_flashLight.setVisibility(View.INVISIBLE);
        } else {
        	iv_flashLight.setEnabled(true);
        	iv_flashLight.setAlpha(1.0f);
        	iv_flashLight.setVisibility(View.VISIBLE);
        }
	}

	/*
	 * 閃光燈模式切換: 1 自動 → 2 開 → 3 關
	 */
	private void flashLightClick() {
		// Cycles 1 → 2 → 3 → 1; the icon is updated before the camera receives the new mode.
		if (flashMode == 1) flashMode = 2;
		else if (flashMode == 2) flashMode = 3;
        else if (flashMode == 3) flashMode = 1;
		setFlashLightView();
		mCameraView.setFlashLightMode(flashMode);
	}
	
	private void photoThumbClick() {

	}

	private void setFlashLightView() {
		if (flashMode == 1)
			iv_flashLight.setImageResource(R.drawable.allproj_magicwand_flash_auto);
		else if (flashMode == 2)
			iv_flashLight.setImageResource(R.drawable.allproj_magicwand_flash_on);
        else if (flashMode == 3)
        	iv_flashLight.setImageResource(R.drawable.allproj_magicwand_flash_off);
	}
	
	/**
	 * Shows the most recent stored picture, if any; called again from onRestart to pick up new
	 * shots.
	 */
	private void initPhotoThumb() {
		Bitmap bitmap = Utils.getLastTakenPic();
		if (bitmap != null) iv_photo_thumb.setImageBitmap(bitmap);
	}

	/** @category 前鏡頭無法開閃光燈，所以也就顯現不出來。 */
	private void initFlashLight() {
		// The button starts hidden and disabled; it returns only through switchCamera selecting
		// the back camera or stopVideo seeing camera id 0.
		iv_flashLight.setEnabled(false);
		iv_flashLight.setVisibility(View.INVISIBLE);
		flashMode = Utils.getFlashMode(this);
		setFlashLightView();
	}
	
	/**
	 * With no countdown the shutter flash plays immediately; with a countdown it plays later from
	 * stopCount. The shot itself always goes through capturePhoto with action 1.
	 */
	private void capturePicture() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (timerMode == 0) {
					shutterAnimation();
				}
				capturePhoto(1);
			}
		});
	}
	
	/**
	 * Bypasses the face mode control and any countdown, calling the camera directly.
	 */
	private void immediatelyCapturePicture() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				shutterAnimation();
				mCameraView.captureImage();
			}
		});
	}
	
	private void shutterAnimation() {
		ImageView fadeView = (ImageView) findViewById(R.id.fadeView);
		AnimatorUtils.shutterAnimation(this, fadeView);
	}
	
	@SuppressLint({ "InflateParams", "NewApi" })
	private void initFaceView() {
		View content = LayoutInflater.from(this).inflate(R.layout.allproj_magicwand_facearea, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		addContentView(content, params);
		mMagicwandFaceView = (MagicWandFaceView) content.findViewById(R.id.magicwand_faceView);
		mMagicwandFaceView.setAcoustoOptical(mAcoustoOptical);
		TextView faceCaptureTxt = (TextView) content.findViewById(R.id.tv_facecapture);
		Utils.initBoldTextView(faceCaptureTxt);
		ImageView faceCaptureImg = (ImageView) content.findViewById(R.id.iv_facecapture);
		int paddingImg;
		if (dm.widthPixels > dm.heightPixels)
			paddingImg = (int)(dm.widthPixels * 0.08f);
		else
			paddingImg = (int)(dm.heightPixels * 0.08f);
		faceCaptureImg.setPadding(paddingImg, paddingImg, paddingImg, paddingImg);
		mMagicwandFaceView.setCameraView(mCameraView);
		mMagicwandFaceView.setBLEDevice(mBLEDeviceSearch);
		mMagicwandFaceView.setCaptureTxt(faceCaptureTxt);
		mMagicwandFaceView.setCaptureImg(faceCaptureImg);
		// Each detection result is forwarded together with whether the control is currently
		// tracking.
		mCameraView.setFaceDetectionAction(new CameraView.FaceDetectionAction() {
			@Override
			public void onFace(Camera.Face[] faces, Camera camera) {
				mMagicwandFaceView.display(faces, camera, isTracking());
			}
		});
		initFaceModeControl();
	}
	
	/**
	 * Sets the initial photo-mode look; mode itself already starts at PIC.
	 */
	private void initChangeCameraMode() {
		iv_photo.setSelected(true);
		iv_video.setSelected(false);
		iv_camera_capture.setImageResource(R.drawable.allproj_magicwand_take);
	}
	
	/**
	 * Runs on mHandler one second after initRightBar.
	 */
	private Runnable autoOpeonFaceTrackingRunable = new Runnable() {
		@Override
		public void run() {
			if (mBLEDeviceSearch.getDockBLEClient().isConnect) {
				faceTrackingStart();
			}
		}
	};
	
	/**
	 * Controls are hidden at once, but recording and the timer start 500 ms later; the first timer
	 * tick follows one second after that.
	 */
	private void startVideo() {
		iv_record_stop.setVisibility(View.VISIBLE);
		iv_camera_capture.setVisibility(View.GONE);
		iv_photo.setVisibility(View.INVISIBLE);
		iv_video.setVisibility(View.INVISIBLE);
		iv_photo_thumb.setVisibility(View.INVISIBLE);
		iv_bt.setVisibility(View.GONE);
		iv_volume.setVisibility(View.GONE);
		iv_timer.setVisibility(View.GONE);
		iv_switch_camera.setVisibility(View.GONE);
		iv_flashLight.setVisibility(View.INVISIBLE);
		mVideoHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				videoUIShow();
				mCameraView.startRecording();
				startTime = System.currentTimeMillis();
				// Removing any pending tick first keeps a single timer chain running.
				mVideoHandler.removeCallbacks(videoUpdateTimer);
				mVideoHandler.postDelayed(videoUpdateTimer, 1000);
			}
		}, 500);
	}
	
	private void videoUIShow() {
		videoAreaLay.setVisibility(View.VISIBLE);
		videoAreaLay.setOrientation(relative_orientation);
		videoTxt.setText("00:00:00");
	}
	
	/**
	 * Reschedules itself every second, updating the elapsed time and toggling the record icon so
	 * it blinks; videoUIGone ends the chain.
	 */
	private Runnable videoUpdateTimer = new Runnable() {
	    @Override
	    public void run() {
	    	Long spentTime = System.currentTimeMillis() - startTime;
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
			// Formatted in UTC, so the elapsed milliseconds print as a plain duration from
			// midnight, e.g. 75,000 ms shows as "00:01:15".
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d = new Date(spentTime);
			String time = df.format((d));
			videoTxt.setText(time);
			if (videoIcon.getVisibility() == View.VISIBLE) {
				videoIcon.setVisibility(View.INVISIBLE);
			} else {
				videoIcon.setVisibility(View.VISIBLE);
			}
			mVideoHandler.postDelayed(this, 1000);
	    }
	};
	
	/**
	 * These views form the recording status area shown by videoUIShow.
	 */
	private void initVideoView() {
		videoAreaLay = (RotateLayout) findViewById(R.id.videoLay);
		videoIcon = (ImageView) findViewById(R.id.iv_videoIcon);
		videoTxt = (TextView) findViewById(R.id.tv_videoTxt);
	}
	
	/**
	 * Requests within 2000 ms of the start, or before any recording began, are ignored and
	 * recording continues; e.g. a stop at 1500 ms leaves everything unchanged. Once accepted, the
	 * flash button only reappears for camera id 0.
	 */
	private void stopVideo() {
		Long videoTime = startTime == null ? 0L : System.currentTimeMillis() - startTime;
		if (videoTime > 2000) {
			mCameraView.stopRecording();
			videoUIGone();
			iv_record_stop.setVisibility(View.GONE);
			iv_camera_capture.setVisibility(View.VISIBLE);
			iv_photo.setVisibility(View.VISIBLE);
			iv_video.setVisibility(View.VISIBLE);
			iv_photo_thumb.setVisibility(View.VISIBLE);
			iv_bt.setVisibility(View.VISIBLE);
			iv_volume.setVisibility(View.VISIBLE);
			iv_timer.setVisibility(View.VISIBLE);
			iv_switch_camera.setVisibility(View.VISIBLE);
			if (mCameraView.getCameraId() == 0) {
				iv_flashLight.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void videoUIGone() {
		// Cancelling the timer first stops the chain from rescheduling.
		mVideoHandler.removeCallbacks(videoUpdateTimer);
		videoAreaLay.setVisibility(View.GONE);
	}
	
	/**
	 * Swipes down or right-to-left move to VIDEO and swipes left-to-right or up move to PIC; since
	 * changeMode only toggles, each guard makes the swipe go one way.
	 */
	private void initGestureListener() {
		mCameraGe = new MyCameraOnGestureListener();
		mCameraGe.setPreviewMoveAction(new MyCameraOnGestureListener.PreviewMoveAction() {
			@Override
			public void topToBottomFling() {
				if (mode != VIDEO)
					changeMode(); // next
			}
			
			@Override
			public void rightToLeftFling() {
				if (mode != VIDEO)
					changeMode(); // next
			}
			
			@Override
			public void leftToRightFling() {
				if (mode != PIC)
					changeMode(); // previous
			}
			
			@Override
			public void bottomToTopFling() {
				if (mode != PIC)
					changeMode(); // previous
			}
		});
		GestureDetector detector = new GestureDetector(mCameraGe);
		MyCameraOnTouchListener cameraTouch = new MyCameraOnTouchListener(detector);
		mCameraView.setOnTouchListener(cameraTouch);
	}
	
	/**
	 * Entering VIDEO makes both bars translucent black (alpha 0x33), hides the tracking button and
	 * stops face tracking; returning to PIC restores opaque black and shows the tracking and
	 * thumbnail buttons.
	 */
	private void changeMode() {
		if (mode == PIC) { //pic to vid
			iv_camera_capture.setImageResource(R.drawable.allproj_magicwand_record);
			mode = VIDEO;
			leftLinLay.setBackgroundColor(0x33000000);
			rightLinLay.setBackgroundColor(0x33000000);
			iv_face_tracking.setVisibility(View.INVISIBLE);
			iv_photo.setSelected(false);
			iv_video.setSelected(true);
			faceTrackingStop();
		} else { //vid to pic
			iv_camera_capture.setImageResource(R.drawable.allproj_magicwand_take);
			mode = PIC;
			leftLinLay.setBackgroundColor(0xff000000);
			rightLinLay.setBackgroundColor(0xff000000);
			iv_face_tracking.setVisibility(View.VISIBLE);
			iv_photo_thumb.setVisibility(View.VISIBLE);
			iv_photo.setSelected(true);
			iv_video.setSelected(false);
		}
	}
	
	/**
	 * The Bluetooth icon reflects the current connection, and the message handler is reinstalled
	 * on each call, including from onRestart.
	 */
	private void checkBLEConnect() {
		if (mDockClient != null) {
			if (mDockClient.isConnect)
				iv_bt.setSelected(true);
			else
				iv_bt.setSelected(false);
			setMsgAction();
		}
	}
	
	@Override
	public void onBackPressed() {
		recoverySystemLightness();
		finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		logInfo("onStart");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		logInfo("onPause");
		// Paired with enable in onResume so orientation readings only arrive while the screen is
		// in the foreground.
		mOrientationEventListener.disable();
	}
	
	/**
	 * Disconnects the dock, closes the camera's record location and swaps in an empty view.
	 */
	private void allRelease() {
		logInfo("所有功能關閉");
		if (mBLEDeviceSearch != null)
			mBLEDeviceSearch.dockBLEDisconnect();
		if (mCameraView != null)
			mCameraView.closeRecordLocation();
		setContentView(new View(this));
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		logInfo("onRestart");
		initPhotoThumb();
		checkBLEConnect();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		logInfo("onStop");
		// Drops every pending mHandler task, including the automatic face tracking start and any
		// dialog dismissal.
		if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		logInfo("onResume");
		// If orientation cannot be detected the activity shows a toast and finishes; layoutUI
		// still runs afterwards with the last snapped orientation.
		if (mOrientationEventListener.canDetectOrientation()) { //是否可偵測自然方向
			mOrientationEventListener.enable();
		} else {
			CustomerToast.initShow(this, "Can't DetectOrientation", Toast.LENGTH_SHORT, ui_rotation);
			recoverySystemLightness();
			finish();
		}
		layoutUI();
	}
	
	@Override
    protected void onDestroy() {
        // Order: release hardware and connections first, then sounds, then drop references.
        super.onDestroy();
        logInfo("onDestroy");
        allRelease();
        mSoundEffectManage.release();
        paramRelease();
    }
	
	/**
	 * Clears the held views and helpers and replaces the content view.
	 */
	private void paramRelease() {
        dm = null;
        mCameraView = null;
        leftLinLay = null;
        iv_bt = null; //左連接列
        iv_volume = null;
        iv_timer = null;
        iv_switch_camera = null;
        iv_flashLight = null;
        iv_face_tracking = null; //右連接列
        iv_camera_capture = null;
        iv_photo_thumb = null;
        rightLinLay = null;
        remoteCaptureTxt = null;
        mHandler = null;
        mMagicwandFaceView = null;
        mFaceTrackingRotateDialog = null;
        mBLEDeviceSearch = null;
        mDockClient = null;
        setContentView(new View(this));
        System.gc(); //調動垃圾回收器
        System.runFinalization(); //強制調用已經失去引用的對象的finalize方法
    }
	
	private void logInfo(String message) {
		ShowLog.logShow(message);
    }
}
