/*
 * Walks the evaluation screens under Robolectric. A shadow camera hands back real JPEG bytes, and
 * a shadow accelerometer is tilted by hand. Most screens are built from the intent the previous
 * one started, so the evaluation object travels screen to screen and its answers, keyed by strings
 * such as EQS_FACE0 or ZONING_FACE_2, are checked as the flow goes. The step helpers come from
 * EvalSteps. The photo helpers here open the capture screen for a slot and feed its result back,
 * and eval() saves a new patient so each evaluation has a real patient id. As the tests pair them,
 * gender 1 is used for the woman cases and 0 for the man, type 2 for face and 1 for body.
 */
package com.renrabex.lpg.act.eval;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.renrabex.lpg.act.eval.EvalSteps.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;

import app.backup.LpgWorldSqliteDal;
import app.model.ProtocolRecommendation;
import app.model.Visit;
import app.util.GridDrawable;
import app.util.UiHelper;

/** Face questions, zoning and slider, priorities, photos, capture, score. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EvalFlowTest.JpegCamera.class)
public class EvalFlowTest {

	/** The device's camera: a picture taken hands the JPEG callback real JPEG bytes. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/** False: the camera cannot be opened, as without the permission. */
		static boolean available = true;

		/**
		 * The flag is checked on every open. Once a test clears it, each capture screen built
		 * afterwards fails to get a camera, so the test that clears it restores it in a finally
		 * block, since the static would otherwise leak into later tests.
		 */
		@Implementation
		protected static Camera open(int id) {
			if (!available) throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(id);
		}

		/**
		 * Ignores the shutter and raw callbacks and calls the JPEG callback synchronously with
		 * fresh bytes. The capture screen's save path therefore runs inside the click.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(jpeg(), null);
		}
	}

	/**
	 * Camera 0 with default info and one accelerometer are registered before each test. The
	 * capture screens open a camera and react to accelerometer events sent by tilt().
	 */
	@Before
	public void device() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@Test
	public void womanFaceEvaluationFromQuestionsToReview() throws Exception {
		Activity a = start(EvalType3SelectionActivity.class, eval(1, 2)); // the face branch of type selection
		// This choice is read back at the end as ET3_FACE = 2.
		click(a, R.id.btnType2);
		click(a, R.id.btnNext);
		// One checkbox or radio per question. Checkboxes add bits (a=1, b=2, c=4, d=8, e=16), and
		// the radio stores its position from 1. So q0b, q1a, q2c and q3d give 2, 1, 4 and 8 in the
		// final check.
		a = start(EvalFaceQuestionsActivity.class, ev(next(a, EvalFaceQuestionsActivity.class)));
		for (int id : new int[] { R.id.check_face_q0b, R.id.radio_face_q1a, R.id.check_face_q2c, R.id.check_face_q3d, R.id.btnNext })
			click(a, id);
		a = start(EvalFaceZoningActivity.class, ev(next(a, EvalFaceZoningActivity.class)));
		// The woman's face shows zone 8, which the man's zoning test finds hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnZoneFace8).getVisibility());
		zone(a, R.id.btnZoneFace2, 4);
		zone(a, R.id.btnZoneFace8, 3);
		click(a, R.id.btnNext);
		a = start(EvalFaceVisualSliderActivity.class, ev(next(a, EvalFaceVisualSliderActivity.class)));
		// A woman gets eight slider steps. Each sets 12, 24 … 96 and advances, and the values come
		// back as EFVS_1 to EFVS_8.
		for (int step = 1; step <= 8; step++) {
			((SeekBar) a.findViewById(R.id.seekBar)).setProgress(step * 12);
			click(a, R.id.btnNext);
		}
		// Spinner selections 1 and 4 come back as PRIORITY_FACE1 = 1 and PRIORITY_FACE2 = 4. The
		// looper is idled before Next so the selection listeners have run.
		a = start(EvalPriorityActivity.class, ev(next(a, EvalPriorityActivity.class)));
		((Spinner) a.findViewById(R.id.spinnerPriority1)).setSelection(1);
		((Spinner) a.findViewById(R.id.spinnerPriority2)).setSelection(4);
		shadowOf(getMainLooper()).idle();
		click(a, R.id.btnNext);
		// The priority screen starts the photo screen for a result, so the intent is taken from
		// the for-result queue.
		EvalPhotoActivity p = Robolectric.buildActivity(EvalPhotoActivity.class,
				shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		String front = shoot(p, R.id.imgPhoto1, true);
		// Sleeps until just past the next whole second. For example, at 300 ms into a second it
		// sleeps 701 ms and wakes 1 ms into the next one, so the two photos get different names.
		Thread.sleep(1001 - System.currentTimeMillis() % 1000); // photos are named by the second
		String right = shoot(p, R.id.imgPhoto2, true);
		// Quitting the capture screen returns an empty path, and slot 3 stays without a picture.
		assertEquals("", shoot(p, R.id.imgPhoto3, false));
		assertEquals(front, p.findViewById(R.id.imgPhoto1).getTag());
		assertNotNull(((ImageView) p.findViewById(R.id.imgPhoto2)).getDrawable());
		assertNull(((ImageView) p.findViewById(R.id.imgPhoto3)).getDrawable());
		click(p, R.id.btnNext);
		a = start(EvalScoreActivity.class, ev(next(p, EvalScoreActivity.class)));
		click(a, R.id.btnNext);
		Intent review = next(a, EvalReviewActivity.class);
		ProtocolRecommendation r = ev(review);
		String[][] expected = { { "ET3_FACE", "2" }, { "EQS_FACE0", "2" }, { "EQS_FACE1", "1" }, { "EQS_FACE2", "4" }, { "EQS_FACE3", "8" },
				{ "ZONING_FACE_2", "4" }, { "ZONING_FACE_8", "3" }, { "PRIORITY_FACE1", "1" }, { "PRIORITY_FACE2", "4" } };
		for (String[] kv : expected)
			assertEquals(kv[0], kv[1], r.getAnswers().getAnswer(kv[0]));
		for (int step = 1; step <= 8; step++)
			assertEquals("" + step * 12, r.getAnswers().getAnswer("EFVS_" + step));
		// The zoning screen saved a screenshot and recorded its path, and the file is non-empty.
		assertTrue(new File(r.getAnswers().getAnswer("ZONING_SCREEN_CAPTURE")).length() > 0);
		assertEquals(front, r.getPhoto1());
		assertEquals(right, r.getPhoto2());
		assertNull(r.getPhoto3());
		assertEquals(LpgApp.getExternalDirectory("photo"), new File(front).getParent());
		// The saved file holds exactly the bytes the shadow camera delivered.
		assertArrayEquals(jpeg(), Files.readAllBytes(new File(right).toPath()));
		// The review opens; its spinners select as on a device (the shadow would report position -1).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			assertFalse(Robolectric.buildActivity(EvalReviewActivity.class, review).setup().get().isFinishing());
		} finally {
			// Cleared in finally so tests that run later get the shadow's default spinner
			// behaviour.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	@Test
	public void faceQuestionsNeedEveryAnswerAndKeepThemAsBits() {
		// The loop asserts before every click. Question 0 takes two clicks, so Next first turns on
		// after the fifth click, q3a, when all four questions have an answer.
		Activity a = start(EvalFaceQuestionsActivity.class, eval(1, 2));
		View next = a.findViewById(R.id.btnNext);
		for (int id : new int[] { R.id.check_face_q0a, R.id.check_face_q0c, R.id.radio_face_q1c, R.id.check_face_q2b, R.id.check_face_q3a }) {
			assertFalse(next.isEnabled());
			click(a, id);
		}
		assertTrue(next.isEnabled());
		// Unchecking q2b leaves question 2 empty and disables Next. Rechecking it restores the
		// answer before q3e is added.
		click(a, R.id.check_face_q2b);
		assertFalse(next.isEnabled());
		click(a, R.id.check_face_q2b);
		click(a, R.id.check_face_q3e);
		click(a, R.id.btnNext);
		ProtocolRecommendation r = ev(next(a, EvalFaceZoningActivity.class));
		// Worked through the bits: q0a+q0c = 1+4 = 5, radio q1c = 3, q2b = 2, q3a+q3e = 1+16 = 17.
		assertEquals("5", r.getAnswers().getAnswer("EQS_FACE0"));
		assertEquals("3", r.getAnswers().getAnswer("EQS_FACE1"));
		assertEquals("2", r.getAnswers().getAnswer("EQS_FACE2"));
		assertEquals("17", r.getAnswers().getAnswer("EQS_FACE3"));
		// Coming back to the screen shows the same answers.
		Activity b = start(EvalFaceQuestionsActivity.class, r);
		int[] checked = { R.id.check_face_q0a, R.id.check_face_q0c, R.id.radio_face_q1c, R.id.check_face_q2b, R.id.check_face_q3a, R.id.check_face_q3e };
		for (int id : checked)
			assertTrue(((CompoundButton) b.findViewById(id)).isChecked());
		assertFalse(((CompoundButton) b.findViewById(R.id.check_face_q0b)).isChecked());
		assertTrue(b.findViewById(R.id.btnNext).isEnabled());
	}

	@Test
	public void manFaceZoningHidesZone8AndStoresChoicesByTheirTitles() {
		Activity a = start(EvalFaceZoningActivity.class, eval(0, 2));
		assertEquals(View.GONE, a.findViewById(R.id.btnZoneFace8).getVisibility());
		// The 1280 dp wide zoning is scaled down to the screen's width.
		assertEquals(a.getResources().getDisplayMetrics().widthPixels, a.findViewById(R.id.layoutZoning).getWidth());
		zone(a, R.id.btnZoneFace5, 2); // zone 5 uses the list 4 menu: "Loss of volume"
		zone(a, R.id.btnZoneFace3, 5);
		zone(a, R.id.btnZoneFace1, 0); // the header row is no choice
		// Choice 2 paints the zone with the blue rect6 drawable. The reopened screen later shows
		// zone 3's choice 5 as green rect5.
		assertEquals(R.drawable.zoning_rect6_blue, background(a, R.id.btnZoneFace5));
		click(a, R.id.btnNext);
		ProtocolRecommendation r = ev(next(a, EvalFaceVisualSliderActivity.class));
		assertEquals("2", r.getAnswers().getAnswer("ZONING_FACE_5"));
		assertEquals("5", r.getAnswers().getAnswer("ZONING_FACE_3"));
		assertNull(r.getAnswers().getAnswer("ZONING_FACE_1"));
		// The screenshot lands in the photo folder and decodes as a bitmap.
		File capture = new File(r.getAnswers().getAnswer("ZONING_SCREEN_CAPTURE"));
		assertEquals(LpgApp.getExternalDirectory("photo"), capture.getParent());
		assertNotNull(BitmapFactory.decodeFile(capture.getPath()));
		// Reopened, the zones keep their colours.
		assertEquals(R.drawable.zoning_rect5_green, background(start(EvalFaceZoningActivity.class, r), R.id.btnZoneFace3));
	}

	@Test
	public void sliderHasSevenStepsForAManSnapsAndGoesBack() {
		Activity a = start(EvalFaceVisualSliderActivity.class, eval(0, 2));
		SeekBar s = a.findViewById(R.id.seekBar);
		TextView title = a.findViewById(R.id.tv_type_title);
		assertTrue(s.getProgressDrawable() instanceof GridDrawable);
		// The activity itself is the seek-bar listener. Calling onStopTrackingTouch by hand makes
		// it snap the value, here from 40 to 50.
		s.setProgress(40);
		((SeekBar.OnSeekBarChangeListener) a).onStopTrackingTouch(s);
		assertEquals(50, s.getProgress());
		// Moving on resets the bar to 0 for step 2, and going back restores step 1 with its 50
		// kept.
		click(a, R.id.btnNext);
		assertEquals(a.getString(R.string.face_slider2_title), title.getText().toString());
		assertEquals(0, s.getProgress());
		a.onBackPressed();
		assertEquals(a.getString(R.string.face_slider1_title), title.getText().toString());
		assertEquals(50, s.getProgress());
		// Six clicks from step 1 reach step 7, the last for a man. The next click leaves for the
		// priorities, so EFVS_7 is stored as 0 and EFVS_8 is never written.
		for (int i = 0; i < 6; i++)
			click(a, R.id.btnNext);
		assertEquals(a.getString(R.string.face_slider7_title), title.getText().toString());
		click(a, R.id.btnNext);
		ProtocolRecommendation r = ev(next(a, EvalPriorityActivity.class));
		assertEquals("50", r.getAnswers().getAnswer("EFVS_1"));
		assertEquals("0", r.getAnswers().getAnswer("EFVS_7"));
		assertNull(r.getAnswers().getAnswer("EFVS_8"));
	}

	@Test
	public void prioritiesNeedBothChoicesAndTakeBackWhatThePhotosReturn() throws Exception {
		Activity man = start(EvalPriorityActivity.class, eval(0, 1));
		// The man's body evaluation fills spinner 1 from priority_body_man_all. items() returns
		// that array's second entry, the first real choice.
		assertEquals(items(man, R.array.priority_body_man_all), ((Spinner) man.findViewById(R.id.spinnerPriority1)).getAdapter().getItem(1));
		Activity a = start(EvalPriorityActivity.class, eval(1, 2));
		Spinner s1 = a.findViewById(R.id.spinnerPriority1), s2 = a.findViewById(R.id.spinnerPriority2);
		assertEquals(items(a, R.array.priority_face_woman_all), s2.getAdapter().getItem(1));
		View next = a.findViewById(R.id.btnNext);
		// Next stays off until both spinners have a selection. Each selection needs a looper idle
		// before its listener runs.
		assertFalse(next.isEnabled());
		s1.setSelection(2);
		shadowOf(getMainLooper()).idle();
		assertFalse(next.isEnabled());
		s2.setSelection(3);
		shadowOf(getMainLooper()).idle();
		assertTrue(next.isEnabled());
		click(a, R.id.btnNext);
		ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(EvalPhotoActivity.photoRequestCode, f.requestCode);
		assertEquals("3", ev(f.intent).getAnswers().getAnswer("PRIORITY_FACE2"));
		// The photo screen returns the evaluation with a photo; the priorities carry that one on.
		Activity p = Robolectric.buildActivity(EvalPhotoActivity.class, f.intent).setup().get();
		String path = jpegFile();
		photoResult(p, R.id.imgPhoto1, path, 0);
		p.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		assertEquals(2, s1.getSelectedItemPosition());
		click(a, R.id.btnNext);
		assertEquals(path, ev(shadowOf(a).getNextStartedActivityForResult().intent).getPhoto1());
	}

	@Test
	public void photosOfASavedEvaluationAreSavedAndAQuitIsIgnored() throws Exception {
		ProtocolRecommendation e = eval(0, 2);
		e.getAnswers().putInt("EQS_FACE0", 5);
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		// The photo screen is given only the saved evaluation's id, so it loads the evaluation
		// from the database and writes each photo back straight away.
		long id = dal.saveEvaluation(e);
		Activity p = Robolectric.buildActivity(EvalPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				EvalPhotoActivity.class).putExtra(EvalPhotoActivity.evalIdExtra, id)).setup().get();
		assertEquals(View.GONE, p.findViewById(R.id.layoutPhoto4).getVisibility()); // a face has three standard views
		String path = jpegFile();
		photoResult(p, R.id.imgPhoto6, path, 15); // extras are asked with slot + 10
		assertEquals(path, p.findViewById(R.id.imgPhoto6).getTag());
		assertNotNull(((ImageView) p.findViewById(R.id.imgPhoto6)).getDrawable());
		// Re-reading from the database shows the path as the second extra photo, with the earlier
		// EQS_FACE0 answer unchanged.
		assertEquals(path, dal.getEvaluation(id).getPhotoExtra2());
		assertEquals("5", dal.getEvaluation(id).getAnswers().getAnswer("EQS_FACE0")); // the answers stay
		// An empty path with index 99 matches no slot. Photo 1 stays unset on screen and in the
		// database.
		photoResult(p, R.id.imgPhoto1, "", 99);
		assertNull(((ImageView) p.findViewById(R.id.imgPhoto1)).getDrawable());
		assertNull(dal.getEvaluation(id).getPhoto1());
	}

	@Test
	public void captureIsEnabledOnlyWhenTheDeviceIsLevel() throws Exception {
		ProtocolRecommendation e = eval(1, 1);
		// Index 3 is a standard view, so capture waits for the device to be level.
		ActivityController<EvalPhotoCaptureActivity> c = Robolectric.buildActivity(EvalPhotoCaptureActivity.class,
				intent(EvalPhotoCaptureActivity.class, e).putExtra("_IMAGE_TYPE_INDEX", 3)).setup();
		Activity a = c.get();
		View button = a.findViewById(R.id.btnPhoto);
		ViewGroup frame = a.findViewById(R.id.frameLayout);
		assertEquals(4, frame.getChildCount()); // the camera preview under the overlay
		tilt(0, 9.81f); // lying flat
		assertFalse(button.isEnabled());
		// Lying flat disables the button, and its background must be the neutral level picture.
		assertTrue(levelPicture(button, R.drawable.overlay_level_neutral));
		ImageView overlay = a.findViewById(R.id.imgOverlay);
		// The overlay picture arrives later. The loop waits up to 100 rounds of 20 ms, about two
		// seconds, idling the main looper so posted work can set it.
		for (int i = 0; i < 100 && overlay.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertNotNull(overlay.getDrawable());
		tilt(8.5f, 4.9f); // upright but leaning back
		assertFalse(button.isEnabled());
		assertTrue(levelPicture(button, R.drawable.overlay_level_up));
		// Gravity entirely along y means upright with no lean, the one reading here that enables
		// capture and shows the ready picture.
		tilt(9.81f, 0);
		assertTrue(button.isEnabled());
		assertTrue(levelPicture(button, R.drawable.overlay_level_ready));
		c.pause();
		// Pausing removes the camera preview, and resuming adds it back.
		assertEquals(3, frame.getChildCount());
		c.resume();
		assertEquals(4, frame.getChildCount());
		// An extra photo needs no level.
		Activity x = Robolectric.buildActivity(EvalPhotoCaptureActivity.class,
				intent(EvalPhotoCaptureActivity.class, e).putExtra("_IMAGE_TYPE_INDEX", 14)).setup().get();
		tilt(0, 9.81f);
		assertTrue(x.findViewById(R.id.btnPhoto).isEnabled());
		x.onRequestPermissionsResult(100, new String[0], new int[0]); // an interrupted request
		// a picture that cannot be saved closes the progress and leaves the screen ready
		File photos = new File(LpgApp.getExternalDirectory("photo"));
		// A plain file where the photo folder should be makes saving fail. The progress dialog
		// must be closed, and after the folder is restored the next tap saves and returns.
		assertTrue(photos.delete() && photos.createNewFile());
		click(x, R.id.btnPhoto);
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		assertTrue(photos.delete() && photos.mkdir());
		click(x, R.id.btnPhoto);
		Intent result = shadowOf(x).getResultIntent();
		// The result carries back the same index and the path of a file holding the camera's
		// bytes.
		assertEquals(14, result.getIntExtra("_IMAGE_TYPE_INDEX", -1));
		assertArrayEquals(jpeg(), Files.readAllBytes(new File(result.getStringExtra("_CAPTURED_IMAGE_PATH")).toPath()));
		// without a camera a tap leaves the screen ready too
		JpegCamera.available = false;
		try {
			Activity none = Robolectric.buildActivity(EvalPhotoCaptureActivity.class,
					intent(EvalPhotoCaptureActivity.class, e).putExtra("_IMAGE_TYPE_INDEX", 14)).setup().get();
			click(none, R.id.btnPhoto);
			assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		} finally {
			JpegCamera.available = true;
		}
	}

	// Helpers

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The accelerometer reads gravity along the device's y (up the screen) and z (out of it). */
	private static void tilt(float y, float z) {
		// x stays 0. The event goes to every registered listener, and the main looper is idled so
		// the screen's response is on screen before the next assert.
		SensorManager sm = sensors();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, y, z })
				.setTimestamp(System.nanoTime()).build());
		shadowOf(getMainLooper()).idle();
	}

	private static boolean levelPicture(View button, int id) {
		// The resource is decoded with the app's own helper at 800x282 so both bitmaps go through
		// the same sampling before sameAs compares their pixels.
		Bitmap shown = ((BitmapDrawable) button.getBackground()).getBitmap();
		return shown.sameAs(UiHelper.decodeSampledBitmapResource(button.getResources(), id, 800, 282));
	}

	private static byte[] jpeg() {
		// Same size, colour and quality on every call. Tests compare saved files against a new
		// call, so the bytes must come out the same each time.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static String jpegFile() throws Exception {
		// Created in the app's photo folder, where photo paths are expected to live.
		File f = File.createTempFile("photo", ".jpg", new File(LpgApp.getExternalDirectory("photo")));
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(jpeg());
		}
		return f.getPath();
	}

	private static ProtocolRecommendation eval(int gender, int type) {
		Visit v = new Visit();
		v.setLastName("Doe");
		v.setFirstName("Ann");
		v.setBirthDate(new Date());
		v.setGender(gender);
		ProtocolRecommendation e = new ProtocolRecommendation();
		// Saving the patient supplies the id the evaluation points to. The birth date and
		// evaluation date are both the current time.
		e.setPatientId(new LpgWorldSqliteDal().savePatient(v));
		e.setType(type);
		e.setDate(new Date());
		e.setPatientName(v.toString());
		return e;
	}

	private static String items(Activity a, int arrayId) {
		return a.getResources().getStringArray(arrayId)[1];
	}

	/** Taps a photo slot and gives back what the capture screen returned. */
	private static void photoResult(Activity p, int slot, String path, int index) {
		// Taps the slot and checks that the capture screen is what it starts for a result.
		click(p, slot);
		Intent capture = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(EvalPhotoCaptureActivity.class.getName(), capture.getComponent().getClassName());
		// With index 99 the slot is expected to ask with 0. Otherwise the index asked for and the
		// one returned are the same.
		assertEquals(index == 99 ? 0 : index, capture.getIntExtra("_IMAGE_TYPE_INDEX", -1));
		shadowOf(p).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("_CAPTURED_IMAGE_PATH", path).putExtra("_IMAGE_TYPE_INDEX", index));
	}

	/** Taps a photo slot, then on the capture screen takes the picture when level, or quits. */
	private static String shoot(Activity p, int slot, boolean level) {
		click(p, slot);
		Intent capture = shadowOf(p).getNextStartedActivityForResult().intent;
		Activity c = Robolectric.buildActivity(EvalPhotoCaptureActivity.class, capture).setup().get();
		// Level gives gravity along y alone. Not level uses the leaning reading the capture test
		// shows keeping the button off.
		tilt(level ? 9.81f : 8.5f, level ? 0 : 4.9f);
		assertEquals(level, c.findViewById(R.id.btnPhoto).isEnabled());
		if (level) {
			click(c, R.id.btnPhoto);
		} else {
			// Back on the capture screen asks for confirmation, and the positive button quits. The
			// result then carries an empty path.
			c.onBackPressed();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
		}
		Intent result = shadowOf(c).getResultIntent();
		// Whatever code and result the capture screen set are handed to the photo screen, as the
		// system would on return.
		shadowOf(p).receiveResult(capture, shadowOf(c).getResultCode(), result);
		return result.getStringExtra("_CAPTURED_IMAGE_PATH");
	}
}
