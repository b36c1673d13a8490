/*
 * Shows the live image of camera 0 on a SurfaceView and drives the preview from the view's own
 * surface callbacks: the preview starts when the surface is created, restarts on each surface
 * change and stops when the surface is destroyed. The camera field is the shared state, and each
 * method accepts it being null, which happens when opening fails or after close(). close() stops
 * and releases the camera and detaches the view. The static orientation helper does not depend on
 * the instance.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.Closeable;
import java.io.IOException;

/**
 * Camera preview surface. Camera 0 is opened on construction (getCamera() is null when it cannot
 * be opened); close() releases it and removes the view from its parent.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Closeable {
	private static final String TAG = "CameraPreview";
	private Camera camera;

	public CameraPreview(Context context) {
		super(context);
		try {
			// Camera.open throws RuntimeException when the camera is busy or absent. Catching it
			// lets construction finish with a null camera.
			camera = Camera.open(0);
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot open camera: " + e.getMessage());
		}
		getHolder().addCallback(this);
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * Turns the preview to match the display rotation, as in the Camera.setDisplayOrientation
	 * documentation. A null camera is ignored.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		if (camera == null) return;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		// ROTATION_0 falls through and leaves degrees at 0.
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front camera with orientation 270 on a display rotated 90 gives
			// (270+90)%360 = 0, then (360-0)%360 = 0. A back camera with orientation 90 gives
			// (90-0+360)%360 = 90 at rotation 0, and 0 at rotation 90.
			result = (360 - (info.orientation + degrees) % 360) % 360; // compensate the mirror
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	private void startPreview(SurfaceHolder holder) {
		if (camera == null) return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "cannot start preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The running preview is stopped before setPreviewDisplay is given the changed surface.
		if (camera == null || holder.getSurface() == null) return;
		camera.stopPreview();
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) camera.stopPreview();
	}

	@Override
	public void close() throws IOException {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// Setting the field to null makes later callbacks and repeated close() calls do
			// nothing.
			camera = null;
		}
		if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
	}
}
