/*
 * Shows a live camera preview with a pose overlay and a level indicator, takes one JPEG, saves it
 * under the app's external "photo" directory, and returns its path and image type index to the
 * calling activity. onResume builds a fresh preview and starts the orientation sensor, and onPause
 * closes the preview and stops the sensor, so the camera is only used while the screen is visible.
 * Each orientation callback enables or disables the capture button and swaps its background image.
 * A tap calls takePicture, which shows a progress dialog and hands jpegCallback to the camera.
 * Back asks for confirmation and returns an empty path with index 99.
 */
package com.renrabex.lpg.act.eval;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import app.model.ProtocolRecommendation;
import app.backup.CameraPreview;
import app.backup.ScreenOrientation;
import app.backup.OrientationListener;
import app.backup.OrientationSensor;
import app.util.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("NewApi")
public class EvalPhotoCaptureActivity extends Activity implements View.OnClickListener, OrientationListener {
	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	protected final String logTag = getClass().getSimpleName();

	CameraPreview cameraPreview;
	Button captureButton;
	/**
	 * Parcelable read from the extra EvalMenuActivity.evalObjectExtra; it stays null when absent,
	 * and then updateOverlay shows no silhouette.
	 */
	ProtocolRecommendation evaluation = null;
	/**
	 * Taken from "_IMAGE_TYPE_INDEX" and 0 when that extra is missing. It picks the overlay for 0
	 * to 3 and is echoed back in the result. Values of 10 or more skip the level check, so the
	 * button is always enabled.
	 */
	private int imageTypeIndex;
	OrientationSensor orientationSensor = null;

