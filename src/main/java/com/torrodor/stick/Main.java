/*
 * Runs a camera screen that takes photos and videos and can be driven by a Bluetooth LE dock.
 * customOnCreate sizes the two side bars from the screen metrics, then UIInit builds the camera
 * view, bars, BLE link, sound and light effects, face overlay, gestures, timer and dialog, in an
 * order where later steps use objects made by earlier ones. Device tilt flows from an
 * OrientationEventListener through onOrientationChanged into layoutUI, which rotates the icons and
 * reports the phone orientation to a connected dock. Dock messages and screen taps lead into the
 * same capture, mode, camera and face-tracking methods. A finished photo is saved and handed to
 * EditActivity, and this screen then closes.
 */
package com.torrodor.stick;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.main.pixer.EditActivity;
import com.pelvaro.main.pixer.R;
import com.torrodor.animation.AnimatorUtils;
import com.torrodor.bluetooth.le.BLEClient;
import com.torrodor.bluetooth.le.BLEDeviceSearch;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.MagicWandFaceView;
import com.torrodor.camera.StickFaceModeControl;
import com.torrodor.device.Connect;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("ClickableViewAccessibility")
public class Main extends CustomActivity {
	private final static String TAG = "torrodor.Main";
	/**
	 * Filled in customOnCreate and read for the bar widths and paddings; nulled in paramRelease.
	 */
	private DisplayMetrics dm;

	private CameraView mCameraView;
	private LinearLayout leftLinLay;
	private ImageView iv_bt, iv_volume, iv_timer, iv_switch_camera,
			iv_flashLight, iv_face_tracking, iv_camera_capture,
			iv_photo_thumb, iv_video, iv_record_stop, iv_photo;
	private RotateLayout videoAreaLay;
	private TextView videoTxt;
	private ImageView videoIcon;
	private LinearLayout rightLinLay;
	private TextView remoteCaptureTxt;
	
	private SoundEffectManage mSoundEffectManage;
	private String mImageDir;
	private MagicWandFaceView mMagicwandFaceView;
	private FaceTrackingRotateDialog mFaceTrackingRotateDialog;
	private StickFaceModeControl mStickFaceModeControl;
	private BLEDeviceSearch mBLEDeviceSearch;
	private BLEClient mDockClient;
	private MyCameraOnGestureListener mCameraGe;
	private AcoustoOptical mAcoustoOptical;

	/**
	 * Both widths are computed before UIInit because initLeftBar and initRightBar apply them to
	 * the bar layouts.
	 */
	private int leftBarWidth = 0;
	private int rightBarWidth = 0;
	/**
	 * mode only ever holds PIC or VIDEO; changeMode flips between the two.
	 */
	private final static int PIC = 1;
	private final static int VIDEO = 2;

	/**
	 * Cycles 1, 2, 3 in flashLightClick; the initial 1 is replaced by the stored value in
	 * initFlashLight.
	 */
	private int flashMode = 1;
	/**
	 * Holds 0, 1 or 2; setTimerView turns any other value into 0.
	 */
	private int timerMode = 0;
	/**
	 * Carries the dialog dismissal and the delayed face-tracking start; onStop drops everything
	 * queued on it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Always a multiple of 90 in the range 0 to 270, snapped by onOrientationChanged.
	 */
	private int current_orientation = 0;
	private OrientationEventListener mOrientationEventListener = null;
	private int ui_rotation = 0;
	private int relative_orientation = 0;
	private int mode = PIC;
	/**
	 * Carries the recording start and the elapsed-time ticker, apart from mHandler, so the clear
	 * in onStop does not remove them.
	 */
	private Handler mVideoHandler = new Handler();
	/**
	 * Stays null until the first recording actually starts; stopVideo treats null as zero elapsed
	 * time.
	 */
	private Long startTime;
	/**
	 * The volume icon is selected exactly when this is false.
	 */
	private boolean isMute = false;

