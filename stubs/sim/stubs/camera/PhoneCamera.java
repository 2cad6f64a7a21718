/*
 * Stand-in for the phone's two cameras (android.hardware.Camera, API 1: id 0 back with flash,
 * id 1 front), used because the tests run on Robolectric, whose ShadowCamera carries the camera
 * but reports no zoom, flash, focus or face-detection support, hands takePicture an empty array
 * and drops the face-detection listener. This shadow keeps ShadowCamera and adds what a phone
 * camera reports: zoom 0..30, flash auto/on/off/torch on the back camera, face detection, a
 * real JPEG for each picture, and faces handed to the app's listener on demand. showSurface
 * plays the part of the window system, which creates a SurfaceView's surface on a device.
 */
package stubs.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
	/** The camera the app opened last. */
	public static PhoneCamera current;

	@RealObject
	private Camera camera;
	private int cameraId = -1;
	private Camera.FaceDetectionListener faceListener;
	private boolean detecting;
	private int pictures;

	/** Registers the back (0) and front (1) cameras. */
	public static void install() {
		current = null;
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		back.canDisableShutterSound = true;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		front.canDisableShutterSound = true;
		ShadowCamera.addCameraInfo(1, front);
	}

	/** What the window system does when the view is shown: create its surface. */
	public static void showSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
		}
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (cameraId < 0) {
			cameraId = ShadowCamera.getLastOpenedCameraId();
			current = this;
			parameters.set("zoom-supported", "true");
			parameters.set("max-zoom", "30");
			parameters.set("zoom", "0");
			parameters.set("focus-mode-values", "auto,continuous-picture");
			parameters.set("focus-mode", "auto");
			parameters.set("max-num-detected-faces-hw", "5");
			parameters.set("auto-exposure-lock-supported", "true");
			parameters.set("auto-whitebalance-lock-supported", "true");
			if (cameraId == 0) {
				parameters.set("flash-mode-values", "auto,on,off,torch");
				parameters.set("flash-mode", "off");
			}
		}
		return parameters;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		pictures++;
		if (shutter != null) shutter.onShutter();
		if (raw != null) raw.onPictureTaken(null, camera);
		if (jpeg != null) jpeg.onPictureTaken(jpeg(), camera);
	}

	/** A 320x240 picture of one colour, JPEG-encoded by the JDK (not by Robolectric's graphics). */
	private static byte[] jpeg() {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 320; x++)
				image.setRGB(x, y, 0xC87828);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	@Implementation
	protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
		faceListener = listener;
	}

	@Implementation
	protected void startFaceDetection() {
		detecting = true;
	}

	@Implementation
	protected void stopFaceDetection() {
		detecting = false;
	}

	@Implementation
	protected void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback callback) {
	}

	@Implementation
	protected void lock() {
	}

	/** The sensor sees these faces (rects in -1000..1000); delivered only while detection runs. */
	public void detectFaces(Camera.Face... faces) {
		if (detecting && faceListener != null) faceListener.onFaceDetection(faces, camera);
	}

	public static Camera.Face face(int left, int top, int right, int bottom) {
		Camera.Face face = new Camera.Face();
		face.rect = new android.graphics.Rect(left, top, right, bottom);
		face.score = 100;
		return face;
	}

	/** The parameters the app last set on this camera. */
	public Camera.Parameters parameters() {
		return getParameters();
	}

	public int getCameraId() {
		return cameraId;
	}

	public int getPictureCount() {
		return pictures;
	}

	public boolean isDetectingFaces() {
		return detecting;
	}
}
