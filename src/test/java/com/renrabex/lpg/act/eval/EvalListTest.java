/*
 * Robolectric tests that fill the data store through the static helpers and then drive three
 * screens: the evaluations list, the photo comparison and the full-screen photo. They act through
 * clicks and raw touch events. After each action, idle runs the work the main looper has queued,
 * so dialogs, list reloads and image loads are done before the assertions read them. next reads
 * the intent of the activity a screen tried to start. The photo helper writes real JPEG files so
 * that decoding, EXIF rotation and file deletion are exercised. EvalReviewTest reuses patient,
 * photo and eval.
 */
package com.renrabex.lpg.act.eval;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import app.backup.LpgWorldSqliteDal;
import app.model.ProtocolRecommendation;
import app.model.Visit;

import java.io.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The evaluations list, the photo comparison and the full-screen photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvalListTest {
	/**
	 * One instance is shared by every helper and test; the tests read back through it what the
	 * screens saved or deleted.
	 */
	private static final LpgWorldSqliteDal dal = new LpgWorldSqliteDal();

	/** A patient whose e-mail address is the first name at example.com. */
	static long patient(String last, String first, int gender) {
		Visit p = new Visit();
		p.setLastName(last);
		p.setFirstName(first);
		p.setGender(gender);
		p.setBirthDate(new Date());
		p.setEmail(first.toLowerCase() + "@example.com");
		// Returns the id the store gives the patient; evaluations are linked to the patient
		// through it.
		return dal.savePatient(p);
	}

	/** A w x h JPEG in the photo folder, with the EXIF orientation given (0 = none). */
	static String photo(String name, int w, int h, int orientation) throws IOException {
		// The file goes into the app's external "photo" folder, and a second call with the same
		// name writes over the first file.
		File f = new File(LpgApp.getExternalDirectory("photo"), name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(f);
		// A solid red bitmap is compressed at quality 90, so any size gives a decodable image with
		// no EXIF data.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The orientation tag is written only after the JPEG stream is closed, because
		// ExifInterface rewrites the finished file. For example, 200 x 100 with
		// ORIENTATION_ROTATE_90 should be shown as 100 x 200.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
			exif.saveAttributes();
		}
		return f.getPath();
	}

	/** Saves an evaluation made hoursAgo with the front and right photos given. */
	static ProtocolRecommendation eval(long patientId, int type, int hoursAgo, String front, String right) {
		ProtocolRecommendation e = new ProtocolRecommendation();
		e.setPatientId(patientId);
		e.setType(type);
		// The current time is cut to whole seconds by dividing and multiplying by 1000, then
		// hoursAgo hours are subtracted as a long; hoursAgo 24 takes off 86,400,000 ms.
		e.setDate(new Date(System.currentTimeMillis() / 1000 * 1000 - hoursAgo * 3600000L));
		e.setComment("");
		e.setPhoto1(front);
		e.setPhoto2(right);
		// Every evaluation saved here carries the single answer ET3_BODY = "1", which the Review
		// check expects to be reloaded.
		e.getAnswers().putString("ET3_BODY", "1");
		// The tests read getId() from the returned object after this call, so the save is expected
		// to set the id on it.
		dal.saveEvaluation(e);
		return e;
	}

	/**
	 * Dates as the list and the compare screen show them: day/month/two-digit year, a dash, then
	 * 24-hour time to the minute.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy - HH:mm", Locale.FRENCH);

	private static void idle() {
		// Runs every task pending on the main looper, so work posted by a click has finished
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static Intent next(Activity a) {
		// Returns the next queued started-activity intent and consumes it; it gives null when
		// nothing was started.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void listsEvaluationsAndOpensEachAction() {
		// Anne gets two body evaluations (type 1), 48 and 24 hours old, and Paul gets one face
		// evaluation (type 2), an hour old, so a filtered list and an unfiltered list differ.
		long anne = patient("Martin", "Anne", 1);
		ProtocolRecommendation older = eval(anne, 1, 48, null, null);
		ProtocolRecommendation newer = eval(anne, 1, 24, null, null);
		eval(patient("Durand", "Paul", 0), 2, 1, null, null);

		Intent start = new Intent().putExtra(EvalListActivity.PATIENT_ID_KEY, anne);
		// The patient id extra limits the list to Anne's two evaluations, and the title shows the
		// last name before the first name.
		EvalListActivity a = Robolectric.buildActivity(EvalListActivity.class, start).setup().get();
		ListView list = a.getListView();
		assertEquals("Martin Anne", a.getActionBar().getTitle());
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the older evaluation, so this list runs oldest first. Its text puts the first
		// name, two spaces, then the last name, the type label and the formatted date.
		View r = list.getAdapter().getView(0, null, list);
		assertEquals("Anne  Martin (Body) " + df.format(older.getDate()), ((TextView) r.findViewById(R.id.tvDesc)).getText());

		r.findViewById(R.id.btnEdit).performClick();
		Intent i = next(a);
		assertEquals(EvalPhotoActivity.class.getName(), i.getComponent().getClassName());
		// Edit passes the id under EvalPhotoActivity.evalIdExtra, while Compare below uses the
		// literal "_EVAL_ID" key.
		assertEquals(older.getId(), i.getLongExtra(EvalPhotoActivity.evalIdExtra, -1));

		r.findViewById(R.id.btnCompare).performClick();
		i = next(a);
		assertEquals(EvalPhotoCompareActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(older.getId(), i.getLongExtra("_EVAL_ID", -1));

		// Review reloads the evaluation with its answers, which the list rows do not carry
		r.findViewById(R.id.btnReview).performClick();
		i = next(a);
		assertEquals(EvalReviewActivity.class.getName(), i.getComponent().getClassName());
		ProtocolRecommendation sent = i.getParcelableExtra(EvalMenuActivity.evalObjectExtra);
		assertEquals(older.getId(), sent.getId());
		assertEquals("1", sent.getAnswers().getAnswer("ET3_BODY"));

		// Remove asks first: No keeps the row, Yes deletes it
		r.findViewById(R.id.btnRemove).performClick();
		// The first Remove is answered No, so after the looper runs the adapter still holds both
		// rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		r.findViewById(R.id.btnRemove).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.alertMsgAreYouSure), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Yes removes both the row and the stored record, leaving only the newer evaluation.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(newer.getId(), ((ProtocolRecommendation) list.getAdapter().getItem(0)).getId());
		assertNull(dal.getEvaluation(older.getId()));

		// Without a patient id every evaluation is listed
		a = Robolectric.buildActivity(EvalListActivity.class).setup().get();
		list = a.getListView();
		// Two rows remain: Anne's newer evaluation and Paul's. Paul's, the most recent, is item 1,
		// which keeps the oldest-first order across patients.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(1).toString().startsWith("Paul  Durand (Face) "));
	}

	private static String tag(Activity a, int id) {
		// The image views keep the path of the photo they show in their tag, and null for an empty
		// slot.
		return (String) a.findViewById(id).getTag();
	}

	@Test
	public void comparesPhotosStepsBetweenEvaluationsAndRemovesOne() throws IOException {
		long anne = patient("Martin", "Anne", 1);
		// The older body evaluation has front and right photos, the face evaluation has a front
		// photo only, and the newer body evaluation has a front photo only. This lets a slot be
		// empty on one side.
		ProtocolRecommendation older = eval(anne, 1, 72, photo("a1.jpg", 40, 30, 0), photo("a2.jpg", 40, 30, 0));
		eval(anne, 2, 48, photo("f1.jpg", 40, 30, 0), null);
		ProtocolRecommendation newer = eval(anne, 1, 24, photo("b1.jpg", 40, 30, 0), null);

		Intent start = new Intent().putExtra("_EVAL_ID", older.getId());
		// The chosen evaluation is the older one, so it takes the compare side and the newest body
		// evaluation takes the reference side.
		EvalPhotoCompareActivity a = Robolectric.buildActivity(EvalPhotoCompareActivity.class, start).setup().get();
		// The latest body evaluation is the reference beside the chosen one, front photos first
		assertEquals(df.format(newer.getDate()), ((TextView) a.findViewById(R.id.txtReferenceDate)).getText().toString());
		assertEquals(df.format(older.getDate()), ((TextView) a.findViewById(R.id.txtCompareDate)).getText().toString());
		assertEquals(newer.getPhoto1(), tag(a, R.id.imgReference));
		assertEquals(older.getPhoto1(), tag(a, R.id.imgCompare));
		assertNotNull(((ImageView) a.findViewById(R.id.imgCompare)).getDrawable());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutBodyButtons).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layoutFaceButtons).getVisibility());

		// Slot buttons: the right photo, an empty slot on the reference side, the extra row
		click(a, R.id.btnPhotoBody2);
		// The second slot button switches both sides to the right photo. The newer evaluation has
		// none, so its view loses both its tag and its drawable.
		assertEquals(older.getPhoto2(), tag(a, R.id.imgCompare));
		assertNull(tag(a, R.id.imgReference));
		assertNull(((ImageView) a.findViewById(R.id.imgReference)).getDrawable());
		click(a, R.id.btnPhotoBody5);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutExtraButtonsBody).getVisibility());
		// The fifth button toggles the extra row and its label changes to photo_less; the click on
		// button 1 then returns both sides to the front photos for the stepping checks.
		assertEquals(a.getString(R.string.photo_less), ((Button) a.findViewById(R.id.btnPhotoBody5)).getText());
		click(a, R.id.btnPhotoBody1);

		// Next skips the face evaluation; there is nothing after the newest or before the oldest
		click(a, R.id.btnNext);
		assertEquals(newer.getPhoto1(), tag(a, R.id.imgCompare));
		click(a, R.id.btnNext);
		assertEquals(newer.getPhoto1(), tag(a, R.id.imgCompare));
		click(a, R.id.btnPrev);
		// Two Prev clicks are needed to get back to the older evaluation, because the second one
		// does nothing once the face evaluation has been skipped.
		click(a, R.id.btnPrev);
		assertEquals(older.getPhoto1(), tag(a, R.id.imgCompare));

		// A tap on a photo opens it full screen
		click(a, R.id.imgReference);
		Intent i = next(a);
		assertEquals(EvalPhotoDisplayActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(newer.getPhoto1(), i.getStringExtra(EvalPhotoActivity.photoFilePathExtra));

		// Removing the compared front photo asks, then deletes the file and clears the slot
		click(a, R.id.btnRemovePicture2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// No leaves the photo file on disk.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(new File(older.getPhoto1()).exists());
		String front = older.getPhoto1();
		click(a, R.id.btnRemovePicture2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(front).exists());
		// Only the front path is cleared in the stored evaluation; the right photo keeps its path.
		assertNull(dal.getEvaluation(older.getId()).getPhoto1());
		assertEquals(older.getPhoto2(), dal.getEvaluation(older.getId()).getPhoto2());
		assertNull(tag(a, R.id.imgCompare));
		assertNull(((ImageView) a.findViewById(R.id.imgCompare)).getDrawable());
		// An empty slot asks nothing
		d = ShadowAlertDialog.getLatestAlertDialog();
		click(a, R.id.btnRemovePicture2);
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static ZoomImageView zoomView(EvalPhotoDisplayActivity a) {
		RelativeLayout layout = (RelativeLayout) a.findViewById(R.id.relative_layout);
		// The zoom view is found as child 0 of relative_layout.
		return (ZoomImageView) layout.getChildAt(0);
	}

	private static float scaleOf(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		// Only the horizontal scale is read, which assumes the image is scaled by the same factor
		// on both axes.
		return m[Matrix.MSCALE_X];
	}

	/**
	 * Builds one pointer for each x,y pair, with pointer ids 0..n-1, and sends the event straight
	 * to the view; (100,50,120,60) gives two pointers.
	 */
	private static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int k = 0; k < n; k++) {
			props[k] = new MotionEvent.PointerProperties();
			props[k].id = k;
			coords[k] = new MotionEvent.PointerCoords();
			coords[k].x = xy[2 * k];
			coords[k].y = xy[2 * k + 1];
		}
		// The times, meta state, buttons, device, edge flags, source and flags are all zero, and
		// the x and y precision are 1.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void showsPhotoFullScreenUprightAndZoomsUpToMaxScale() throws IOException {
		String path = photo("turned.jpg", 200, 100, ExifInterface.ORIENTATION_ROTATE_90);
		Intent start = new Intent().putExtra(EvalPhotoActivity.photoFilePathExtra, path);
		// visible() attaches the window, so the view gets a real size for the fit check below.
		EvalPhotoDisplayActivity a = Robolectric.buildActivity(EvalPhotoDisplayActivity.class, start).setup().visible().get();
		idle();
		ZoomImageView v = zoomView(a);
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		assertEquals(100, b.getWidth());
		// The rotation tag is applied on load: the 200 x 100 file becomes a 100 x 200 bitmap.
		assertEquals(200, b.getHeight());
		float fit = scaleOf(v);
		// The fitted scale makes the whole upright image fit, which means the smaller of the width
		// ratio and the height ratio.
		assertEquals(Math.min(v.getWidth() / 100f, v.getHeight() / 200f), fit, 0.001f);

		// A pinch far wider than the screen stops at four times the fitted scale
		int up2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch(v, MotionEvent.ACTION_DOWN, 150, 200);
		touch(v, up2, 150, 200, 160, 210);
		// The fingers start about 14 px apart and grow 50 px further apart on each axis per step.
		// After ten steps they are about 1428 px apart, a ratio near 100, so the scale must clamp
		// at four times the fitted scale.
		for (int k = 1; k <= 10; k++) touch(v, MotionEvent.ACTION_MOVE, 150 - 50 * k, 200 - 50 * k, 160 + 50 * k, 210 + 50 * k);
		assertEquals(4 * fit, scaleOf(v), 0.001f);

		// A file that is no image throws, and the screen stays empty
		File bad = new File(LpgApp.getExternalDirectory("photo"), "bad.jpg");
		Files.write(bad.toPath(), "not an image".getBytes());
		// Loading the file directly throws IOException; opening the screen with the same path must
		// not show a drawable.
		assertThrows(IOException.class, () -> v.setImageFile(bad.getPath()));
		start = new Intent().putExtra(EvalPhotoActivity.photoFilePathExtra, bad.getPath());
		a = Robolectric.buildActivity(EvalPhotoDisplayActivity.class, start).setup().get();
		assertNull(zoomView(a).getDrawable());
	}
}