	/**
	 * Only logs; the capture result is handled by jpegCallback.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			Log.d(logTag, "onShutter'd");
		}
	};

	/**
	 * Only logs; the raw data is not used.
	 */
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(logTag, "onPictureTaken - raw");
		}
	};

	/**
	 * Runs once per capture. On success it returns the path and index with RESULT_OK and closes.
	 * On a failed save it closes the progress dialog and shows a toast; the activity stays open.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// savePicture returns null on any failure, which selects the branch below.
			String path = savePicture(data);
			if (path != null) {
				Intent intent = new Intent();

				intent.putExtra("_CAPTURED_IMAGE_PATH", path);
				intent.putExtra("_IMAGE_TYPE_INDEX", imageTypeIndex);

			
				// The dismiss is posted to the UI thread, and setResult and finish run straight
				// after without waiting for it.
				runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if(progressDialog!=null){
                  	progressDialog.dismiss();
                  	progressDialog=null;
                    }
                  }
                });
				// The caller reads the same two keys that onBackPressed sets.
				setResult(RESULT_OK, intent);
				finish();
			} 
			else{
				// Dialog.dismiss hands itself to the dialog's thread when called from another one.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(LpgApp.getAppContext(),getString(R.string.eval_couldnotsavepicture), Toast.LENGTH_LONG).show();

			}
			Log.d(logTag, "onPictureTaken - jpeg");
		}
	};

	/**
	 * Names the file after the current time to the second, using the pattern yyyyMMdd_HHmmss with
	 * ".jpg" appended. Two captures in the same second get the same name: createNewFile then
	 * returns false and FileOutputStream truncates the existing file. Any exception, including a
	 * missing directory, is logged and gives null.
	 */
	protected String savePicture(byte[] data)  {
		String path = LpgApp.getExternalDirectory("photo");
		File newFile = null;
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String timeSuffix = sdf.format(new Date()).replace(" ", "");
			newFile = new File(path, timeSuffix + ".jpg");
			newFile.createNewFile();
			OutputStream out = new FileOutputStream(newFile);
			

			// The inner finally closes the stream even if write throws, and the exception still
			// reaches the outer catch, so the result is null.
			try {
				out.write(data);
				out.flush();
			} finally {
				out.close();
			}

		} catch (Exception e) {
			Log.e(logTag, e.getLocalizedMessage());
			return null;
		}

		return newFile.getAbsolutePath();

	}


	/**
	 * Doubles as the capture-in-flight flag read by takePicture.
	 */
	ProgressDialog progressDialog=null;

	/**
	 * A non-null progressDialog means a capture is in flight, so repeated taps start no second
	 * takePicture. The dialog is not cancelable, so it stays up until the JPEG callback dismisses
	 * it, or at once when there is no camera.
	 */
	private void takePicture() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, getString(R.string.progress_title), getString(R.string.progress_image_capturing),
				true, false);

			// With no camera the dialog is dropped at once, so a later tap can try again.
			Camera cam = cameraPreview.getCamera();
			if (cam != null) {
				cam.takePicture(shutterCallback, rawCallback, jpegCallback);
			} else {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// btnPhoto is the only view registered with this listener, in onCreate.
		if (v.getId() == R.id.btnPhoto) {
			takePicture();
		}
	}

	@Override
	public void onBackPressed() {

		Log.d(logTag, "onBackPressed");

		// Replaces the default back behaviour with a confirmation. Yes returns RESULT_OK with an
		// empty path and index 99, so the caller can tell a cancel from a real capture. No only
		// closes the dialog.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.alertTitleConfirm));
		dialog.setMessage(getString(R.string.alertMsgQuitPhotoCapture));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();

				intent.putExtra("_CAPTURED_IMAGE_PATH", "");
				intent.putExtra("_IMAGE_TYPE_INDEX", 99);
				
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu has no items.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_photo_capture);
		findViewById(R.id.btnPhoto).setOnClickListener(this);		                     
		// Read once here. The evaluation check below reads the extras again through getIntent.
		Bundle extras = getIntent().getExtras();
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(EvalMenuActivity.evalObjectExtra)) {
			evaluation = getIntent().getExtras().getParcelable(EvalMenuActivity.evalObjectExtra);
		}

		if (extras != null && extras.containsKey("_IMAGE_TYPE_INDEX")) {
			imageTypeIndex = extras.getInt("_IMAGE_TYPE_INDEX");
		}

		// Must come after evaluation and imageTypeIndex are read, because it depends on both.
		updateOverlay();	
		// Created here but only started in onResume and stopped in onPause.
		orientationSensor = new OrientationSensor(this);
		
	 captureButton =(Button) findViewById(R.id.btnPhoto);
	 // From API 23 the camera permission is requested at run time. Request code 100 is matched in
	 // onRequestPermissionsResult. onResume still builds the preview while the request is pending.
	 if (Build.VERSION.SDK_INT >=23) {
         // Marshmallow+
	     // Check whether the CAMERA permissions is granted
	     int permissionCheck= ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
	     if(permissionCheck  == PackageManager.PERMISSION_GRANTED) {
	     Toast.makeText(this,"Opening camera",Toast.LENGTH_SHORT).show();
	        }
	     else{
	    	 if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
	             Toast.makeText(this,"No Permission to use the Camera services",Toast.LENGTH_SHORT).show();
	        }
	     requestPermissions(new String[]{Manifest.permission.CAMERA},100);

	     }
       }
	}

	

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		Log.d(logTag, "onPause");

		try {
			// Pairs with the new CameraPreview that onResume creates each time.
			cameraPreview.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onPause();
		if (orientationSensor != null) {
		if (orientationSensor.isEnabled()) {
			orientationSensor.stop();
		}
	}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {

		// A grant needs no action. A denial only shows a toast and the activity stays open. Other
		// request codes go to super.
		if(requestCode == 100) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			}
			else {
				Toast.makeText(this,"Cannot run application because camera service permission have not been granted",Toast.LENGTH_SHORT).show();
			}
		}
		else {

			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		Log.d(logTag, "onResume");
		super.onResume();

		// A new preview is built on every resume. Inserting it at index 0 makes it draw first,
		// beneath the overlay and other children of the frame.
		cameraPreview = new CameraPreview(this);
		FrameLayout preview = (FrameLayout) findViewById(R.id.frameLayout);
		preview.addView(cameraPreview, 0);

		// Sets the display orientation for camera id 0.
		CameraPreview.setCameraDisplayOrientation(this, 0, cameraPreview.getCamera());
		if (orientationSensor != null) {
			orientationSensor.start(this);
		}
	}

	/**
	 * Picks the silhouette from evaluation type and imageTypeIndex. Type 2 uses the face set and
	 * type 1 the body set, and index 3 reuses the front image. Any other type or index leaves
	 * drawable at 0. The ImageView is cleared first.
	 */
	private void updateOverlay() {
		Log.i(logTag, "updateOverlay");

		if (evaluation == null) {
			Log.i(logTag, "current evalution null");
			return;
		}

		ImageView imgOverlay = ((ImageView) findViewById(R.id.imgOverlay));
		imgOverlay.setImageResource(0);
		
		int drawable = 0;
		int type = evaluation.getType();
		Log.i(logTag, "updateOverlay type:" + type);

		// type 2: face, type 1: body
		if (type == 2) {
			switch (imageTypeIndex) {
			case 0:
				drawable = R.drawable.overlay_face_front;
				break;
			case 1:
				drawable = R.drawable.overlay_face_right;
				break;
			case 2:
				drawable = R.drawable.overlay_face_left;
				break;
			case 3:
				drawable = R.drawable.overlay_face_front;
				break;
			default:
				break;
			}
		} else if (type == 1) {
			switch (imageTypeIndex) {
			case 0:
				drawable = R.drawable.overlay_body_front;
				break;
			case 1:
				drawable = R.drawable.overlay_body_right;
				break;
			case 2:
				drawable = R.drawable.overlay_body_left;
				break;
			case 3:
				drawable = R.drawable.overlay_body_front;
				break;
			default:
				break;
			}
		}

	
		
		LpgApp.getSessionManager().displayDrawable(drawable, imgOverlay);
	}
	/**
	 * Starts at -1 so the first callback always sets a background. After that the bitmap is
	 * decoded only when the level image changes, not on every sensor event.
	 */
	private int lastLevelDrawable = -1;


	/**
	 * Example with imageTypeIndex 0 and a position other than LANDING: azimuth 7 exceeds 5, so the
	 * image stays neutral and the button is disabled. Azimuth 2 with pitch 40 and roll 100 gives
	 * level_down and disabled. With roll 30 it gives level_up and disabled. Azimuth 2 with pitch
	 * 88 gives ready and enabled.
	 */
	@Override
	public void onOrientationChanged(ScreenOrientation position, float pitch, float roll, float azimuth) {

		((TextView) findViewById(R.id.textViewPitch)).setText(String.format("%.1f", pitch));
		((TextView) findViewById(R.id.textViewRoll)).setText(String.format("%.1f", roll));
		((TextView) findViewById(R.id.textViewAzimuth)).setText(String.format("%.1f", azimuth));

		boolean enablePicture = false;
		int resourceId = R.drawable.overlay_level_neutral;

		if (imageTypeIndex < 10) {
			if (position.equals(ScreenOrientation.LANDING) || Math.abs(azimuth) > 5) {
				enablePicture = false;
			} else if (Math.abs(pitch) < 85.0){
				if (imageTypeIndex<10){
				enablePicture = false;
				if (roll > 90.0) {
	
					resourceId = R.drawable.overlay_level_down;
				} else {// image right side up
	
					resourceId = R.drawable.overlay_level_up;
				}
				}
				else{
					resourceId = R.drawable.overlay_level_ready;
					enablePicture = true;
				}
			} else {
				resourceId = R.drawable.overlay_level_ready;
				enablePicture = true;
			}
		} else {
			resourceId = R.drawable.overlay_level_ready;
			enablePicture = true;
		}

		// setEnabled is called only when the state actually changes.
		if (enablePicture != captureButton.isEnabled()) {
			captureButton.setEnabled(enablePicture);
		}
		
		if (lastLevelDrawable != resourceId) {
			lastLevelDrawable = resourceId;
			// Decoded through UiHelper with 800 by 282 as the requested size, then set as the
			// button background.
			Bitmap levelBitmap = UiHelper.decodeSampledBitmapResource(LpgApp.getAppContext().getResources(), resourceId,  800, 282);  
			 captureButton.setBackground(new BitmapDrawable(getResources(), levelBitmap));
		}

	}
}