	@Override
	protected void customOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.allproj_magicwand_main);
		// Photos from pictureTaken are written to DCIM/Camera under the external storage root.
		String exStor = Environment.getExternalStorageDirectory().toString();
		mImageDir = exStor + "/DCIM/Camera";
		FileManagment.Init_file_path(this, exStor, mImageDir);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mSoundEffectManage = new SoundEffectManage(this);
		mSoundEffectManage.addSound(1, R.raw.camera_shutter_short);
		mSoundEffectManage.addSound(2, R.raw.camera_countdown);

		// Example: 1920x1080 at density 3 gives cameraWi 1436 and 484 spare pixels; without a menu
		// key 484/4+3 = 124, so left 186 and right 310; with one 484/3+3 = 164, so left 164 and
		// right 328.
		int itemWi = dm.widthPixels;
		int cameraWi = (int) (dm.heightPixels * 1.33f);

		boolean hasNav = ViewConfiguration.get(this).hasPermanentMenuKey();
		if (!hasNav) {
			int barWidth = ((itemWi - cameraWi) / 4) + (int) (dm.density * 1);
			leftBarWidth = (int) (barWidth * 1.5f);
			rightBarWidth = (int) (barWidth * 2.5f);
		} else {
			int barWidth = ((itemWi - cameraWi) / 3) + (int) (dm.density * 1);
			leftBarWidth = (int) (barWidth);
			rightBarWidth = (int) (barWidth * 2);
		}
		// Must follow the width calculation, since the bar init methods read leftBarWidth and
		// rightBarWidth.
		UIInit();
		// Only created here; it starts delivering angles when onResume enables it.
		mOrientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				// The same raw angle goes both to the UI snapping logic and to the camera view.
				Main.this.onOrientationChanged(orientation);
				mCameraView.onOrientationChanged(orientation);
			}
		};

		DeviceInfo.getInfo(this);
	}

	/*****************
	 * 將UI角度自動翻轉
	 *******************/
	public void layoutUI() {
		// Adds the display rotation to the snapped device angle. Example: current_orientation 90
		// with ROTATION_90 gives relative 180 and ui_rotation 180; 270 with ROTATION_0 gives
		// relative 270 and ui_rotation 90.
		int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		relative_orientation = (current_orientation + degrees) % 360;
		ui_rotation = (360 - relative_orientation) % 360;
		logInfo("ui_rotation:" + ui_rotation);
		// Views are rotated first, then the dock receives the same ui_rotation.
		rotationUI();
		setStickDeviceOrientation(ui_rotation);
	}

	/*************** 將UI角度翻轉 ********************/
	private void rotationUI() {
		if (remoteCaptureTxt != null) {
			remoteCaptureTxt.setRotation(ui_rotation);
		}
		if (mMagicwandFaceView != null) {
			mMagicwandFaceView.setCurrentRotation(ui_rotation);
		}
		findViewById(R.id.iv_bt).setRotation(ui_rotation);
		findViewById(R.id.iv_volume).setRotation(ui_rotation);
		findViewById(R.id.iv_timer).setRotation(ui_rotation);
		findViewById(R.id.iv_switch_camera).setRotation(ui_rotation);
		findViewById(R.id.iv_flashLight).setRotation(ui_rotation);
		findViewById(R.id.iv_face_tracking).setRotation(ui_rotation);
		findViewById(R.id.iv_photo).setRotation(ui_rotation);
		findViewById(R.id.iv_camera_capture).setRotation(ui_rotation);
		// These two icons are hidden rather than rotated on every layout pass.
		findViewById(R.id.iv_video).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_photo_thumb).setVisibility(View.INVISIBLE);
		if (mFaceTrackingRotateDialog != null) {
			// The dialog takes relative_orientation, not ui_rotation.
			mFaceTrackingRotateDialog.setOrientation(relative_orientation);
		}
	}

	private void onOrientationChanged(int orientation) {
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
			return;
		// Distance is measured around the circle, so 350 against 0 counts as 10.
		int diff = Math.abs(orientation - current_orientation);
		if (diff > 180)
			diff = 360 - diff;
		// only change orientation when sufficiently changed
		if (diff > 60) {
			int i = (orientation + 45) / 90 * 90 ;
			// Wraps a rounded 360, e.g. raw 330 becomes 360 and then 0.
			i = i % 360;
			if (i != current_orientation) {
				current_orientation = i;
				layoutUI();
			}
		}
	}

	private void setStickDeviceOrientation(int orientation) {
		// Nothing is sent without a connected dock; ui_rotation 0 or 180 sends 1, 90 or 270 sends
		// 0, and any other value sends nothing.
		if (mDockClient == null || !mDockClient.isConnect)
			return;
		switch (orientation) {
		case 0:
		case 180:
			mDockClient.dockSetPhoneOrientation(1);
			break;
		case 90:
		case 270:
			mDockClient.dockSetPhoneOrientation(0);
			break;

		default:
			break;
		}
	}

	private void UIInit() {
		// Order matters: initCaptureAcoustoOptical needs the camera view and sounds, initFaceView
		// needs the effects, BLE search and camera, and initCountDownTimer runs after initFaceView
		// so the timer reaches the face objects.
		initCameraView();
		initLeftBar();
		initRightBar();
		initRemoteCaptureTxt();
		initBLE();
		initCaptureAcoustoOptical();
		initFaceView();
		initVideoView();
		initGestureListener();
		initCountDownTimer();
		initFaceTrackingDialog();
	}
	
	private void initFaceTrackingDialog() {
		mFaceTrackingRotateDialog = new FaceTrackingRotateDialog(this,R.layout.allproj_magicwand_face_rotate_dialog);
	}

	/**************** 開啟面部追蹤 *******************/
	private void faceTrackingStart() {
		// The icon is not selected here; the startMode callback selects it when a mode actually
		// begins.
		if (mStickFaceModeControl != null) {
			mStickFaceModeControl.singleMode();
		}
	}

	/** 關閉面部追蹤 */
	private void faceTrackingStop() {
		if (mStickFaceModeControl != null) {
			// Unlike start, stopping resets the overlay and clears the icon directly.
			mStickFaceModeControl.clearStack();
		}
		faceReset();
		iv_face_tracking.setSelected(false);
	}

	/****************** BLE 設定 ****************/
	private void initBLE() {
		// The dock client comes from the search object; checkBLEConnect installs the message
		// handlers, and a connected dock is asked for its version.
		mBLEDeviceSearch = new BLEDeviceSearch(this);
		mDockClient = mBLEDeviceSearch.getDockBLEClient();
		checkBLEConnect();
		if (mDockClient != null && mDockClient.isConnect) {
			String dockName = mDockClient.getDeviceName();
			logInfo("wand name:" + dockName);
			mDockClient.dockGet_Version();
		}
	}

	/**
	 * 取得自曬棒的動作，以及其他裝置傳來的訊息 透過此訊息控制手機
	 */
	private void setMsgAction() {
		// Called again on every onRestart through checkBLEConnect, which installs a fresh handler
		// with fresh zoom flags.
		mBLEDeviceSearch.setOtherDeviceMsgAction(new BLEDeviceSearch.MsgAction() {
			// Volatile so the zoom threads see the stop written by action 810 on another thread.
			volatile boolean isContiZoomInEnable;
			volatile boolean isContiZoomOutEnable;

			@Override
			public void onAction(int action) {
				if (mCameraView == null) return;
				switch (action) {
				case 804: // 拍攝
				case 805:
					// Ignored while recording; in photo mode it captures at once without the
					// timer, in video mode it switches back to photo mode.
					if (!mCameraView.isRecording) {
						if(mode == PIC) {
							immediatelyCapturePicture();
						}else {
							changeMode();
						}
					}
					break;
				case 806:
					mCameraView.cameraZoomIn(true); // 相機放大
					break;
				case 807:// 連續縮放
					isContiZoomInEnable = true;
					// Steps the zoom every 50 ms until action 810 clears the flag; each 807 starts
					// a further thread, and one 810 stops them all.
					new Thread() {
						public void run() {
							while (isContiZoomInEnable) {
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
				case 808:
					mCameraView.cameraZoomOut(true); // 相機縮小
					break;
				case 809:// 連續縮放
					isContiZoomOutEnable = true;
					new Thread() {
						public void run() {
							while (isContiZoomOutEnable) {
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
				case 810: // 停止連續縮放
					isContiZoomInEnable = false;
					isContiZoomOutEnable = false;
					break;
				case 811:
					if (mStickFaceModeControl != null) {
						// The raw action code is passed on to the face mode control.
						mStickFaceModeControl.startRemoteMode(action);
					}
					break;
				case 812: // 切換臉部追蹤
					logInfo("切換功能短按");

					// Toggles tracking only when not recording and not in video mode, using the
					// icon's selected state as the current state.
					if (!mCameraView.isRecording) {
						if (mode != VIDEO) {
							if (iv_face_tracking.isSelected()) {
								faceTrackingStop();
							} else {
								faceTrackingStart();
							}
						}
					}
					break;
				case 813: // 切換鏡頭
					logInfo("切換功能長按");
					if (!mCameraView.isRecording)
						switchCamera();
					break;
				default:
					break;
				}
			}
		});

		// Dock error statuses are received and ignored.
		mBLEDeviceSearch.setOtherDeviceErrorAction(new BLEClient.ErrorAction() {

			@Override
			public void onStatus(int status) {
			}
		});
	}

	private void initCaptureAcoustoOptical() {
		// Needs mSoundEffectManage and mCameraView, and must exist before initFaceView hands it to
		// the overlay.
		mAcoustoOptical = new AcoustoOptical(this, mSoundEffectManage,mCameraView);
	}

	private void faceReset() {
		if (mMagicwandFaceView != null) {
			mMagicwandFaceView.faceReset();
		}
		if (mStickFaceModeControl != null) {
			mStickFaceModeControl.reset();
		}
	}

	/**
	 * Runs at the end of initFaceView because the control needs the overlay, the BLE search and
	 * the camera view.
	 */
	private void initFaceModeControl() {
		mStickFaceModeControl = new StickFaceModeControl(this, mBLEDeviceSearch, mCameraView, mMagicwandFaceView);
		mStickFaceModeControl.setFaceModeCallback(new StickFaceModeControl.FaceModeCallback() {

			@Override
			public void stopMode(int mode) {
				// Mode 700 leaves the overlay and icon as they are; every other mode resets both.
				switch (mode) {
				case 700:
					break;

				default:
					faceReset();
					iv_face_tracking.setSelected(false);
				}
			}

			@Override
			public void startMode(int mode, int action) {
				iv_face_tracking.setSelected(true);
				// An action of -1 shows the plain title, any other adds the Resume prefix; only
				// mode 501 shows a dialog.
				if (action == -1) {
					switch (mode) {
					case 501:
						showRotationDialog(getString(R.string.Face_Mode),
								getString(R.string.Auto_tracking_face),
								R.drawable.allproj_selfie_01_hover);
						break;

					default:
						break;
					}
				} else {
					switch (mode) {
					case 501:
						showRotationDialog("(" + getString(R.string.Resume)	+ ")"+ getString(R.string.Face_Mode),
								getString(R.string.Auto_tracking_face), R.drawable.allproj_selfie_01_hover);
						break;

					default:
						break;
					}
				}

			}

			@Override
			public void remoteModeTip() {
				showRotationDialog(getString(R.string.Manual_Mode),
						getString(R.string.Exit_manual_mode_by_taking_picture),
						R.drawable.allproj_menu_03_hover_selfie);
			}
		});
	}

	private void showRotationDialog(String title, String message, int icon) {
		// The dialog is oriented with relative_orientation and closed after 1000 ms by a task on
		// mHandler, which onStop also removes.
		mFaceTrackingRotateDialog.showDialog(title, message, icon);
		mFaceTrackingRotateDialog.setOrientation(relative_orientation);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mFaceTrackingRotateDialog.dialogDismiss();
			}
		}, 1000);
	}
	private boolean isTracking() {
		// Reports false until the face mode control has been created.
		return mStickFaceModeControl != null ? mStickFaceModeControl.isTracking() : false;
	}

	/**************** 拍攝照片 ************************/
	private void capturePhoto(int action) {
		// Needs mStickFaceModeControl, made in initFaceView; the control runs the countdown and
		// reports through these callbacks.
		mStickFaceModeControl.remoteCapture(action,new StickFaceModeControl.RemoteCountDownCallBack() {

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
						// Each count is posted to the UI thread before views are touched; a count
						// of 0 still plays animation and sound but leaves the text unchanged.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setTextAnimationAndSound(remoteCaptureTxt, count);
								if(count>0) remoteCaptureTxt.setText("" + count);
							}
						});
					}
				});
	}

	/*********** 因遠端拍攝展現倒數時，顯示文字動畫 ********************/
	private void setTextAnimationAndSound(TextView txtView, int count) {
		AnimatorUtils.countDownAnimation(txtView);
		// The effects object is skipped when absent.
		if(mAcoustoOptical != null ) mAcoustoOptical.stickCaptureCountDown(count);
	}

	private void initCameraView() {
		mCameraView = (CameraView) findViewById(R.id.cameraSurfaceView);
		mCameraView.setSoundEffectManage(mSoundEffectManage);
		mCameraView.setCameraCallback(new CameraView.CameraCallback() {

			@Override
			public void videoRecord(String videoPath, String videoIconPath) {}

			@Override
			public void pictureTaken(byte[] data) {
				// Shows the thumbnail, saves the JPEG as IMG_ plus a yyyyMMdd_HHmmss stamp, then
				// opens the editor with that path and closes this screen; two shots in the same
				// second get the same name.
				Bitmap bitmap = mCameraView.getThumbnailBitmap(data);
				if (bitmap != null) {
					iv_photo_thumb.setImageBitmap(bitmap);
					iv_photo_thumb.setVisibility(View.VISIBLE);
				}

				Date date = new Date();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String timeString = simpleDateFormat.format(date);
				final String name = "IMG_" + timeString + ".jpg";
				File img = new File(mImageDir, name);// 指定儲存位置
				mCameraView.saveFile(data, img.toString(),100);

				recoverySystemLightness();			
				// The editor reads the absolute path from the selectIma extra; finish leads on to
				// onDestroy and its release steps.
				startActivity(new Intent(Main.this, EditActivity.class).putExtra("selectIma", img.toString()));
				finish();

			}

			@Override
			public void snapPhotoOnVideo(byte[] data) {
				// A photo taken while recording is saved in the background and the screen stays
				// open.
				Bitmap bitmap = mCameraView.getThumbnailBitmap(data);
				if (bitmap != null) {
					iv_photo_thumb.setImageBitmap(bitmap);
					iv_photo_thumb.setVisibility(View.VISIBLE);
				}
				mCameraView.saveFileAsyncTask(data);
			}
		});
	}

	private void initRemoteCaptureTxt() {
		remoteCaptureTxt = (TextView) findViewById(R.id.remoteCaptureTxt);
		Utils.initBoldTextView(remoteCaptureTxt);
	}

	/*********************** 左側Bar *****************************/
	private void initLeftBar() {
		leftLinLay = (LinearLayout) findViewById(R.id.leftLinLay);
		ViewGroup.LayoutParams leftParam = leftLinLay.getLayoutParams();
		leftParam.width = leftBarWidth;
		iv_bt = (ImageView) findViewById(R.id.iv_bt);
		iv_volume = (ImageView) findViewById(R.id.iv_volume);
		iv_timer = (ImageView) findViewById(R.id.iv_timer);
		iv_switch_camera = (ImageView) findViewById(R.id.iv_switch_camera);
		iv_flashLight = (ImageView) findViewById(R.id.iv_flashLight);

		// The stored setting is read into isMute and the icon shows its inverse.
		isMute = SettingUtil.isShutterSound(this);
		iv_volume.setSelected(!isMute);
		initFlashLight();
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
	
	private void changeVolume() {
		// Toggles and persists at once, so the next launch reads the new value.
		isMute = !isMute;
		iv_volume.setSelected(!isMute);
		SettingUtil.setShutterSound(this, isMute);
	}

	/**
	 * 點選藍芽後 連接自曬棒
	 */
	private void BLEDeviceLink() {
		// REORDER_TO_FRONT brings an existing Connect screen forward, and the zero transitions
		// remove the animation; on return onRestart rechecks the link.
		Intent intent = new Intent(this, Connect.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/********************** 右邊Bar **************************/
	private void initRightBar() {
		rightLinLay = (LinearLayout) findViewById(R.id.rightLinLay);
		ViewGroup.LayoutParams rightParam = rightLinLay.getLayoutParams();
		rightParam.width = rightBarWidth;
		iv_face_tracking = (ImageView) findViewById(R.id.iv_face_tracking);
		iv_face_tracking.setVisibility(View.VISIBLE);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		iv_video = (ImageView) findViewById(R.id.iv_video);
		iv_camera_capture = (ImageView) findViewById(R.id.iv_camera_capture);
		iv_photo_thumb = (ImageView) findViewById(R.id.iv_photo_thumb);
		iv_record_stop = (ImageView) findViewById(R.id.iv_record_stop);
		iv_record_stop.setImageResource(R.drawable.allproj_magicwand_record_stop);

		boolean hasNav = ViewConfiguration.get(this).hasPermanentMenuKey();
		if (!hasNav) {
			// Example: at density 3 the thumbnail gets 45 px padding and the capture button 15 px.
			int paddingThumb = (int) (15 * dm.density);
			int paddingCapture = (int) (5 * dm.density);
			iv_camera_capture.setPadding(paddingCapture, paddingCapture, paddingCapture, paddingCapture);
			iv_photo_thumb.setPadding(paddingThumb, paddingThumb, paddingThumb, paddingThumb);
		}
		initChangeCameraMode();
		initPhotoThumb();
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.iv_face_tracking) {
					if (v.isSelected()) {
						faceTrackingStop();
					} else {
						faceTrackingStart();
					}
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
		// One second after setup, face tracking starts if the dock is connected; onStop cancels it
		// if still pending.
		mHandler.postDelayed(autoOpeonFaceTrackingRunable,1000);
	}

	private Runnable autoOpeonFaceTrackingRunable = new Runnable() {
		@Override
		public void run() {
			if(mBLEDeviceSearch.getDockBLEClient().isConnect) faceTrackingStart();
		}
	};
	/**
	 * Reads the saved seconds, and setTimerView pushes them to the face control and overlay.
	 */
	private void initCountDownTimer() {
		timerMode = SettingUtil.getTimerSec(this);
		setTimerView();
	}

	/************** 倒數計時 設定 ******************/
	private void switchTimer() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Cycles 0, 1, 2, 0; any unexpected value goes back to 0, and the result is saved.
				if (timerMode == 0) {
					timerMode = 1;
				} else if (timerMode == 1) {
					timerMode = 2;
				} else if (timerMode == 2) {
					timerMode = 0;
				} else {
					timerMode = 0;
				}
				setTimerView();
				SettingUtil.saveTimerSec(Main.this, timerMode);
			}
		});

	}

	private void setTimerView() {
		if (timerMode == 0) {
			iv_timer.setImageResource(R.drawable.allproj_magicwand_time_off);
		} else if (timerMode == 1) {
			iv_timer.setImageResource(R.drawable.allproj_magicwand_time_1);
		} else if (timerMode == 2) {
			iv_timer.setImageResource(R.drawable.allproj_magicwand_time_2);
		} else {
			iv_timer.setImageResource(R.drawable.allproj_magicwand_time_off);
			timerMode = 0;
		}
		// Both targets are optional, so this works before initFaceView as well.
		if(mStickFaceModeControl != null) {
			mStickFaceModeControl.setTimerSec(timerMode);
		}
		if(mMagicwandFaceView != null) {
			mMagicwandFaceView.setTimerSec(timerMode);
		}
	}

	/************************ 切換鏡頭 **********************/
	private void switchCamera() {
		mCameraView.changeCameraFacing();
		// The flash icon is disabled and hidden for the front camera and restored for the back
		// one.
		if (mCameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			iv_flashLight.setEnabled(false);
			iv_flashLight.setAlpha(0.2f);
			iv_flashLight.setVisibility(View.INVISIBLE);
		} else {
			iv_flashLight.setEnabled(true);
			iv_flashLight.setAlpha(1.0f);
			iv_flashLight.setVisibility(View.VISIBLE);
		}
	}

	/************************** 設定閃光燈 *****************************/
	private void flashLightClick() {
		// Cycles 1, 2, 3, 1, then updates the icon and passes the mode to the camera.
		if (flashMode == 1) {
			flashMode = 2;
		} else if (flashMode == 2) {
			flashMode = 3;
		} else if (flashMode == 3) {
			flashMode = 1;
		}
		setFlashLightView();
		mCameraView.setFlashLightMode(flashMode);
	}

	/******************* 最近拍攝的縮圖點擊事件 **********************/
	private void photoThumbClick() {}

	private void setFlashLightView() {
		if (flashMode == 1) {
			iv_flashLight.setImageResource(R.drawable.allproj_magicwand_flash_auto);
		} else if (flashMode == 2) {
			iv_flashLight.setImageResource(R.drawable.allproj_magicwand_flash_on);
		} else if (flashMode == 3) {
			iv_flashLight.setImageResource(R.drawable.allproj_magicwand_flash_off);

		}
	}

	/************** 初始化最近拍攝的縮圖 *********************/
	private void initPhotoThumb() {
		// When no last picture is found the current thumbnail stays; onRestart calls this again.
		Bitmap bitmap = Utils.getLastTakenPic();
		if (bitmap != null) iv_photo_thumb.setImageBitmap(bitmap);
	}
	/********* 初始化閃光燈 *************/
	private void initFlashLight() {
		// The flash control starts hidden whatever the camera; switchCamera or stopVideo reveals
		// it.
		iv_flashLight.setEnabled(false);
		iv_flashLight.setVisibility(View.INVISIBLE);
		flashMode = Utils.getFlashMode(this);
		setFlashLightView();
	}

	/*************** 拍攝相片 ***************/
	private void capturePicture() {
		runOnUiThread(new Runnable() {
			public void run() {
				// With no timer the shutter animation plays now; otherwise the stopCount callback
				// plays it when the countdown ends.
				if (timerMode == 0) {
					shutterAnimation();
				}
				capturePhoto(1);
			}
		});
	}

	/**********************立即拍攝相片 **********************/
	private void immediatelyCapturePicture() {
		runOnUiThread(new Runnable() {
			public void run() {
				shutterAnimation();
				// Bypasses the face mode control and the timer and captures directly.
				mCameraView.captureImage();
			}
		});
	}

	// 快门动画
	private void shutterAnimation() {
		ImageView fadeView = (ImageView) findViewById(R.id.fadeView);
		AnimatorUtils.shutterAnimation(this,fadeView);
	}

	@SuppressLint({ "InflateParams", "NewApi" })
	private void initFaceView() {
		// The overlay is added on top of the existing content and fills it.
		View content = LayoutInflater.from(this).inflate(R.layout.allproj_magicwand_facearea, null);
		FrameLayout.LayoutParams mContentParas = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		mContentParas.gravity = Gravity.CENTER;
		addContentView(content, mContentParas);
		mMagicwandFaceView = (MagicWandFaceView) content.findViewById(R.id.magicwand_faceView);
		mMagicwandFaceView.setAcoustoOptical(mAcoustoOptical);
		TextView faceCaptureTxt = (TextView) content.findViewById(R.id.tv_facecapture);
		Utils.initBoldTextView(faceCaptureTxt);
		ImageView faceCaptureImg = (ImageView) content.findViewById(R.id.iv_facecapture);
		int paddingImg ;
		// Padding is 8% of the longer screen side, e.g. 1920 px gives 153 px.
		if(dm.widthPixels > dm.heightPixels){
			 paddingImg = (int) (dm.widthPixels * 0.08f);
		}else{
			 paddingImg = (int) (dm.heightPixels * 0.08f);		
		}
		 faceCaptureImg.setPadding(paddingImg, paddingImg, paddingImg, paddingImg);
		mMagicwandFaceView.setCameraView(mCameraView);
		mMagicwandFaceView.setBLEDevice(mBLEDeviceSearch);
		mMagicwandFaceView.setCaptureTxt(faceCaptureTxt);
		mMagicwandFaceView.setCaptureImg(faceCaptureImg);

		mCameraView.setFaceDetectionAction(new CameraView.FaceDetectionAction() {
			@Override
			public void onFace(Camera.Face[] mFaces, Camera camera) {
				// Every face detection frame goes to the overlay together with the current
				// tracking state.
				mMagicwandFaceView.display(mFaces, camera,isTracking());
			}
		});
		initFaceModeControl();
	}

	private void initChangeCameraMode() {
		iv_photo.setSelected(true);
		iv_video.setSelected(false);
		iv_camera_capture.setImageResource(R.drawable.allproj_magicwand_take);
	}

	private void startVideo() {
		// Controls are hidden at once, but recording starts 500 ms later, and only then is
		// startTime set.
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
				// Removing first keeps a second start from running two tickers.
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

	private Runnable videoUpdateTimer = new Runnable() {
		public void run() {
			// The date pattern formats in UTC. Elapsed time of 24 hours or more wraps back to 00
			// in the hours field.
			Long spentTime = System.currentTimeMillis() - startTime;
			// Example: 3,725,000 ms elapsed shows 01:02:05; each tick also blinks the record icon
			// and reposts itself one second later.
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
			// 以 UTC 格式化，讓經過的毫秒數以 GMT0 的 00:00:00 起算
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date(spentTime);
			String str = df.format(date);
			videoTxt.setText(str);
			if(videoIcon.getVisibility()==View.VISIBLE){
				videoIcon.setVisibility(View.INVISIBLE);
			}else{
				videoIcon.setVisibility(View.VISIBLE);
			}
			mVideoHandler.postDelayed(this, 1000);
		}
	};

	private void initVideoView() {
		videoAreaLay = (RotateLayout) findViewById(R.id.videoLay);
		videoIcon = (ImageView) findViewById(R.id.iv_videoIcon);
		videoTxt = (TextView) findViewById(R.id.tv_videoTxt);
	}

	private void stopVideo() {
		// Stop is ignored unless more than 2000 ms have passed since recording began, so a tap
		// within about 2.5 s of pressing record does nothing.
		Long videoTime = startTime == null ? 0L : System.currentTimeMillis() - startTime;
		if (videoTime > 2000){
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
			// The flash control returns only for the back camera.
			if (mCameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
				iv_flashLight.setVisibility(View.VISIBLE);
			}
		}
	}

	private void videoUIGone() {
		// The ticker must be removed or it keeps reposting itself.
		mVideoHandler.removeCallbacks(videoUpdateTimer);// 停止计时器
		videoAreaLay.setVisibility(View.GONE);
	}

	private void initGestureListener() {
		mCameraGe = new MyCameraOnGestureListener();
		// Top-to-bottom and right-to-left flings go to video mode, left-to-right and bottom-to-top
		// go to photo mode.
		mCameraGe.setPreviewMoveAction(new MyCameraOnGestureListener.PreviewMoveAction() {
			@Override
			public void topToBottomFling() {
				if (mode != VIDEO) {
					changeMode();
				}
			}

			@Override
			public void rightToLeftFling() {
				if (mode != VIDEO) {
					changeMode();
				}
			}

			@Override
			public void leftToRightFling() {
				if (mode != PIC) {
					changeMode();
				}
			}

			@Override
			public void bottomToTopFling() {
				if (mode != PIC) {
					changeMode();
				}
			}
		});

		final GestureDetector mGestureDetector = new GestureDetector(mCameraGe);
		// The detector receives the camera view's touches through this wrapper listener.
		MyCameraOnTouchListener cameraTouch = new MyCameraOnTouchListener(mGestureDetector);
		mCameraView.setOnTouchListener(cameraTouch);
	}

	private void changeMode() {
		// Entering video mode makes the bars translucent (alpha 0x33), hides the tracking icon and
		// stops tracking; photo mode restores opaque black bars and the icons.
		if (mode == PIC) {
			iv_camera_capture.setImageResource(R.drawable.allproj_magicwand_record);
			mode = VIDEO;
			leftLinLay.setBackgroundColor(0x33000000);
			rightLinLay.setBackgroundColor(0x33000000);
			iv_face_tracking.setVisibility(View.INVISIBLE);
			iv_photo.setSelected(false);
			iv_video.setSelected(true);
			faceTrackingStop();
		} else {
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

	private void checkBLEConnect() {
		// Without a dock client neither the icon nor the handlers change; with one, the icon
		// follows the link state and handlers are installed.
		if (mDockClient != null) {
			if (mDockClient.isConnect) {
				iv_bt.setSelected(true);
			} else {
				iv_bt.setSelected(false);
			}
			setMsgAction();
		}
	}

	@Override
	public void onBackPressed() {
		// The system brightness is restored before the screen closes, as on every exit path here.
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
		// Stops orientation callbacks while hidden; onResume enables them again.
		mOrientationEventListener.disable();
	}

	private void allRelease() {
		// Uses the BLE search and camera view, so it must run before paramRelease nulls them.
		logInfo("所有功能關閉");
		if (mBLEDeviceSearch != null)
			mBLEDeviceSearch.dockBLEDisconnect();
		if (mCameraView != null)
			mCameraView.closeRecordLocation();
		setContentView(new View(this));
	}

	@Override
	public void onRestart() {
		super.onRestart();
		logInfo("onRestart");
		// Refreshes the thumbnail and the dock state, e.g. after returning from the Connect
		// screen.
		initPhotoThumb();
		checkBLEConnect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		logInfo("onStop");
		if (mHandler != null) {
			// Drops pending dialog dismissals and the delayed tracking start; mVideoHandler is not
			// touched.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		logInfo("onResume");
		// A device that cannot report orientation shows a toast and closes the screen.
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		} else {
			CustomerToast.initShow(this, "Can't DetectOrientation", 0,ui_rotation);
			recoverySystemLightness();
			finish();
		}
		// Rotation is reapplied on every resume, which also resends the dock orientation.
		layoutUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logInfo("onDestroy");
		// allRelease runs before the references are nulled in paramRelease.
		allRelease();
		mSoundEffectManage.release();
		paramRelease();
	}

	private void paramRelease() {
		// Drops view and helper references after release so they no longer hold the destroyed
		// activity's objects.
		dm = null;
		mCameraView = null;
		leftLinLay = null;
		iv_bt = iv_volume = iv_timer = iv_switch_camera = iv_flashLight = iv_face_tracking = iv_camera_capture = iv_photo_thumb = null;
		rightLinLay = null;
		remoteCaptureTxt = null;
		mHandler = null;
		mMagicwandFaceView = null;
		mFaceTrackingRotateDialog = null;
		mBLEDeviceSearch = null;
		mDockClient = null;
		setContentView(new View(this));
		System.gc();
		System.runFinalization();
	}

	private void logInfo(String msg) {
		// Every message is logged at debug level under TAG.
		Log.d(TAG, msg);
	}

}
