/*
 * Robolectric tests for the review of one evaluation. They cover the protocol, cosmetic and
 * visit-count spinners chosen from its answers and the durations shown beside them. They also
 * cover the background and help pop-ups, saving, the PDF file, and the intents that mail the PDF
 * and the photos. recommendationRules also calls ProtocolRecommendation's recommendation methods
 * directly on evaluations that are never shown. The helpers build an evaluation from key/value
 * answers, pass it parcelled to EvalReviewActivity and run the looper, so spinner selections
 * posted during setup have been reported before the tests read them. setUp resets the static
 * doctor and country in LpgApp and switches on device-like spinner selection; tearDown removes
 * that property.
 */
package com.renrabex.lpg.act.eval;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.*;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.renrabex.lpg.R;
import com.renrabex.lpg.act.HomeActivity;
import com.renrabex.lpg.act.LpgApp;

import app.backup.LpgWorldSqliteDal;
import app.model.Doctor;
import app.model.ProtocolRecommendation;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The review of an evaluation, its PDF and the e-mails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvalReviewTest {
	/**
	 * The tests read saved evaluations back through this instance.
	 */
	private static final LpgWorldSqliteDal dal = new LpgWorldSqliteDal();

	/** Spinners select as on a device (a selection is reported once laid out), no doctor, no country. */
	@Before
	public void setUp() {
		// The property is set for the whole process, which is why tearDown clears it after each
		// test.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The current doctor and country are static in LpgApp, so a value set by one test, such as
		// the doctor in the mail test, is cleared here before the next.
		LpgApp.setCurrentDoctor(null);
		LpgApp.setCountry(null);
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private static long patient(int gender) {
		// Every patient is Martin Anne, which pdfText relies on to name the file; gender 1 gives
		// the woman's screens and 0 the man's.
		return EvalListTest.patient("Martin", "Anne", gender);
	}

	/** A new, unsaved evaluation with the answers given as key, value pairs. */
	private static ProtocolRecommendation eval(long patientId, int type, String... answers) {
		ProtocolRecommendation e = new ProtocolRecommendation();
		e.setPatientId(patientId);
		e.setType(type);
		e.setDate(new Date());
		// The answers are read two at a time. ("ET3_BODY", "2") puts one answer, and an odd count
		// would read past the end of the array.
		for (int i = 0; i < answers.length; i += 2) e.getAnswers().putString(answers[i], answers[i + 1]);
		return e;
	}

	/** Woman, body: shape 2 (apple), drainage zoning, express priorities 3 and 1. */
	private static ProtocolRecommendation womanBody(long patientId) {
		return eval(patientId, 1, "ET3_BODY", "2", "ZONING_WOMAN_5", "7", "ZONING_WOMAN_6", "7",
				"PRIORITY_BODY1", "3", "PRIORITY_BODY2", "1");
	}

	private static EvalReviewActivity review(ProtocolRecommendation e) {
		// The evaluation object itself travels in the intent, so an evaluation never saved, with
		// no id yet, can be reviewed.
		Intent i = new Intent().putExtra(EvalMenuActivity.evalObjectExtra, e);
		EvalReviewActivity a = Robolectric.buildActivity(EvalReviewActivity.class, i).setup().get();
		// Setup posts the spinner selection callbacks, and the durations and cosmetics they fill
		// in appear only after the looper has run.
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String selected(EvalReviewActivity a, int spinner) {
		// Gives the text of the chosen item; a spinner with nothing selected would throw here.
		return ((Spinner) a.findViewById(spinner)).getSelectedItem().toString();
	}

	private static String text(EvalReviewActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int visibility(EvalReviewActivity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** The background shows the drawable given (each one has its own colour). */
	private static void assertBackground(EvalReviewActivity a, int drawable) {
		BitmapDrawable bg = (BitmapDrawable) a.findViewById(R.id.mainLayout).getBackground();
		// Only the top-left pixel of the decoded resource and of the background bitmap are
		// compared.
		assertEquals(BitmapFactory.decodeResource(a.getResources(), drawable).getPixel(0, 0), bg.getBitmap().getPixel(0, 0));
	}

	private static void assertHelpBox(EvalReviewActivity a, int button, int title, int body, int note) {
		a.findViewById(button).performClick();
		// The popup is the latest one the application shadow has seen; its content holds the
		// title, body and note TextViews in that order.
		PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		LinearLayout box = (LinearLayout) popup.getContentView();
		assertEquals(a.getString(title), ((TextView) box.getChildAt(0)).getText().toString());
		assertEquals(a.getString(body), ((TextView) box.getChildAt(1)).getText().toString());
		assertEquals(a.getString(note), ((TextView) box.getChildAt(2)).getText().toString());
		// the box opens where the button is
		int[] at = new int[2];
		a.findViewById(button).getLocationOnScreen(at);
		// The window layout parameters of the popup's root give the position it was shown at,
		// which must equal the button's screen location.
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) box.getRootView().getLayoutParams();
		assertArrayEquals(at, new int[] { lp.x, lp.y });
		popup.dismiss();
	}

	@Test
	public void reviewPreselectsProtocolsSavesOnceAndGoesHome() {
		long anne = patient(1);
		EvalReviewActivity a = review(womanBody(anne));
		assertBackground(a, R.drawable.background_review_body_woman_1280x670);
		assertEquals("Apple Shape Reshaping", selected(a, R.id.spinnerProtocolClassic1));
		// Each duration label follows the protocol chosen on its line, so changing a spinner has
		// to update its label after the looper runs.
		assertEquals("35\"", text(a, R.id.tvClassic1duration));
		assertEquals("Lymphatic Drainage", selected(a, R.id.spinnerProtocolClassic2));
		assertEquals("30\"", text(a, R.id.tvClassic2duration));
		assertEquals("Express Arm Firming", selected(a, R.id.spinnerProtocolExpress1));
		assertEquals("15\"", text(a, R.id.tvExpress1duration));
		assertEquals("Express Light Legs", selected(a, R.id.spinnerProtocolExpress2));
		assertEquals("Face Lift Session", text(a, R.id.tvExceptionProtocol));
		// Apple shape suggests the detox oil, drainage the intensive gel; no third cosmetic
		assertEquals(a.getString(R.string.cosmetic_body_5a), selected(a, R.id.spinnerCosmetic1));
		assertEquals(a.getString(R.string.cosmetic_body_2a), selected(a, R.id.spinnerCosmetic2));
		assertEquals(View.VISIBLE, visibility(a, R.id.layoutCosmetic2));
		assertEquals(View.GONE, visibility(a, R.id.layoutCosmetic3));
		assertEquals(View.VISIBLE, visibility(a, R.id.line_body_cosmetic15_1));
		assertHelpBox(a, R.id.btn_help_body_cosmetic15_1, R.string.cosmetic_body_7a, R.string.cosmetic_body_7b, R.string.cosmetic_body_7c);

		((Spinner) a.findViewById(R.id.spinnerVisitCount)).setSelection(2);
		((Spinner) a.findViewById(R.id.spinnerProtocolClassic2)).setSelection(5);
		// Visit count position 2 and classic 2 position 5 are read back as "12 sessions" and
		// "Cellulite Smoothing" when the saved evaluation is reopened.
		idle();
		((TextView) a.findViewById(R.id.etComment)).setText("Drink water");
		a.findViewById(R.id.btnSave).performClick();
		// The toast confirms the save and the button is disabled, so the single stored evaluation
		// shows that exactly one save was made.
		assertEquals(a.getString(R.string.eval_saved), ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.btnSave).isEnabled());
		assertEquals(1, dal.getEvaluations(anne).size());
		ProtocolRecommendation saved = dal.getEvaluations(anne).get(0);
		assertEquals("Drink water", saved.getComment());

		a.findViewById(R.id.btnBackhome).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Reopened, a saved evaluation shows what was stored, locked, without Save
		a = review(dal.getEvaluation(saved.getId()));
		assertEquals("Cellulite Smoothing", selected(a, R.id.spinnerProtocolClassic2));
		assertEquals("12 sessions", selected(a, R.id.spinnerVisitCount));
		assertEquals("Drink water", text(a, R.id.etComment));
		assertEquals(View.GONE, visibility(a, R.id.btnSave));
		// A reopened stored evaluation shows its spinners but leaves them unclickable.
		assertFalse(a.findViewById(R.id.spinnerProtocolClassic1).isClickable());
	}

	@Test
	public void faceReviewForAManDropsTotalEyeAreaAndShowsItsCosmetics() throws Exception {
		EvalReviewActivity a = review(eval(patient(0), 2, "ET3_FACE", "2", "EQS_FACE0", "1", "EQS_FACE1", "3",
				"ZONING_FACE_2", "1"));
		assertBackground(a, R.drawable.background_review_face_man_1280x670);
		Spinner classic1 = (Spinner) a.findViewById(R.id.spinnerProtocolClassic1);
		// The man's face list has 8 protocols, and position 5 shows which entries it holds.
		assertEquals(8, classic1.getCount());
		assertEquals("Men Skin Renewal", classic1.getItemAtPosition(5));
		assertEquals("Men Face Firming", selected(a, R.id.spinnerProtocolClassic1));
		assertEquals("30\"", text(a, R.id.tvClassic1duration));
		// Sublime is suggested by the zoning; after the removal its duration still lines up
		assertEquals("Men Eye Contour", selected(a, R.id.spinnerProtocolClassic2));
		assertEquals("20\"", text(a, R.id.tvClassic2duration));
		// No express priority: the last protocol, and "Other" on the second line
		assertEquals("Express Men Face Firming", selected(a, R.id.spinnerProtocolExpress1));
		assertEquals(a.getString(R.string.other_suggestion), selected(a, R.id.spinnerProtocolExpress2));
		// When "Other" is chosen, the duration label is empty.
		assertEquals("", text(a, R.id.tvExpress2duration));
		assertEquals("Men Neck Firming", text(a, R.id.tvExceptionProtocol));
		assertEquals(View.VISIBLE, visibility(a, R.id.layoutException));
		// Ageing type 2 picks the second face cosmetic, whose advice the help box shows
		assertEquals(a.getString(R.string.cosmetic_face_6a), selected(a, R.id.spinnerCosmetic1));
		assertHelpBox(a, R.id.btn_help_cosmetic_spinner1, R.string.cosmetic_face_6a, R.string.cosmetic_face_6b, R.string.cosmetic_face_6c);
		int[] shown = { R.id.line_face_cosmetic13_4, R.id.line_face_cosmetic13_2, R.id.line_face_cosmetic13_9, R.id.line_face_cosmetic15_1 };
		int[] hidden = { R.id.line_face_cosmetic13_6, R.id.line_face_cosmetic13_5, R.id.line_face_cosmetic13_8, R.id.line_face_cosmetic153_1 };
		for (int id : shown) assertEquals(View.VISIBLE, visibility(a, id));
		for (int id : hidden) assertEquals(View.GONE, visibility(a, id));
		// Its PDF (storage not mounted: nothing is sent) has the face protocols and cosmetics
		a.findViewById(R.id.btnGenerateAndSendPDF).performClick();
		String text = pdfText("Face");
		assertTrue(text, text.contains("Men Eye Contour") && text.contains(a.getString(R.string.cosmetic_face_4a)));
	}

	@Test
	public void bodyReviewForAManOrWithoutMorphotype() {
		// For a man's body, priority 2 gives the back express, which in turn chooses the scrub
		// cosmetic.
		EvalReviewActivity a = review(eval(patient(0), 1, "ET3_BODY", "1", "PRIORITY_BODY1", "2"));
		assertBackground(a, R.drawable.background_review_body_man_1280x670);
		assertEquals("Male Body Contouring", selected(a, R.id.spinnerProtocolClassic1));
		assertEquals(View.INVISIBLE, visibility(a, R.id.spinnerProtocolClassic2));
		assertEquals(View.INVISIBLE, visibility(a, R.id.layoutException));
		assertEquals("Express Back Release", selected(a, R.id.spinnerProtocolExpress1));
		// The back express suggests the scrub
		assertEquals(a.getString(R.string.cosmetic_body_4a), selected(a, R.id.spinnerCosmetic1));
		assertEquals(View.VISIBLE, visibility(a, R.id.layoutCosmetic1));
		// Next on the morphotype screen leaves no answer: the last protocols and "Other"
		a = review(eval(patient(1), 1));
		assertEquals("Face Lift Session", selected(a, R.id.spinnerProtocolClassic1));
		assertEquals(a.getString(R.string.other_suggestion), selected(a, R.id.spinnerProtocolClassic2));
		assertEquals("", text(a, R.id.tvClassic2duration));
		assertEquals("Express Buttock Lift", selected(a, R.id.spinnerProtocolExpress1));
	}

	@Test
	public void recommendationRules() {
		// The digit in each returned label is the position the rule chose in the array passed in.
		String[] d = { "d0", "d1", "d2", "d3", "d4", "d5", "d6", "d7" };
		// Best zoning score: fat stock 1/2 beats drainage 2/5; on a tie (aqueous 2/5, drainage 2/5) the earlier protocol wins
		assertEquals("d1", eval(1, 1, "ZONING_WOMAN_3", "2", "ZONING_WOMAN_7", "7", "ZONING_WOMAN_8", "7").getBestScoredProtocol(d));
		assertEquals("d6", eval(1, 1, "ZONING_WOMAN_5", "6", "ZONING_WOMAN_6", "6", "ZONING_WOMAN_7", "7", "ZONING_WOMAN_8", "7")
				.getBestScoredProtocol(d));
		// Face cosmetics: mattifying for bit 1 alone or bit 8; lips bits 1 and 8 give one entry; base care always
		assertEquals(Arrays.asList("d3", "d5"), eval(1, 2, "EQS_FACE0", "9").getFaceProtocols(d));
		assertEquals(Arrays.asList("d5"), eval(1, 2, "EQS_FACE0", "3").getFaceProtocols(d));
		assertEquals(Arrays.asList("d2", "d4", "d5", "d6"),
				eval(1, 2, "EQS_FACE1", "2", "EQS_FACE3", "9", "ZONING_FACE_3", "2").getFaceProtocols(d));
		// Classic face 1 needs both answers; ageing 1 gives detox when bit 2 is set
		assertEquals("d3", eval(1, 2, "EQS_FACE0", "2", "EQS_FACE1", "1").getClassicFace1Protocol(d, 1, null));
		// With EQS_FACE0 missing, the result is the empty string, not a protocol.
		assertEquals("", eval(1, 2, "EQS_FACE1", "1").getClassicFace1Protocol(d, 1, null));
		// Classic face 2: renewal, then sublime; the decollete only for a woman when nothing else
		assertEquals("d5", eval(1, 2, "EQS_FACE0", "2", "ZONING_FACE_2", "1").getClassicFace2Protocol(d, 1, null));
		assertEquals("d6", eval(1, 2, "EQS_FACE0", "1", "ZONING_FACE_2", "1", "ZONING_FACE_8", "2").getClassicFace2Protocol(d, 1, null));
		assertEquals("d7", eval(1, 2, "ZONING_FACE_8", "2").getClassicFace2Protocol(d, 1, null));
		// The same zoning answer for a man (gender 0) gives an empty string instead of the
		// decollete.
		assertEquals("", eval(1, 2, "ZONING_FACE_8", "2").getClassicFace2Protocol(d, 0, null));
	}

	/** The text of today's PDF of Martin Anne for the type given. */
	private static String pdfText(String type) throws Exception {
		// The file name is today's date as dd-MM-yyyy, then " Martin Anne - ", then the type and
		// ".pdf", so the PDF must be made on the same day the test reads it.
		String name = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH).format(new Date()) + " Martin Anne - " + type + ".pdf";
		PdfReader reader = new PdfReader(new File(LpgApp.getExternalDirectory("pdf"), name).getPath());
		PdfTextExtractor x = new PdfTextExtractor(reader);
		StringBuilder sb = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs to getNumberOfPages inclusive.
		for (int p = 1; p <= reader.getNumberOfPages(); p++) sb.append(x.getTextFromPage(p)).append('\n');
		reader.close();
		return sb.toString();
	}

	private static Intent mail(EvalReviewActivity a, String action) {
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The screen starts a chooser whose EXTRA_INTENT holds the real send intent; the send
		// intent's action is checked and it is returned for further checks.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent i = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, i.getAction());
		return i;
	}

	@Test
	public void generatesThePdfAndMailsItAndThePictures() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long anne = patient(1);
		String front = EvalListTest.photo("front.jpg", 40, 30, 0), right = EvalListTest.photo("right.jpg", 40, 30, 0);
		EvalListTest.eval(anne, 1, 24, front, right);
		ProtocolRecommendation e = womanBody(anne);
		e.setPhoto1(front);
		e.setPhoto2(right);
		Doctor doctor = new Doctor();
		doctor.setEmail("doctor@example.com");
		LpgApp.setCurrentDoctor(doctor);
		// Storage is mounted here, unlike the face test, so the send path goes as far as the
		// permission check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EvalReviewActivity a = review(e);
		((Spinner) a.findViewById(R.id.spinnerProtocolClassic2)).setSelection(5);
		idle();
		((TextView) a.findViewById(R.id.etComment)).setText("Drink two litres of water");

		// Without the storage permission the PDF is made but nothing is sent: the permission is asked
		a.findViewById(R.id.btnGenerateAndSendPDF).performClick();
		assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
		// After the first click the only queued start is not a chooser and then nothing follows;
		// the permission request is the result instead.
		assertNull(shadowOf(a).getNextStartedActivity());
		// The click asks for write access to external storage.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Once the permission is granted, the same click writes the PDF and starts the mail
		// chooser.
		a.findViewById(R.id.btnGenerateAndSendPDF).performClick();
		String text = pdfText("Body");
		for (String s : new String[] { a.getString(R.string.pdf_title), "Martin Anne", "Apple Shape Reshaping", "Cellulite Smoothing", "Express Arm Firming",
				"Express Light Legs", "Face Lift Session", a.getString(R.string.cosmetic_body_5a), "Drink two litres of water" })
			assertTrue(s + " in " + text, text.contains(s));
		Intent m = mail(a, Intent.ACTION_SEND);
		assertArrayEquals(new String[] { "anne@example.com" }, m.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Uri uri = m.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.renrabex.lpg.fileprovider", uri.getAuthority());
		// The file is opened through the app's FileProvider; its first byte '%' comes from the
		// "%PDF" header that every PDF file begins with.
		InputStream in = app.getContentResolver().openInputStream(uri);
		assertEquals('%', in.read());
		in.close();

		a.findViewById(R.id.btnPrint).performClick();
		// The Print button mails the photos to the current doctor, not to the patient, as one
		// multiple send. The subject joins the pictures label, the patient's name and the type.
		m = mail(a, Intent.ACTION_SEND_MULTIPLE);
		assertArrayEquals(new String[] { "doctor@example.com" }, m.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(a.getString(R.string.eval_review_pictures) + " / Martin Anne / Body", m.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> photos = m.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The two photos come in order, front first.
		assertEquals(2, photos.size());
		assertTrue(photos.get(0).toString().endsWith("/front.jpg"));

		// Without network both buttons show the network dialog and send nothing
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, each button shows the network dialog; pressing its positive
		// button starts no activity.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int button : new int[] { R.id.btnGenerateAndSendPDF, R.id.btnPrint }) {
			a.findViewById(button).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.alertTitleNetwork), shadowOf(d).getTitle());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}
}
