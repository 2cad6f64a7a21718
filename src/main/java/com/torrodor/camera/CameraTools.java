/*
 * Static helpers for an android.hardware.Camera, plus a small instance part for touch focus. The
 * static methods convert display units and read the largest picture size of cameras as megapixels.
 * They also log parameter details and choose preview and picture sizes by aspect ratio, by
 * container size or by a stored quality level. Most setters read Camera.Parameters, change them
 * and write them back with one setParameters call. The instance path is focusOnTouch: it turns a
 * touch into focus and metering rectangles through calculateFocusRect and getResolution, then
 * starts an autofocus that reports to the autoFocusCallback field.
 */
package com.torrodor.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CameraProfile;
import android.media.MediaScannerConnection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;

import com.torrodor.lib.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraTools {
	/**
	 * Receives the result of every autofocus started by focusOnTouch on this instance; it is built
	 * with this instance.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new CameraToolsAutoFocusCallback(
			this);// 自動對焦Callback

	// 取得螢幕DisplayMetrics
	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm;
	}

	// 將dp轉換為pixels
	public static float dp2px(Context context, float dp) {
		DisplayMetrics dm = getDisplayMetrics(context);
		// Math.round gives a whole pixel count, returned as a float; for example 16.5 dp at
		// density 2.0 becomes 33.
		return Math.round(dm.density * dp);
	}

	// 將pixels轉換為dp
	public static float px2dp(Context context, float px) {
		DisplayMetrics dm = getDisplayMetrics(context);
		// Rounds to a whole dp value; 45 px at density 3.0 gives 15.
		return Math.round(px / dm.density);
	}

	// 將sp轉換為pixels
	public static float sp2px(Context context, float sp) {
		DisplayMetrics dm = getDisplayMetrics(context);
		// scaledDensity includes the user's font scale, so the same sp gives more pixels when
		// larger text is chosen.
		return Math.round(dm.scaledDensity * sp);
	}

	// 將pixels轉換為sp
	public static float px2sp(Context context, float px) {
		DisplayMetrics dm = getDisplayMetrics(context);
		return Math.round(px / dm.scaledDensity);
	}

	// 取得螢幕寬度pixels
	public static int getScreenWidthPx(Context context) {
		DisplayMetrics dm = getDisplayMetrics(context);
		return dm.widthPixels;
	}

	// 取得螢幕高度pixels
	public static int getScreenHeightPx(Context context) {
		DisplayMetrics dm = getDisplayMetrics(context);
		return dm.heightPixels;
	}

	// 取得前鏡頭百萬像素
	@SuppressWarnings("deprecation")
	public static float getFrontCameraInMp() {
		// 鏡頭畫素計算
		int nmbOfCams = android.hardware.Camera.getNumberOfCameras();
		// mp and MegaPixels carry over from one camera to the next, so with several front cameras
		// the result is the largest size among all of them; -1 comes back when no front camera
		// exists or none lists a picture size.
		long mp = -1;
		float MegaPixels = -1;
		for (int i = 0; i < nmbOfCams; i++) {
			android.hardware.Camera.CameraInfo inf = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(i, inf);
			if (inf.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Each matching camera is opened only long enough to read its parameters and is
				// released below; Camera.open throws if another client holds that camera.
				android.hardware.Camera camera = android.hardware.Camera.open(i);
				Camera.Parameters params = camera.getParameters(); // 取參數
				// 查詢這台手機能夠使用哪些像素儲存
				for (int k = 0; k < params.getSupportedPictureSizes().size(); k++) {
					int tempMp = params.getSupportedPictureSizes().get(k).width
							* params.getSupportedPictureSizes().get(k).height;
					// 轉換以百萬像素方式顯示
					if (tempMp > mp) {
						mp = tempMp;
						// The pixel count is divided by 1024000, so 4000x3000 (12,000,000 pixels)
						// gives about 11.72.
						MegaPixels = mp / 1024000F;
					}
				}
				camera.release();
			}
		}
		return MegaPixels;
	}

	// 取得後鏡頭百萬像素
	@SuppressWarnings("deprecation")
	public static float getBackCameraInMp() {
		// 鏡頭畫素計算
		int nmbOfCams = android.hardware.Camera.getNumberOfCameras();
		// Same scan as the front-camera version, filtered to back-facing cameras; -1 means none
		// was found or none listed a size.
		long mp = -1;
		float MegaPixels = -1;
		for (int i = 0; i < nmbOfCams; i++) {
			android.hardware.Camera.CameraInfo inf = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(i, inf);
			if (inf.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
				android.hardware.Camera camera = android.hardware.Camera.open(i);
				Camera.Parameters params = camera.getParameters(); // 取參數
				// 查詢這台手機能夠使用哪些像素儲存
				for (int k = 0; k < params.getSupportedPictureSizes().size(); k++) {
					int tempMp = params.getSupportedPictureSizes().get(k).width
							* params.getSupportedPictureSizes().get(k).height;
					// 轉換以百萬像素方式顯示
					if (tempMp > mp) {
						mp = tempMp;
						MegaPixels = mp / 1024000F;
					}
				}
				camera.release();
			}
		}
		return MegaPixels;
	}

	// 取得編號0鏡頭的百萬像素
	@SuppressWarnings("deprecation")
	public static float getBackCameraResolutionInMp() {
		long mp = -1;
		Camera.getCameraInfo(0, new Camera.CameraInfo());
		// Opens camera id 0 directly, whatever its facing, and takes the largest supported picture
		// area in the same megapixel unit as the scans above.
		Camera camera = Camera.open(0);
		Camera.Parameters params = camera.getParameters(); // 取參數
		float MegaPixels = -1;
		for (int k = 0; k < params.getSupportedPictureSizes().size(); k++) {
			int tempMp = params.getSupportedPictureSizes().get(k).width
					* params.getSupportedPictureSizes().get(k).height;
			if (tempMp > mp) {
				mp = tempMp;
				MegaPixels = mp / 1024000F;
			}
		}
		camera.release();
		return MegaPixels;
	}

	// 取得編號1鏡頭的百萬像素
	@SuppressWarnings("deprecation")
	public static float getFrontCameraResolutionInMp() {
		long mp = -1;
		Camera.getCameraInfo(1, new Camera.CameraInfo());
		// Requires a device with at least two cameras, since id 1 is opened directly and its
		// facing is not checked.
		Camera camera = Camera.open(1);
		Camera.Parameters params = camera.getParameters(); // 取參數
		float MegaPixels = -1;
		for (int k = 0; k < params.getSupportedPictureSizes().size(); k++) {
			int tempMp = params.getSupportedPictureSizes().get(k).width
					* params.getSupportedPictureSizes().get(k).height;
			if (tempMp > mp) {
				mp = tempMp;
				MegaPixels = mp / 1024000F;
			}
		}
		camera.release();
		return MegaPixels;
	}

	public static void takeSnapAnim(View v) {
		// 拍照訊號透明效果
		AnimationSet as = new AnimationSet(true);
		// Fades the view from transparent to opaque over 200 ms after a 100 ms delay; fill-before
		// holds alpha 0 during the delay, and without fill-after the view returns to its normal
		// state when the animation ends.
		AlphaAnimation aa1 = new AlphaAnimation(0.0f, 1.0f);
		aa1.setDuration(200);
		aa1.setStartOffset(100);
		as.addAnimation(aa1);
		as.setFillBefore(true);
		as.setFillAfter(false);
		v.startAnimation(as);
	}

	// Get the JPEG quality of the profile for the given quality level
	// and set it in Camera.Parameters.
	public static void setJpegQuality(Camera camera, int quality) {
		Camera.Parameters cameraParameters = camera.getParameters();
		// CameraProfile maps the quality level to the JPEG quality of the back-facing camera.
		cameraParameters.setJpegQuality(CameraProfile
				.getJpegEncodingQualityParameter(quality));
		camera.setParameters(cameraParameters);
	}

	public static void scanFile(Activity activity, File filename) {
		// Null MIME types let the scanner infer the type from the file extension; the listener,
		// built with the activity, is told when the scan completes.
		MediaScannerConnection.scanFile(activity, new String[] { filename
				.getAbsolutePath() }, null, new MediaScanCompletedListener(
				activity));
	}

	// 設定預覽大小
	public static void setPreviewSize(Camera camera, int width, int height) {
		// The preview is stopped before the size change and restarted after setParameters, so the
		// restarted preview runs at the new size.
		camera.stopPreview();
		Camera.Parameters cameraParameters = camera.getParameters();
		cameraParameters.setPreviewSize(width, height);
		camera.setParameters(cameraParameters);
		camera.startPreview();
	}

	// 取得SceneMode支援列表
	public static void getSupportSceneModes(Camera.Parameters cameraParameters) {
		List<String> supportSceneModes = cameraParameters
				.getSupportedSceneModes();
		// A null list is treated as empty, so nothing is logged on a device that reports no scene
		// modes.
		int size = (supportSceneModes == null) ? 0 : supportSceneModes.size();
		for (int i = 0; i < size; i++) {
			DebugLog.logShow("supportSceneModes:"
					+ supportSceneModes.get(i));
		}
	}

	// 設定錄影預設
	public static void setRecordingHint(Camera.Parameters recordingCameraParameters) {
		// Only changes the given Parameters object; the caller must pass it to setParameters for
		// the change to reach the camera, as setVideoPreview does.
		recordingCameraParameters.setRecordingHint(true);
		// Stabilization is requested only where the device reports support; other devices are left
		// as they were.
		if (recordingCameraParameters.isVideoStabilizationSupported()) {
			recordingCameraParameters.setVideoStabilization(true);
		}
	}

	// 顯示預覽fps範圍
	public static void showPreviewFps(
			List<int[]> cameraParameterPreviewFpsRanges) {
		// Each entry is an int array of range bounds, logged one value per line with a blank line
		// between ranges; the Camera API scales fps by 1000, so 30 fps appears as 30000.
		for (int i = 0; i < cameraParameterPreviewFpsRanges.size(); i++) {
			int[] singleFps = cameraParameterPreviewFpsRanges.get(i);
			for (int j = 0; j < singleFps.length; j++) {
				DebugLog.logShow("Fps:" + singleFps[j]);
			}
			DebugLog.logShow("   ");
		}
	}

	// 顯示相片大小的資訊
	public static void showPictureSizeInfo(
			ArrayList<Camera.Size> pictureSizeQuality) {
		if (pictureSizeQuality != null && pictureSizeQuality.size() > 0) {
			for (int i = 0; i < pictureSizeQuality.size(); i++) {
				Camera.Size tmpSize = pictureSizeQuality.get(i);
				DebugLog.logShow("pictureSizeQuality:" + tmpSize.width + " "
						+ tmpSize.height);
			}
		}
	}

	// 取得ISO資訊
	public static void getCameraISO(Camera camera) {
		if (camera != null) {
			String iso_key = null;
			// flatten() gives the whole parameter set as key=value pairs separated by semicolons;
			// the four branches look for different key names of the supported ISO list, each
			// paired with the key that holds the current ISO value.
			String isoValues_str = camera.getParameters().flatten();
			String[] isoValues = null;
			// nv-picture-iso-values also contains the text iso-values, so it is excluded here and
			// handled by the last branch.
			if (isoValues_str.contains("iso-values")
					&& !isoValues_str.contains("nv-picture-iso-values")) {
				iso_key = "iso";
				// For text ending in iso-values=auto,100,200;iso=auto, this cut starts at
				// iso-values, the next one drops everything through the equals sign, and cutting
				// at the semicolon leaves auto,100,200, which splits into three entries.
				isoValues_str = isoValues_str.substring(isoValues_str
						.indexOf("iso-values"));
				isoValues_str = isoValues_str.substring(isoValues_str
						.indexOf("=") + 1);
				if (isoValues_str.contains(";"))
					isoValues_str = isoValues_str.substring(0,
							isoValues_str.indexOf(";"));
				isoValues = isoValues_str.split(",");
			} else if (isoValues_str.contains("iso-mode-values")) {
				iso_key = "iso";
				isoValues_str = isoValues_str.substring(isoValues_str
						.indexOf("iso-mode-values"));
				isoValues_str = isoValues_str.substring(isoValues_str
						.indexOf("=") + 1);
				if (isoValues_str.contains(";"))
					isoValues_str = isoValues_str.substring(0,
							isoValues_str.indexOf(";"));
				isoValues = isoValues_str.split(",");
			} else if (isoValues_str.contains("iso-speed-values")) {
				iso_key = "iso-speed";
				isoValues_str = isoValues_str.substring(isoValues_str
						.indexOf("iso-speed-values"));
				isoValues_str = isoValues_str.substring(isoValues_str
						.indexOf("=") + 1);
				if (isoValues_str.contains(";"))
					isoValues_str = isoValues_str.substring(0,
							isoValues_str.indexOf(";"));
				isoValues = isoValues_str.split(",");
			} else if (isoValues_str.contains("nv-picture-iso-values")) {
				iso_key = "nv-picture-iso";
				isoValues_str = isoValues_str.substring(isoValues_str
						.indexOf("nv-picture-iso-values"));
				isoValues_str = isoValues_str.substring(isoValues_str
						.indexOf("=") + 1);
				if (isoValues_str.contains(";"))
					isoValues_str = isoValues_str.substring(0,
							isoValues_str.indexOf(";"));
				isoValues = isoValues_str.split(",");
			}

			// iso_key is set only in the branches that also fill isoValues, so a non-null key
			// means the array can be printed; the current value is read back under that key.
			if (iso_key != null) {
				DebugLog.logShow("iso_keyword:"
						+ camera.getParameters().get(iso_key));
				for (int i = 0; i < isoValues.length; i++) {
					DebugLog.logShow("isoValues:" + isoValues[i]);
				}
			} else {
				DebugLog.logShow("iso not supported in a known way");
			}
		}
	}

	// 取得相機參數資訊
	public static void getCameraInfo(Camera camera) {
		if (camera != null) {
			// Each getter reads getParameters again; the values are only logged and nothing is
			// changed.
			DebugLog.logShow("getAntibanding:"
					+ camera.getParameters().getAntibanding());

			// for color
			DebugLog.logShow("getColorEffect:"
					+ camera.getParameters().getColorEffect());

			// for exposure
			DebugLog.logShow("getExposureCompensation:"
					+ camera.getParameters().getExposureCompensation());
			DebugLog.logShow("getMinExposureCompensation:"
					+ camera.getParameters().getMinExposureCompensation());
			DebugLog.logShow("getMaxExposureCompensation:"
					+ camera.getParameters().getMaxExposureCompensation());
			DebugLog.logShow("getExposureCompensationStep:"
					+ camera.getParameters().getExposureCompensationStep());

			// for white balance
			DebugLog.logShow("getWhiteBalance:"
					+ camera.getParameters().getWhiteBalance());
		}
	}

	// 設定預覽大小
	public static void setPreviewSizeQuality(Activity activity, Camera camera) {
		// The Picture_Quality preference comes from the same FieBot_Integration file that
		// setCameraPreviewQuality reads.
		SharedPreferences settingSP = activity.getSharedPreferences(
				"FieBot_Integration", Activity.MODE_PRIVATE);
		Camera.Parameters mCameraParameters = camera.getParameters();
		List<Camera.Size> previewSizes = mCameraParameters
				.getSupportedPreviewSizes();

		/* for resolution */
		// 先取得現行預設的分辨率
		DebugLog.logShow("width:" + mCameraParameters.getPreviewSize().width
				+ " height:" + mCameraParameters.getPreviewSize().height);

		float Aspectratio = 4F / 3F;
		ArrayList<Camera.Size> previewSizeQuality = new ArrayList<Camera.Size>();
		int tempv, tempq;
		tempv = tempq = 0;
		// Floor of 320x240. Because every kept size is exactly 4:3, the largest width and largest
		// height come from the same size. With no 4:3 size at all, the largest supported preview
		// size is set instead.
		int masPreviewWidth = 320;
		int masPreviewHeigth = 240;
		for (int i = 0; i < previewSizes.size(); i++) {
			Camera.Size tmpSize = previewSizes.get(i);
			// Only exact 4:3 float ratios pass: 640x480 gives the same float as 4f/3f and is kept,
			// while 1280x720 is dropped.
			if (((float) tmpSize.width / (float) tmpSize.height) == Aspectratio) {
				tempv = tmpSize.width;
				tempq = tmpSize.height;
				if (masPreviewWidth <= tempv)
					masPreviewWidth = tempv;
				if (masPreviewHeigth <= tempq)
					masPreviewHeigth = tempq;
				// Kept sizes stay in the order the camera listed them, so index 0, 1 and 2 below
				// mean first, second and third in that order, not necessarily largest to smallest.
				previewSizeQuality.add(tmpSize);
			}
		}
		// 已經整理好最適合拍攝的相機大小了,寫出來吧.
		for (int i = 0; i < previewSizeQuality.size(); i++) {
			Camera.Size tmpSize = previewSizeQuality.get(i);
			DebugLog.logShow("previewSizeQuality:" + tmpSize.width + " "
					+ tmpSize.height);
		}

		// When two or more sizes qualify, a value other than 0, 1 or 2 matches no branch, and the
		// preview size is left as it was.
		int PIC = settingSP.getInt("Picture_Quality", 0); // 0為高,1為中,2為低
		if (previewSizeQuality.size() >= 3) { // 代表容許3種或以上的大小

			if (PIC == 0) {
				// 找符合比例要求的最高解析度給相機
				DebugLog.logShow("previewSizeQuality_PIC_HIGH "
						+ previewSizeQuality.get(0).width + " "
						+ previewSizeQuality.get(0).height);
				mCameraParameters.setPreviewSize(
						previewSizeQuality.get(0).width,
						previewSizeQuality.get(0).height);
			} else if (PIC == 1) {
				// 找符合比例要求的中解析度給相機
				DebugLog.logShow("previewSizeQuality_PIC_MEDIUM "
						+ previewSizeQuality.get(1).width + " "
						+ previewSizeQuality.get(1).height);
				mCameraParameters.setPreviewSize(
						previewSizeQuality.get(1).width,
						previewSizeQuality.get(1).height);
			} else if (PIC == 2) {
				// 找符合比例要求的低解析度給相機
				DebugLog.logShow("previewSizeQuality_PIC_LOW "
						+ previewSizeQuality.get(2).width + " "
						+ previewSizeQuality.get(2).height);
				mCameraParameters.setPreviewSize(
						previewSizeQuality.get(2).width,
						previewSizeQuality.get(2).height);
			}
		} else if (previewSizeQuality.size() == 2) { // 容許2種大小
			// With exactly two kept sizes, high quality uses the tracked maximum instead of index
			// 0, and medium and low take the two list entries.
			if (PIC == 0) {
				// 找符合比例要求的最高解析度給相機
				DebugLog.logShow("previewSizeQuality_PIC_HIGH " + masPreviewWidth
						+ " " + masPreviewHeigth);
				mCameraParameters.setPreviewSize(masPreviewWidth,
						masPreviewHeigth);
			} else if (PIC == 1) {
				// 找符合比例要求的中解析度給相機
				DebugLog.logShow("previewSizeQuality_PIC_MEDIUM "
						+ previewSizeQuality.get(0).width + " "
						+ previewSizeQuality.get(0).height);
				mCameraParameters.setPreviewSize(
						previewSizeQuality.get(0).width,
						previewSizeQuality.get(0).height);
			} else if (PIC == 2) {
				// 找符合比例要求的低解析度給相機
				DebugLog.logShow("previewSizeQuality_PIC_LOW "
						+ previewSizeQuality.get(1).width + " "
						+ previewSizeQuality.get(1).height);
				mCameraParameters.setPreviewSize(
						previewSizeQuality.get(1).width,
						previewSizeQuality.get(1).height);
			}
		} else { // 連適合的大小都沒有,讓他使用最大解析度吧
			DebugLog.logShow("previewSizeQuality_max");
			// With one kept size the tracked maximum is used, never below 320x240; with none, the
			// loop compares width times height, so 1920x1080 (2,073,600) beats 1280x720 (921,600).
			if (previewSizeQuality.isEmpty()) {
				masPreviewWidth = masPreviewHeigth = 0;
				for (Camera.Size tmpSize : previewSizes) {
					if (tmpSize.width * tmpSize.height > masPreviewWidth * masPreviewHeigth) {
						masPreviewWidth = tmpSize.width;
						masPreviewHeigth = tmpSize.height;
					}
				}
			}
			mCameraParameters.setPreviewSize(masPreviewWidth,
					masPreviewHeigth);
		}

		// now set camera parameter
		camera.setParameters(mCameraParameters);
	}

	// 設定預覽畫質
	public static void setCameraPreviewQuality(Activity activity, Camera camera,
			Camera.Parameters cameraParameters,
			ArrayList<Camera.Size> previewSizeQuality, int masPreviewWidth,
			int masPreviewHeigth, boolean setAutoContinueFocus) {
		// Makes the same quality-level choice as setPreviewSizeQuality, but on a size list,
		// maximum and Parameters the caller has already prepared; with fewer than two sizes it
		// sets masPreviewWidth by masPreviewHeigth as given and searches nothing itself.
		if (camera != null) {
			SharedPreferences settingSP = activity.getSharedPreferences(
					"FieBot_Integration", Activity.MODE_PRIVATE);
			DebugLog.logShow("setCameraPreviewQuality");
			// 已經整理好最適合拍攝的相機大小了,寫出來吧.
			for (int i = 0; i < previewSizeQuality.size(); i++) {
				Camera.Size tmpSize = previewSizeQuality.get(i);
				DebugLog.logShow("previewSizeQuality:" + tmpSize.width + " "
						+ tmpSize.height);
			}

			int PIC = settingSP.getInt("Picture_Quality", 0); // 0為高,1為中,2為低
			if (previewSizeQuality.size() >= 3) { // 代表容許3種或以上的大小

				if (PIC == 0) {
					// 找符合比例要求的最高解析度給相機
					DebugLog.logShow("previewSizeQuality_PIC_HIGH "
							+ previewSizeQuality.get(0).width + " "
							+ previewSizeQuality.get(0).height);
					cameraParameters.setPreviewSize(
							previewSizeQuality.get(0).width,
							previewSizeQuality.get(0).height);
				} else if (PIC == 1) {
					// 找符合比例要求的中解析度給相機
					DebugLog.logShow("previewSizeQuality_PIC_MEDIUM "
							+ previewSizeQuality.get(1).width + " "
							+ previewSizeQuality.get(1).height);
					cameraParameters.setPreviewSize(
							previewSizeQuality.get(1).width,
							previewSizeQuality.get(1).height);
				} else if (PIC == 2) {
					// 找符合比例要求的低解析度給相機
					DebugLog.logShow("previewSizeQuality_PIC_LOW "
							+ previewSizeQuality.get(2).width + " "
							+ previewSizeQuality.get(2).height);
					cameraParameters.setPreviewSize(
							previewSizeQuality.get(2).width,
							previewSizeQuality.get(2).height);
				}
			} else if (previewSizeQuality.size() == 2) { // 容許2種大小
				if (PIC == 0) {
					// 找符合比例要求的最高解析度給相機
					DebugLog.logShow("previewSizeQuality_PIC_HIGH "
							+ masPreviewWidth + " " + masPreviewHeigth);
					cameraParameters.setPreviewSize(masPreviewWidth,
							masPreviewHeigth);
				} else if (PIC == 1) {
					// 找符合比例要求的中解析度給相機
					DebugLog.logShow("previewSizeQuality_PIC_MEDIUM "
							+ previewSizeQuality.get(0).width + " "
							+ previewSizeQuality.get(0).height);
					cameraParameters.setPreviewSize(
							previewSizeQuality.get(0).width,
							previewSizeQuality.get(0).height);
				} else if (PIC == 2) {
					// 找符合比例要求的低解析度給相機
					DebugLog.logShow("previewSizeQuality_PIC_LOW "
							+ previewSizeQuality.get(1).width + " "
							+ previewSizeQuality.get(1).height);
					cameraParameters.setPreviewSize(
							previewSizeQuality.get(1).width,
							previewSizeQuality.get(1).height);
				}
			} else { // 連適合的大小都沒有,讓他使用最大解析度吧
				DebugLog.logShow("previewSizeQuality_max");
				cameraParameters.setPreviewSize(masPreviewWidth,
						masPreviewHeigth);
			}
			// 有需要的話就設定連續對焦
			if (setAutoContinueFocus) {
				// The focus mode goes out in the same setParameters call as the preview size.
				cameraParameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			// now set camera parameter
			camera.setParameters(cameraParameters);
		}

	}

	/**
	 * Compensation is counted in steps: the EV offset is the index times AEStep, so index 2 with a
	 * step of 0.5 means +1 EV.
	 */
	public static void getExposureInfo(Camera.Parameters CameraParameters) {
		int maxAE = CameraParameters.getMaxExposureCompensation();
		int minEA = CameraParameters.getMinExposureCompensation();
		int currentEA = CameraParameters.getExposureCompensation();
		float AEStep = CameraParameters.getExposureCompensationStep();
		DebugLog.logShow("maxAE:" + maxAE);
		DebugLog.logShow("minAE:" + minEA);
		DebugLog.logShow("AEStep:" + AEStep);
		DebugLog.logShow("AE:" + currentEA);
	}

	public static void setMeteringAreas(Camera camera,
			List<Camera.Area> meteringAreas) {
		// 檢查引數
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			// Areas are applied only when the device supports at least one metering area;
			// otherwise the call changes nothing.
			if (parameters.getMaxNumMeteringAreas() > 0) {
				parameters.setMeteringAreas(meteringAreas);
				camera.setParameters(parameters);
				DebugLog.logShow("設定成功");
			}
		}

	}

	// 顯示測光區域資訊
	public static void getMeteringAreas(Camera camera) {
		// 檢查引數
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			// 如果最大支援區域大於0
			int supportMaxMeteringAreas = parameters.getMaxNumMeteringAreas();
			DebugLog.logShow("supportMaxMeteringAreas:" + supportMaxMeteringAreas);
			// Only the center of each area is logged, in the camera's -1000..1000 area
			// coordinates.
			if (supportMaxMeteringAreas > 0) {
				List<Camera.Area> meteringAreas = parameters.getMeteringAreas();

				for (int i = 0; i < meteringAreas.size(); i++) {
					Camera.Area tmpArea = meteringAreas.get(i);
					DebugLog.logShow("meteringAreas.rect.centerX():"
							+ tmpArea.rect.centerX());
					DebugLog.logShow("meteringAreas.rect.centerY():"
							+ tmpArea.rect.centerY());
					DebugLog.logShow("      ");
				}

			} else {
				DebugLog.logShow("不支援區域曝光");
			}
		}

	}

	/**
	 * Maps a screen point into camera area space, -1000 to 1000 on both axes, and builds a square
	 * around it with a side of 200 times coefficient. For a 1280x960 preview, a touch at (640,
	 * 480) gives center (0, 0); coefficient 1.0 yields (-100, -100, 100, 100) and 1.5 yields
	 * (-150, -150, 150, 150).
	 */
	private Rect calculateFocusRect(Camera camera, float x, float y,
			float coefficient) {
		final float focusFrameWidth = 200;
		int focusFrameCoefficient = Float.valueOf(focusFrameWidth * coefficient)
				.intValue();
		// Raw screen coordinates are divided by the current preview size, so the mapping treats
		// the preview as filling the screen in the orientation of that size.
		int centerX = (int) (x / getResolution(camera).width * 2000 - 1000);
		int centerY = (int) (y / getResolution(camera).height * 2000 - 1000);

		/**
		 * Compute focus frame coordinate 計算對焦框架座標
		 */
		int left = Math.min(clampFocusCoord(centerX - focusFrameCoefficient / 2),
				1000 - focusFrameCoefficient);
		// Left and top are clamped so that right and bottom, which are left and top plus the side
		// length, also stay within 1000.
		int top = Math.min(clampFocusCoord(centerY - focusFrameCoefficient / 2),
				1000 - focusFrameCoefficient);

		/**
		 * Projection on view area 對焦框架區域
		 */
		RectF rectF = new RectF(left, top, left + focusFrameCoefficient, top
				+ focusFrameCoefficient);

		/**
		 * Round the frame to an integer Rect
		 */
		return new Rect(Math.round(rectF.left), Math.round(rectF.top),
				Math.round(rectF.right), Math.round(rectF.bottom));
	}

	/**
	 * Limits a coordinate to -1000..1000; 1200 becomes 1000 and -1500 becomes -1000.
	 */
	private static int clampFocusCoord(int coordinate) {
		return (coordinate > 1000) ? 1000 : ((coordinate < -1000) ? -1000
				: coordinate);
	}

	/**
	 * Get current preview resolution
	 * 
	 * @return current resolution
	 */
	public Camera.Size getResolution(Camera camera) {
		// Reads the preview size on each call, so calculateFocusRect sees any size set since the
		// last call.
		return camera.getParameters().getPreviewSize();
	}

	public void focusOnTouch(Camera camera, MotionEvent event) {
		// The metering square is 1.5 times the side of the focus square, and both are centered on
		// the touch.
		final float meteringAreaCoefficient = 1.5f;
		Rect focusRect = calculateFocusRect(camera, event.getRawX(),
				event.getRawY(), 1.0f);
		Rect meteringRect = calculateFocusRect(camera, event.getRawX(),
				event.getRawY(), meteringAreaCoefficient);

		Camera.Parameters parameters = camera.getParameters();
		// Auto mode, where supported, is needed for the autoFocus call below to run a single focus
		// pass on the new areas.
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		if (parameters.getMaxNumFocusAreas() > 0) {
			List<Camera.Area> mylist = new ArrayList<Camera.Area>();
			// Weight 600 lies within the allowed 1..1000 range; with a single area there is no
			// other weight to compare it against.
			mylist.add(new Camera.Area(focusRect, 600));
			parameters.setFocusAreas(mylist);
		}

		if (parameters.getMaxNumMeteringAreas() > 0) {
			List<Camera.Area> mymeteringlist = new ArrayList<Camera.Area>();
			mymeteringlist.add(new Camera.Area(meteringRect, 600));
			parameters.setMeteringAreas(mymeteringlist);
		}
		// Any focus already running is cancelled before the new areas are written; then a single
		// new autofocus starts and reports to autoFocusCallback.
		camera.cancelAutoFocus();
		camera.setParameters(parameters);
		camera.autoFocus(autoFocusCallback);
	}

	/**
	 * Only CameraType 0 switches to torch mode; any other value leaves the flash untouched.
	 */
	public static void flashOn(int CameraType, Camera camera) {
		// 只有後鏡頭手電筒
		if (CameraType == 0) {
			// 取得參數設定
			Camera.Parameters p = camera.getParameters();
			// 設定閃光燈為手電筒模式
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			// 設定參數
			camera.setParameters(p);
		}

	}

	/**
	 * Only CameraType 0 turns the flash off; other values do nothing.
	 */
	public static void flashOff(int CameraType, Camera camera) {
		// 只有後鏡頭手電筒
		if (CameraType == 0) {
			// 取得參數設定
			Camera.Parameters p = camera.getParameters();
			// 設定閃光燈為禁止狀態
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			// 設定參數
			camera.setParameters(p);
		}
	}

	// 設定影片檢視大小
	public static void setVideoPreview(Camera camera,
			boolean setContinuousVideo, int previewWidth, int previewHeight) {
		// 檢查引數
		if (camera != null) {
			// Preview size, optional continuous-video focus, the recording hint and stabilization
			// all go to the camera in one setParameters call.
			DebugLog.logShow("VideoPreview " + previewWidth + " "
					+ previewHeight);
			Camera.Parameters cameraParameters = camera.getParameters();
			cameraParameters.setPreviewSize(previewWidth, previewHeight);
			if (setContinuousVideo) {
				cameraParameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			setRecordingHint(cameraParameters);
			camera.setParameters(cameraParameters);
		}
	}

	/**
	 * The tolerance is 0.05: a ratio of 1.3 counts as 4:3 (difference 0.033), while 16:9 at 1.778
	 * does not.
	 */
	private static boolean isAspectRatioMatch(Camera.Size size, float targetRatio) {
		float ratio = (float) size.width / (float) size.height;
		return Math.abs(ratio - targetRatio) < 0.05f;
	}

	private static List<Camera.Size> findBestSizes(ViewGroup container,
			List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes, // 找出最佳的圖片大小
			float targetRatio) {
		List<Camera.Size> retSizes = null;

		// 取得容器短邊
		int shortSideOfLayout = container.getHeight();
		int longSideOfLayout = container.getWidth();

		int baseline = shortSideOfLayout;
		Camera.Size bestPreviewSize = null;
		float minDiff = Float.MAX_VALUE;
		// first, find the preview size with the similar aspect ratio whose
		// width is nearest to baseline.
		for (Camera.Size szPres : previewSizes) {
			if (isAspectRatioMatch(szPres, targetRatio)) {
				// For a container 1080 high, 960x720 (difference 120) beats 1440x1080 (difference
				// 360); on a tie the earlier size stays.
				float diff = Math.abs(szPres.width - baseline);
				if (bestPreviewSize == null) {
					bestPreviewSize = szPres;
					minDiff = diff;
				} else if (diff < minDiff) {
					bestPreviewSize = szPres;
					minDiff = diff;
				}
			}
		}

		if (bestPreviewSize != null) {
			// second, find the picture with the largest size but not larger
			// than 1.5 times the layout area.
			Camera.Size bestPictureSize = null;
			// For a 1920x1080 container the cap is 3,110,400 pixels, so 2048x1536 (3,145,728) is
			// skipped and 1600x1200 (1,920,000) can be chosen.
			int maxArea = (int) (shortSideOfLayout * longSideOfLayout * 1.5);
			int maxVal = 0;
			for (Camera.Size szPics : pictureSizes) {
				if (isAspectRatioMatch(szPics, targetRatio)) {
					int pixelCount = szPics.width * szPics.height;
					if (pixelCount <= maxArea) {
						if (bestPreviewSize == null) {
							bestPictureSize = szPics;
							maxVal = pixelCount;
						} else if (pixelCount > maxVal) {
							bestPictureSize = szPics;
							maxVal = pixelCount;
						}
					}
				}
			}

			// The pair is returned only when both a preview size and a picture size matched;
			// otherwise null tells calculateSize that this ratio has no fit.
			if (bestPictureSize != null) {
				retSizes = new ArrayList<Camera.Size>();
				retSizes.add(bestPreviewSize);
				retSizes.add(bestPictureSize);
			}
		}

		return retSizes;
	}

	// 計算預覽與照片大小
	public static List<Camera.Size> calculateSize(Camera camera,
			ViewGroup container, List<Camera.Size> previewSizes,
			List<Camera.Size> pictureSizes) {
		// 1.3333等於4:3的狀況
		// 1.7777等於16:9的狀況
		List<Camera.Size> size_4_3 = findBestSizes(container, previewSizes,
				pictureSizes, 4f / 3f); // 取得適合的長寬比
		List<Camera.Size> size_16_9 = findBestSizes(container, previewSizes,
				pictureSizes, 16f / 9f);

		Camera.Size mPreSize = null;
		Camera.Size mPicSize = null;

		if (size_4_3 != null || size_16_9 != null) {
			if (size_4_3 != null && size_16_9 != null) { // 皆有滿足條件的話,選最大解析度的
				int last_4_3_PixelCount = size_4_3.get(
						1).width
						* size_4_3.get(1).height;
				int last_16_9_PixelCount = size_16_9.get(
						1).width
						* size_16_9.get(1).height;
				// Ties in picture pixel count go to 16:9.
				if (last_4_3_PixelCount > last_16_9_PixelCount) {
					mPreSize = size_4_3.get(0);
					mPicSize = size_4_3.get(1);
				} else {
					mPreSize = size_16_9.get(0);
					mPicSize = size_16_9.get(1);
				}
			} else if (size_4_3 != null) { // 有4:3大小
				mPreSize = size_4_3.get(0);
				mPicSize = size_4_3.get(1);
			} else if (size_16_9 != null) { // 有16:9大小
				mPreSize = size_16_9.get(0);
				mPicSize = size_16_9.get(1);
			}
		} else {
			mPreSize = camera.getParameters().getPreviewSize(); // 沒找到適合大小就給預設大小
			mPicSize = camera.getParameters().getPictureSize();
		}
		Log.e("CameraTools", "mPreSize.width:" + mPreSize.width);
		Log.e("CameraTools", "mPreSize.height:" + mPreSize.height);
		Log.e("CameraTools", "mPicSize.width:" + mPicSize.width);
		Log.e("CameraTools", "mPicSize.height:" + mPicSize.height);

		// The result always has the preview size at index 0 and the picture size at index 1.
		List<Camera.Size> retSizes = new ArrayList<Camera.Size>();
		retSizes.add(mPreSize);
		retSizes.add(mPicSize);

		return retSizes;
	}

	/**
	 * Package-level shortcut to DebugLog.logShow.
	 */
	static void log(String msg) {
		DebugLog.logShow(msg);
	}
}
