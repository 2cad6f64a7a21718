/*
 * Turns calls from the screen into preview, focus, zoom, flash, still and video actions on one
 * android.hardware.Camera. openCamera picks sizes, focus, flash and zoom, posts the view's layout
 * size and starts preview, face detection and a focus pass. The capturing flag keeps two
 * takePicture shots from overlapping, and isRecording marks the stretch in which MediaRecorder
 * borrows the camera between unlock and reconnect, with face detection paused. Finished videos are
 * reported through CameraCallback.videoRecord, and saved photos get GPS EXIF from the location
 * manager when a fix exists.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torrodor.lib.DebugLog;
import com.torrodor.tools.CalendStyleHandle;
import com.torrodor.tools.FileManagment;
import com.torrodor.tools.SoundEffectManage;

import org.opencv.core.Mat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera preview on android.hardware.Camera (API 1): opens the camera when its surface is
 * created and releases it when the surface goes, takes pictures, records video and forwards
 * detected faces. The extracted helper classes of this package are its callbacks.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	public interface CameraCallback {
		void videoRecord(String videoPath, String videoIconPath);
		void pictureTaken(byte[] data);
		void snapPhotoOnVideo(byte[] data);
	}

	public interface FaceDetectionAction {
		void onFace(Camera.Face[] faces, Camera camera);
	}

	public interface PanoramaAction {
		void onMat(Mat mat);
	}

	/* Read by the helper classes of this package */
	Camera mCamera;
	/**
	 * openCamera replaces this with the camera's list, or with an empty list when the camera
	 * reports none, so after an open it is never null.
	 */
	List<String> focusModes = new ArrayList<String>();
	boolean hasAutoFocusFeature;
	Camera.AutoFocusCallback autoFocusCallback = new EmptyAutoFocusCallback(this);
	CameraCallback cameraCallback;
	FaceDetectionAction faceDetectionAction;
	PanoramaAction panoramaAction;
	/**
	 * The chosen mode outlives the camera: openCamera reapplies it on every open, so it survives a
	 * facing switch or a rebuilt surface.
	 */
	int flashMode = 1;
	long delay = 300, delayoff = 700, delayoff2 = 200;
	SharedPreferences prefs;
	SoundEffectManage soundEffectManage;
	CalendStyleHandle timeStyleHandle = new CalendStyleHandle();
	float displayScale = 1.0f;
	int displayWidth, displayHeight;

	/**
	 * Set only after MediaRecorder.start succeeds and cleared first in releaseRecorder, so it
	 * stays false when a start fails.
	 */
	public boolean isRecording = false;
	/** Torch for one second (countdown ticks), then back to the chosen flash mode. */
	public Runnable flashLight1Sec = new FlashTorchOnceRunnable(this);
	public Runnable flashLightBlink = new FlashTorchBlinkRunnable(this);
	public Runnable flashLightRecovery = new FlashModeRunnable(this);

	/**
	 * Holds one of the facing constants, which is passed as is to Camera.open and
	 * Camera.getCameraInfo. changeCameraFacing toggles it.
	 */
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private SurfaceHolder holder;
	private boolean previewing = false;
	/**
	 * True from takePicture until onPictureFinished, panoramaCaptureState or releaseCamera clears
	 * it. Capture requests in between are dropped.
	 */
	private boolean capturing = false;
	private boolean faceDetecting = false;
	private int orientation = 0;
	/**
	 * Last zoom index applied. zoomBy keeps it within 0..getMaxZoom, and each open resets it to 0.
	 */
	private int zoom = 0;
	private MediaRecorder mediaRecorder;
	private String videoPath;
	private boolean partyRecording = false;
	private LocationManager locationManager;

	public CameraView(Context context) {
		this(context, null);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prefs = context.getSharedPreferences("FieBot_Integration", Context.MODE_PRIVATE);
		hasAutoFocusFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		locationManager = new LocationManager(context, new LocationManager.Listener() {
			@Override
			public void showGpsOnScreenIndicator(boolean hasSignal) {
				log("gps signal " + hasSignal);
			}

			@Override
			public void hideGpsOnScreenIndicator() {
				log("gps off");
			}
		});
		holder = getHolder();
		holder.addCallback(this);
	}

	static void log(String msg) {
		DebugLog.logShow("CameraView " + msg);
	}

	public void setSoundEffectManage(SoundEffectManage soundEffectManage) {
		this.soundEffectManage = soundEffectManage;
	}

	public void setCameraCallback(CameraCallback cameraCallback) {
		this.cameraCallback = cameraCallback;
	}

	public void setFaceDetectionAction(FaceDetectionAction faceDetectionAction) {
		this.faceDetectionAction = faceDetectionAction;
	}

	public void setPanoramaAction(PanoramaAction panoramaAction) {
		this.panoramaAction = panoramaAction;
	}

	public int getCameraId() {
		return cameraId;
	}

	// ===========================================================
	// Surface: the camera lives while the surface does
	// ===========================================================
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		// openCamera already starts the preview, so this normally does nothing. It covers a
		// surface change that arrives while the camera is open but not previewing.
		if (mCamera != null && !previewing) startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Stopping first lets releaseRecorder hand the camera back from MediaRecorder before
		// releaseCamera frees it.
		if (isRecording) stopRecording();
		releaseCamera();
	}

	private void openCamera() {
		// The camera is only opened again after releaseCamera has cleared the field, so a repeated
		// surfaceCreated does nothing.
		if (mCamera != null) return;
		try {
			mCamera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			log("open " + cameraId + " failed: " + e);
			mCamera = null;
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		// Largest picture size, and the largest preview size with the same shape as the picture.
		List<Camera.Size> pictureSizes = sorted(parameters.getSupportedPictureSizes(), new PictureSizeComparator(this));
		List<Camera.Size> previewSizes = sorted(parameters.getSupportedPreviewSizes(), new PreviewSizeComparator(this));
		if (!pictureSizes.isEmpty()) {
			Camera.Size picture = pictureSizes.get(0);
			parameters.setPictureSize(picture.width, picture.height);
			for (Camera.Size size : previewSizes) {
				// Cross-multiplying compares shapes without division. With a 4000x3000 picture,
				// 1920x1080 gives 5,760,000 against 4,320,000 and is skipped, while 1440x1080
				// gives 4,320,000 on both sides and is chosen. If no size matches, the camera
				// keeps its default preview size.
				if (size.width * picture.height == size.height * picture.width) {
					parameters.setPreviewSize(size.width, size.height);
					break;
				}
			}
		}
		focusModes = parameters.getSupportedFocusModes();
		if (focusModes == null) focusModes = new ArrayList<String>();
		// Continuous-picture focus is preferred, then plain auto; with neither, the camera's own
		// focus mode stays.
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		applyFlashMode(parameters);
		zoom = 0;
		if (parameters.isZoomSupported()) parameters.setZoom(0);
		mCamera.setParameters(parameters);
		// The app plays its own shutter sound (ShutterSoundCallback), which the user can mute.
		mCamera.enableShutterSound(false);
		mCamera.setFaceDetectionListener(new CameraViewFaceDetectionListener(this));
		mCamera.setAutoFocusMoveCallback(new EmptyAutoFocusMoveCallback(this));
		mCamera.setDisplayOrientation(0);
		Camera.Size previewSize = parameters.getPreviewSize();
		if (previewSize != null && previewSize.height > 0) {
			// The preview fills the display height; the bars of the screen cover the sides.
			int height = Math.min(displayWidth, displayHeight);
			// The preview is scaled to the display's short side. On a 1080x1920 portrait screen
			// with a 1440x1080 preview, height is 1080 and width is 1080*1440/1080 = 1440, and the
			// swap for portrait then gives 1080 wide by 1440 high.
			int width = height * previewSize.width / previewSize.height;
			if (displayWidth < displayHeight) {
				int tmp = width; width = height; height = tmp;
			}
			post(new PreviewLayoutRunnable(this, width, height));
		}
		// GPS recording starts with every open. releaseCamera leaves it running; only
		// closeRecordLocation stops it.
		locationManager.recordLocation(true);
		startPreview();
	}

	@SuppressWarnings("unchecked")
	private static List<Camera.Size> sorted(List<Camera.Size> sizes, java.util.Comparator comparator) {
		// A copy is sorted, and a null list becomes empty so the isEmpty check in openCamera
		// holds.
		List<Camera.Size> list = sizes == null ? new ArrayList<Camera.Size>() : new ArrayList<Camera.Size>(sizes);
		Collections.sort(list, comparator);
		return list;
	}

	private void startPreview() {
		if (mCamera == null) return;
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			log("setPreviewDisplay " + e);
		}
		mCamera.startPreview();
		previewing = true;
		resumeDetection();
		new AutoFocusThread(this).start();
	}

	private void releaseCamera() {
		if (mCamera == null) return;
		// Detection is stopped and its listener removed before stopPreview and release. The flags
		// are reset so a capture pending on the old camera does not block the next one.
		suspendDetection();
		mCamera.setFaceDetectionListener(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		previewing = false;
		capturing = false;
	}

	public void changeCameraFacing() {
		// Needs at least two cameras and no running recording, because the recorder holds the
		// camera.
		if (Camera.getNumberOfCameras() < 2 || isRecording) return;
		boolean open = mCamera != null;
		releaseCamera();
		cameraId = (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		// The new camera opens only if the old one was open. A switch while the surface is gone
		// just changes which camera surfaceCreated will open.
		if (open) openCamera();
	}

	public void onOrientationChanged(int orientation) {
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
		// Adding 45 before the integer division rounds to the nearest quarter turn. For example,
		// 100 gives 145/90*90 = 90, and 350 gives 395/90*90 = 360, which % 360 turns into 0.
		this.orientation = ((orientation + 45) / 90 * 90) % 360;
	}

	/** Rotation for the JPEG and the video, from the sensor and the phone's orientation. */
	private int getPictureRotation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// For a front sensor the phone's turn is subtracted: a sensor at 270 with the phone at 90
		// gives (270-90+360)%360 = 180. A back sensor at 90 with the phone at 90 adds to 180.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (info.orientation - orientation + 360) % 360;
		return (info.orientation + orientation) % 360;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch focuses; taking DOWN lets the screen's gesture listener see the flings.
		if (event.getAction() == MotionEvent.ACTION_DOWN && mCamera != null && !capturing) {
			new AutoFocusThread(this).start();
		}
		return true;
	}

	// ===========================================================
	// Face detection
	// ===========================================================
	void suspendDetection() {
		if (mCamera != null && faceDetecting) {
			try {
				mCamera.stopFaceDetection();
			} catch (RuntimeException e) {
				log("stopFaceDetection " + e);
			}
		}
		// The flag is cleared even when stopFaceDetection throws.
		faceDetecting = false;
	}

	void resumeDetection() {
		if (mCamera == null || faceDetecting) return;
		// A camera reporting zero detectable faces never starts detection, so faceDetecting stays
		// false and captureImage uses SimplePictureCallback.
		if (mCamera.getParameters().getMaxNumDetectedFaces() > 0) {
			try {
				mCamera.startFaceDetection();
				faceDetecting = true;
			} catch (RuntimeException e) {
				log("startFaceDetection " + e);
			}
		}
	}

	public void AEAndAWBToLock() {
		if (mCamera == null) return;
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters.isAutoExposureLockSupported()) parameters.setAutoExposureLock(true);
		if (parameters.isAutoWhiteBalanceLockSupported()) parameters.setAutoWhiteBalanceLock(true);
		mCamera.setParameters(parameters);
	}

	// ===========================================================
	// Flash: 1 auto, 2 on, 3 off
	// ===========================================================
	public void setFlashLightMode(int mode) {
		flashMode = mode;
		if (mCamera == null) return;
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			// applyFlashMode reads flashMode, which was set above before the null check, so a
			// closed camera still picks up the mode at its next open.
			applyFlashMode(parameters);
			mCamera.setParameters(parameters);
		} catch (RuntimeException e) {
			log("setFlashLightMode " + e);
		}
	}

	private void applyFlashMode(Camera.Parameters parameters) {
		String value;
		if (flashMode == 2) value = Camera.Parameters.FLASH_MODE_ON;
		else if (flashMode == 3) value = Camera.Parameters.FLASH_MODE_OFF;
		else value = Camera.Parameters.FLASH_MODE_AUTO;
		List<String> supported = parameters.getSupportedFlashModes();
		// A mode the camera does not list, or a camera with no flash list, leaves the flash
		// setting untouched. Any flashMode other than 2 or 3 asks for auto.
		if (supported != null && supported.contains(value)) parameters.setFlashMode(value);
	}

	// ===========================================================
	// Zoom: a press steps a tenth of the range, the held key one step each call
	// ===========================================================
	public void cameraZoomIn(boolean single) {
		zoomBy(single ? zoomStep() : 1);
	}

	public void cameraZoomOut(boolean single) {
		zoomBy(single ? -zoomStep() : -1);
	}

	private int zoomStep() {
		if (mCamera == null) return 1;
		// With getMaxZoom 30 a press steps 3. With 5, the integer division gives 0, and the floor
		// of 1 keeps the press from doing nothing.
		return Math.max(1, mCamera.getParameters().getMaxZoom() / 10);
	}

	/**
	 * The method is synchronized, as is resetPreviewZoom, so two calls cannot read the same zoom
	 * and lose a step. The clamp then holds, e.g. zoom 28 of 30 plus 3 stops at 30.
	 */
	private synchronized void zoomBy(int step) {
		if (mCamera == null) return;
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			if (!parameters.isZoomSupported()) return;
			zoom = Math.max(0, Math.min(parameters.getMaxZoom(), zoom + step));
			parameters.setZoom(zoom);
			mCamera.setParameters(parameters);
		} catch (RuntimeException e) {
			log("zoom " + e);
		}
	}

	synchronized void resetPreviewZoom() {
		zoom = 0;
		if (mCamera == null) return;
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters.isZoomSupported()) {
			parameters.setZoom(0);
			mCamera.setParameters(parameters);
		}
	}

	// ===========================================================
	// Pictures
	// ===========================================================
	public void captureImage() {
		if (mCamera == null) return;
		if (isRecording) {
			// A still while recording comes from the next preview frame.
			mCamera.setOneShotPreviewCallback(new PreviewSnapshotCallback(this));
			return;
		}
		if (capturing) return;
		capturing = true;
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			// The JPEG rotation is refreshed from the current orientation just before each shot.
			parameters.setRotation(getPictureRotation());
			mCamera.setParameters(parameters);
			if (faceDetecting)
				mCamera.takePicture(new ShutterLogCallback(this), new ShutterSoundCallback(this), new PictureRestartCallback(this));
			else
				mCamera.takePicture(new ShutterLogCallback(this), new ShutterSoundCallback(this), new SimplePictureCallback(this));
		} catch (RuntimeException e) {
			// No picture will come: the next capture may try again.
			capturing = false;
			throw e;
		}
	}

	public void capturePanorama() {
		// Shares the capturing flag with captureImage, so a panorama shot and a takePicture still
		// cannot overlap. No rotation is set here, so the last one captureImage set applies.
		if (mCamera == null || capturing) return;
		capturing = true;
		mCamera.takePicture(new ShutterLogCallback(this), new ShutterSoundCallback(this), new PanoramaPictureCallback(this));
	}

	void onPictureFinished() {
		capturing = false;
	}

	void panoramaCaptureState() {
		capturing = false;
	}

	void captureInfo() {
		log("capture done, zoom " + zoom + " flash " + flashMode + " camera " + cameraId);
	}

	public Bitmap getThumbnailBitmap(byte[] data) {
		if (data == null || data.length == 0) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// The first decode reads only the size. Data that is not an image leaves the bounds unset
		// and returns null here.
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;
		// Aims the short side at about 150 px: a 4000x3000 JPEG gives 3000/150 = 20, while a short
		// side under 300 gives 1 or 0, and the max keeps that at 1.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 150);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) return null;
		return ThumbnailUtils.extractThumbnail(bitmap, 150, 150, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** Writes the JPEG as it came at quality 100; any lower quality re-encodes it. */
	public boolean saveFile(byte[] data, String path, int quality) {
		File file = new File(path);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			if (quality >= 100) {
				fos.write(data, 0, data.length);
			} else {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// A quality below 100 needs a decodable JPEG. If decoding fails, the method
				// returns false and the finally block still closes the opened file.
				if (bitmap == null) return false;
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
				bitmap.recycle();
			}
			fos.flush();
		} catch (IOException e) {
			log("saveFile " + e);
			return false;
		} finally {
			if (fos != null) try { fos.close(); } catch (IOException e) { }
		}
		// GPS goes into the EXIF after the stream is closed and only when a fix exists. The media
		// scan runs last, so it sees the finished file.
		if (locationManager.getCurrentLocation() != null) ExifUtil.setPhotoExifGps(locationManager, path);
		PhotoScan.scanFileAsync(getContext(), path);
		return true;
	}

	/** Saves to FileManagment.strPictureDir under a time name, off the UI thread. */
	public void saveFileAsyncTask(final byte[] data) {
		// The name is built on the calling thread, so it reflects when the save was requested, not
		// when the background write runs.
		final String path = FileManagment.strPictureDir + File.separator + timeStyleHandle.GetTimeString() + ".jpg";
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				saveFile(data, path, 100);
			}
		});
	}

	// ===========================================================
	// Video
	// ===========================================================
	public void startRecording() {
		startRecording(FileManagment.strRecordVideoPathDir, false);
	}

	public void startPartyRecording() {
		startRecording(FileManagment.strPartyVideoDir, true);
	}

	private void startRecording(String dir, boolean party) {
		// The 3-argument FileManagment.Init_file_path leaves the video folders unset.
		if (mCamera == null || isRecording || dir == null) return;
		new File(dir).mkdirs();
		videoPath = dir + File.separator + timeStyleHandle.GetTimeString() + ".mp4";
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		// Detection is paused before unlock because the recorder takes over the camera;
		// releaseRecorder resumes it.
		suspendDetection();
		mCamera.unlock();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(mCamera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		// MediaRecorder requires this order: sources, then output format, then encoders and their
		// settings, then the output file, then prepare and start. A setter moved across these
		// steps throws IllegalStateException.
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setVideoSize(size.width, size.height);
		mediaRecorder.setVideoFrameRate(30);
		// Eight bits per pixel of one frame each second; for example, 1920x1080 gives 16,588,800
		// bits per second.
		mediaRecorder.setVideoEncodingBitRate(8 * size.width * size.height);
		mediaRecorder.setOrientationHint(getPictureRotation());
		mediaRecorder.setOutputFile(videoPath);
		mediaRecorder.setPreviewDisplay(holder.getSurface());
		if (party) {
			mediaRecorder.setOnInfoListener(new PartyRecorderInfoListener(this));
			mediaRecorder.setOnErrorListener(new RecorderErrorListener(this));
		} else {
			mediaRecorder.setOnInfoListener(new RecorderMaxLimitInfoListener(this));
			mediaRecorder.setOnErrorListener(new VideoRecorderErrorListener(this));
		}
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecording = true;
			partyRecording = party;
		} catch (IOException | RuntimeException e) {
			log("startRecording " + e);
			// After a failed prepare or start, the recorder is released, the camera is taken back
			// and isRecording stays false.
			releaseRecorder();
		}
	}

	public void stopRecording() {
		if (!isRecording) return;
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop right after start throws; the file is then unusable.
			log("stopRecording " + e);
		}
		releaseRecorder();
		String videoIconPath = null;
		Bitmap icon = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		String iconDir = partyRecording ? FileManagment.strPartyImageDir : FileManagment.strRecordVideoIconDir;
		if (icon != null && iconDir != null) {
			// The icon takes the video's name with .jpg in place of .mp4, so X.mp4 becomes X.jpg
			// in the icon folder.
			videoIconPath = iconDir + File.separator + new File(videoPath).getName().replace(".mp4", ".jpg");
			FileOutputStream fos = null;
			try {
				new File(iconDir).mkdirs();
				fos = new FileOutputStream(videoIconPath);
				icon.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} catch (IOException e) {
				// If the icon write fails, the icon path is reported as null while the video path
				// is still passed on.
				videoIconPath = null;
			} finally {
				if (fos != null) try { fos.close(); } catch (IOException e) { }
			}
		}
		PhotoScan.scanFileAsync(getContext(), videoPath);
		if (cameraCallback != null) cameraCallback.videoRecord(videoPath, videoIconPath);
	}

	void stopPartyRecording() {
		stopRecording();
	}

	private void releaseRecorder() {
		// The flag is cleared first, so every exit path, a failed start included, ends not
		// recording.
		isRecording = false;
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (mCamera != null) {
			try {
				// reconnect takes the camera back from the recorder. If it fails, lock still
				// restores this process's hold on the camera before detection resumes.
				mCamera.reconnect();
			} catch (IOException e) {
				mCamera.lock();
			}
			resumeDetection();
		}
	}

	public void closeRecordLocation() {
		locationManager.recordLocation(false);
	}
}
