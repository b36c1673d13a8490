/*
 * Drives the evaluation screens under Robolectric and checks what each screen writes into the
 * evaluation's answers before passing it on. Every screen is opened on a ProtocolRecommendation
 * carried as an intent extra. The helpers patient, eval and menu build the starting state: a
 * stored patient made LpgApp's current patient, then the evaluation that the menu's Body or Face
 * button puts in the next intent. Each following screen is started from the intent the previous
 * one fired, so answers build up along the chain from menu to questions, measurements, type
 * selection, zoning and priorities. tearDown clears the current patient so one test's patient does
 * not reach the next.
 */
package com.renrabex.lpg.act.eval;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.renrabex.lpg.act.eval.EvalSteps.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Date;

import app.backup.LpgWorldSqliteDal;
import app.model.AnswerMap;
import app.model.ProtocolRecommendation;
import app.model.Visit;

/** Starting an evaluation, questions, body measurements, type selection, body zoning. */
@RunWith(RobolectricTestRunner.class)
public class EvalStartTest {

	/**
	 * LpgApp holds the current patient through static calls, so it is reset after each test; the
	 * menu starts nothing without a current patient.
	 */
	@After
	public void tearDown() {
		LpgApp.setCurrentPatient(null);
	}

	@Test
	public void womanBodyEvaluationFromTheMenuToThePriorities() {
		long id = patient(1);
		Activity a = Robolectric.buildActivity(EvalMenuActivity.class).setup().get();
		click(a, R.id.btnBody);
		// Each screen is started from the evaluation carried by the intent the previous screen
		// fired, as the app itself would hand it on.
		a = start(EvalQuestionsActivity.class, ev(next(a, EvalQuestionsActivity.class)));
		// The first choice of question 1 needs no follow-up, so Next is enabled; it is stored as
		// "1" below, and radio_p2q4b, the second choice, as "2".
		click(a, R.id.radio_p1q1a);
		click(a, R.id.radio_p2q4b);
		click(a, R.id.btnNext);
		a = start(EvalBodyIMCActivity.class, ev(next(a, EvalBodyIMCActivity.class)));
		type(a, R.id.etHeight, "165");
		type(a, R.id.etWeight, "60");
		type(a, R.id.etWaist, "72");
		// BMI is weight over height in metres squared, to one decimal: 60 / (1.65 × 1.65) = 60 /
		// 2.7225 ≈ 22.04, shown as 22.0.
		assertEquals("22.0", text(a, R.id.tvBmi));
		click(a, R.id.btnNext);
		a = start(EvalType3SelectionActivity.class, ev(next(a, EvalType3SelectionActivity.class)));
		// A type button both stores the choice and moves on, with no Next click.
		click(a, R.id.btnType2);
		a = start(EvalBodyZoningActivity.class, ev(next(a, EvalBodyZoningActivity.class)));
		// zone picks item i of the zone's popup, item 0 being the header; zones 2 and 8 store the
		// item's position, but zone 5's list skips a choice, so its item 3 is stored as "4".
		zone(a, R.id.btnZoneWoman2, 2);
		zone(a, R.id.btnZoneWoman5, 3);
		zone(a, R.id.btnZoneWoman8, 5);
		click(a, R.id.btnNext);
		ProtocolRecommendation e = ev(next(a, EvalPriorityActivity.class));
		assertEquals(id, e.getPatientId());
		// Type 1 is the body evaluation and type 2 the face one, as the menu test shows.
		assertEquals(1, e.getType());
		assertTrue(e.toString().startsWith("Durand Marie (Body) "));
		// EQS_P2_1 was never answered and is stored as "0"; EV_BIMC_03 is the BMI computed above;
		// EV_BIMC_05, hips, was left empty and is stored as an empty string.
		String[][] expected = { { "EQS_P1_1", "1" }, { "EQS_P2_4", "2" }, { "EQS_P2_1", "0" }, { "EV_BIMC_01", "165" },
				{ "EV_BIMC_02", "60" }, { "EV_BIMC_03", "22.0" }, { "EV_BIMC_04", "72" }, { "EV_BIMC_05", "" }, { "ET3_BODY", "2" },
				{ "ZONING_WOMAN_2", "2" }, { "ZONING_WOMAN_5", "4" }, { "ZONING_WOMAN_8", "5" } };
		for (String[] kv : expected)
			assertEquals(kv[0], kv[1], e.getAnswers().getAnswer(kv[0]));
		// the capture of the woman diagram, without the Next button, in the photo folder
		File shot = new File(e.getAnswers().getAnswer("ZONING_SCREEN_CAPTURE"));
		// The capture is written in LpgApp's photo directory, and its path is stored under
		// ZONING_SCREEN_CAPTURE.
		assertEquals(new File(LpgApp.getExternalDirectory("photo")), shot.getParentFile());
		Bitmap b = BitmapFactory.decodeFile(shot.getPath());
		View woman = a.findViewById(R.id.layoutZoningWoman);
		// The bitmap has the woman diagram's own size, so it is taken of that layout and not of
		// the whole screen.
		assertEquals(woman.getWidth(), b.getWidth());
		assertEquals(woman.getHeight(), b.getHeight());
		// After the capture, Next is visible again and the diagram still has its background
		// drawable.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnNext).getVisibility());
		assertEquals(R.drawable.eval_zoning_woman, background(a, R.id.layoutZoningWoman));
	}

	@Test
	public void menuMakesBodyAndFaceEvaluationsForTheCurrentPatientOnly() {
		long id = patient(0);
		Activity a = Robolectric.buildActivity(EvalMenuActivity.class).setup().get();
		// The action bar shows the current patient as last name then first name.
		assertEquals("Durand Marie", a.getActionBar().getTitle());
		// The date must fall between this instant and the check below, so the evaluation is dated
		// during the click.
		long before = System.currentTimeMillis();
		click(a, R.id.btnFace);
		ProtocolRecommendation e = ev(next(a, EvalQuestionsActivity.class));
		assertEquals(id, e.getPatientId());
		assertEquals(2, e.getType());
		// The evaluation is new and has not been stored yet.
		assertTrue(e.isIdUnset());
		assertTrue(e.getDate().getTime() >= before && e.getDate().getTime() <= System.currentTimeMillis());
		assertTrue(e.toString().startsWith("Durand Marie (Face) "));
		// Answers start empty; the later screens add their own keys.
		assertTrue(e.getAnswers().isEmpty());
		// without a current patient neither button starts anything
		LpgApp.setCurrentPatient(null);
		a = Robolectric.buildActivity(EvalMenuActivity.class).setup().get();
		click(a, R.id.btnBody);
		click(a, R.id.btnFace);
		// Neither click fired an intent, so the shadow has none queued.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void questionsHidePage1ForMenAndNeedQuestion1AndItsFollowUpForWomen() {
		// a man: page 1 hidden, Next free, unanswered questions saved as 0; face goes to the type selection
		Activity a = start(EvalQuestionsActivity.class, eval(0, 2));
		assertEquals(View.GONE, a.findViewById(R.id.layoutPage1).getVisibility());
		assertTrue(a.findViewById(R.id.btnNext).isEnabled());
		click(a, R.id.btnNext);
		// EQS_P1_1 sat on the hidden page and EQS_P3_Q2 is a text field left empty; both are still
		// written, as "0" and as an empty string.
		AnswerMap m = ev(next(a, EvalType3SelectionActivity.class)).getAnswers();
		assertEquals("0", m.getAnswer("EQS_P1_1"));
		assertEquals("", m.getAnswer("EQS_P3_Q2"));
		// a woman: Next waits for question 1, and for its follow-up when the answer is not the first one
		a = start(EvalQuestionsActivity.class, eval(1, 1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutPage1).getVisibility());
		assertFalse(a.findViewById(R.id.btnNext).isEnabled());
		// radio_p1q1c, the third choice, is not the first one, so its follow-up block appears and
		// Next stays disabled until that is answered; it is stored as "3".
		click(a, R.id.radio_p1q1c);
		assertEquals(View.VISIBLE, a.findViewById(R.id.subquestions1layout).getVisibility());
		assertFalse(a.findViewById(R.id.btnNext).isEnabled());
		click(a, R.id.radio_p1q12b);
		assertTrue(a.findViewById(R.id.btnNext).isEnabled());
		((RadioGroup) a.findViewById(R.id.rg_p1q12)).clearCheck();
		assertFalse(a.findViewById(R.id.btnNext).isEnabled());
		// Answered again so that the save below includes it.
		click(a, R.id.radio_p1q12b);
		// page 3 asks "which" only after the first answer
		click(a, R.id.radio_p3_q1b);
		assertEquals(View.GONE, a.findViewById(R.id.subquestions1layout_p3).getVisibility());
		click(a, R.id.radio_p3_q1a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.subquestions1layout_p3).getVisibility());
		type(a, R.id.editWhichQ1, "Aspirin");
		click(a, R.id.btnNext);
		// A body evaluation goes from the questions to the measurements, while the face one above
		// went to the type selection.
		ProtocolRecommendation e = ev(next(a, EvalBodyIMCActivity.class));
		String[][] expected = { { "EQS_P1_1", "3" }, { "EQS_P1_12", "2" }, { "EQS_P3_1", "1" }, { "EQS_P3_Q1", "Aspirin" } };
		for (String[] kv : expected)
			assertEquals(kv[0], kv[1], e.getAnswers().getAnswer(kv[0]));
		// coming back restores the answers, the follow-ups and Next
		a = start(EvalQuestionsActivity.class, e);
		assertEquals(R.id.radio_p1q1c, ((RadioGroup) a.findViewById(R.id.rg_p1q1)).getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.subquestions1layout).getVisibility());
		assertEquals("Aspirin", text(a, R.id.editWhichQ1));
		assertTrue(a.findViewById(R.id.btnNext).isEnabled());
	}

	@Test
	public void measurementsStoreBlanksListEarlierBodyEvaluationsAndRestore() {
		// A woman's body evaluation; menu(2) below adds a face evaluation for the same current
		// patient.
		ProtocolRecommendation e = eval(1, 1);
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		dal.saveEvaluation(menu(2)); // a face evaluation has no measurements and is not listed
		Activity a = start(EvalBodyIMCActivity.class, e);
		// The stored face evaluation is the patient's only one and is not listed, so the history
		// is empty.
		assertEquals("", text(a, R.id.tvHistory));
		type(a, R.id.etHeight, "180");
		// BMI needs both height and weight, so it stays blank here; with 81 kg it is 81 / (1.8 ×
		// 1.8) = 81 / 3.24 = 25.0, and emptying the weight blanks it again.
		assertEquals("", text(a, R.id.tvBmi));
		type(a, R.id.etWeight, "81");
		assertEquals("25.0", text(a, R.id.tvBmi));
		type(a, R.id.etWeight, "");
		assertEquals("", text(a, R.id.tvBmi));
		type(a, R.id.etHips, "98");
		click(a, R.id.btnNext);
		ProtocolRecommendation saved = ev(next(a, EvalType3SelectionActivity.class));
		// EV_BIMC_01 to 06 are height, weight, BMI, waist, hips and thighs; only height and hips
		// are filled, and the emptied weight leaves weight and BMI blank.
		String[] values = { "180", "", "", "", "98", "" };
		for (int i = 0; i < 6; i++)
			assertEquals(values[i], saved.getAnswers().getAnswer("EV_BIMC_0" + (i + 1)));
		// the saved measurements, blanks included, are listed for this patient's next body evaluation
		saved.setDate(new Date(1683201600000L)); // 4 May 2023
		dal.saveEvaluation(saved);
		// Resetting the id makes the next save store a second evaluation, with a later date and a
		// height of 181, as the two history lines below show.
		saved.setId(0);
		saved.setDate(new Date(1714824000000L)); // 4 May 2024, listed first
		saved.getAnswers().putString("EV_BIMC_01", "181");
		dal.saveEvaluation(saved);
		a = start(EvalBodyIMCActivity.class, e);
		// Each line is day/month/two-digit year, then the six values with blanks left empty,
		// newest evaluation first.
		assertEquals("04/05/24: 181 cm,  kg, BMI , waist , hips 98, thighs \n04/05/23: 180 cm,  kg, BMI , waist , hips 98, thighs \n",
				text(a, R.id.tvHistory));
		// measurements already in the evaluation are shown again, with their BMI
		e.getAnswers().putString("EV_BIMC_01", "165");
		e.getAnswers().putString("EV_BIMC_02", "60");
		a = start(EvalBodyIMCActivity.class, e);
		assertEquals("165", text(a, R.id.etHeight));
		// 22.0 is recomputed from 165 and 60, since no BMI answer was put in e.
		assertEquals("22.0", text(a, R.id.tvBmi));
		// a body evaluation saved without measurements is listed with blanks
		ProtocolRecommendation none = menu(1);
		none.setDate(new Date(1746360000000L)); // 4 May 2025, listed first
		dal.saveEvaluation(none);
		a = start(EvalBodyIMCActivity.class, e);
		assertTrue(text(a, R.id.tvHistory).startsWith("04/05/25:  cm,  kg, BMI , waist , hips , thighs \n04/05/24: 181 cm"));
		click(a, R.id.btnNext);
		// next asserts the class of the started screen, so this checks only the route.
		next(a, EvalType3SelectionActivity.class);
	}

	@Test
	public void typeSelectionShowsThePatientsPicturesHelpAndStoresTheChoice() {
		// Rows are gender, 0 man and 1 woman; columns follow the three type buttons.
		int[][] pictures = { { R.drawable.btn_eval_morpho1man, R.drawable.btn_eval_morpho2man, R.drawable.btn_eval_morpho3man },
				{ R.drawable.btn_eval_morpho1woman, R.drawable.btn_eval_morpho2woman, R.drawable.btn_eval_morpho3woman } };
		int[] buttons = { R.id.btnType1, R.id.btnType2, R.id.btnType3 };
		for (int gender = 0; gender <= 1; gender++) {
			Activity a = start(EvalType3SelectionActivity.class, eval(gender, 1));
			for (int i = 0; i < 3; i++)
				assertEquals(pictures[gender][i], background(a, buttons[i]));
		}
		// A face evaluation switches to the aging title and pictures; only the woman's third
		// picture is checked.
		Activity a = start(EvalType3SelectionActivity.class, eval(1, 2));
		assertEquals(a.getString(R.string.face_aging_title), text(a, R.id.tv_type_title));
		assertEquals(R.drawable.btn_eval_aging3woman, background(a, R.id.btnType3));
		// body: help popups, then the choice is stored and leads to the zoning
		ProtocolRecommendation e = eval(1, 1);
		a = start(EvalType3SelectionActivity.class, e);
		assertEquals(a.getString(R.string.body_morpho_q2), text(a, R.id.tv_type2));
		click(a, R.id.btn_help_type2);
		// The help is a PopupWindow whose content view holds the help text as its first child.
		PopupWindow help = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(help.isShowing());
		assertEquals(a.getString(R.string.body_morpho_q2_popup), ((TextView) ((ViewGroup) help.getContentView()).getChildAt(0)).getText().toString());
		// Picking a type stores its position as ET3_BODY and goes straight to the zoning.
		click(a, R.id.btnType3);
		e = ev(next(a, EvalBodyZoningActivity.class));
		assertEquals("3", e.getAnswers().getAnswer("ET3_BODY"));
		// coming back shows the choice selected; Next keeps it
		a = start(EvalType3SelectionActivity.class, e);
		assertTrue(a.findViewById(R.id.btnType3).isSelected());
		assertFalse(a.findViewById(R.id.btnType1).isSelected());
		// Next with a stored choice passes it on unchanged.
		click(a, R.id.btnNext);
		assertEquals("3", ev(next(a, EvalBodyZoningActivity.class)).getAnswers().getAnswer("ET3_BODY"));
		// opened without an evaluation, the screen shows and Next closes it
		a = Robolectric.buildActivity(EvalType3SelectionActivity.class).setup().get();
		click(a, R.id.btnNext);
		assertTrue(a.isFinishing());
	}

	@Test
	public void zoningHasFourZonesForAManNineForAWomanAndStoresEachChoice() {
		// eval(0, 1) gives a man's body evaluation, which shows only the man diagram.
		Activity a = start(EvalBodyZoningActivity.class, eval(0, 1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutZoningMan).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layoutZoningWoman).getVisibility());
		// The man layout has four children, one per zone.
		assertEquals(4, ((ViewGroup) a.findViewById(R.id.layoutZoningMan)).getChildCount());
		zone(a, R.id.btnZoneMan4, 3);
		// Choice 3 gives the zone the third rectangle drawable, the yellow one.
		assertEquals(R.drawable.zoning_rect3_yellow, background(a, R.id.btnZoneMan4));
		click(a, R.id.btnNext);
		AnswerMap m = ev(next(a, EvalPriorityActivity.class)).getAnswers();
		assertEquals("3", m.getAnswer("ZONING_MAN_4"));
		// Only the shown diagram's keys are written: ZONING_MAN_4, and no woman key such as
		// ZONING_WOMAN_4.
		assertNull(m.getAnswer("ZONING_WOMAN_4"));
		// a woman: nine zones; the header item names the zone and stores nothing
		ProtocolRecommendation e = eval(1, 1);
		a = start(EvalBodyZoningActivity.class, e);
		assertEquals(View.GONE, a.findViewById(R.id.layoutZoningMan).getVisibility());
		ViewGroup woman = a.findViewById(R.id.layoutZoningWoman);
		assertEquals(View.VISIBLE, woman.getVisibility());
		assertEquals(9, woman.getChildCount());
		zone(a, R.id.btnZoneWoman9, 0);
		// Item 0 names the zone, here the ninth one; the menu holds it plus seven choices, eight
		// items in all.
		assertEquals("CALVES", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
		assertEquals(8, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		zone(a, R.id.btnZoneWoman6, 4);
		assertEquals(R.drawable.zoning_rect4_brown, background(a, R.id.btnZoneWoman6));
		// zone 5's list lacks list two's second choice, yet a label keeps list two's value and colour
		zone(a, R.id.btnZoneWoman7, 3);
		// In zone 5, item 2 stands for value 3, so it gets the yellow drawable that item 3 gives
		// in the man's zone 4.
		zone(a, R.id.btnZoneWoman5, 2);
		assertEquals(R.drawable.zoning_rect3_yellow, background(a, R.id.btnZoneWoman5));
		zone(a, R.id.btnZoneWoman8, 7);
		// Item 0 on zone 1 is the header again, so zone 1 stays unset, like zone 9.
		zone(a, R.id.btnZoneWoman1, 0);
		// Item 6 replaces zone 5's earlier pick and stores "7", one above its position; the last
		// pick for a zone is the one saved.
		zone(a, R.id.btnZoneWoman5, 6);
		assertEquals(R.drawable.zoning_rect6_blue, background(a, R.id.btnZoneWoman5));
		click(a, R.id.btnNext);
		e = ev(next(a, EvalPriorityActivity.class));
		String[][] expected = { { "ZONING_WOMAN_6", "4" }, { "ZONING_WOMAN_7", "3" }, { "ZONING_WOMAN_8", "7" }, { "ZONING_WOMAN_5", "7" } };
		for (String[] kv : expected)
			assertEquals(kv[0], kv[1], e.getAnswers().getAnswer(kv[0]));
		assertNull(e.getAnswers().getAnswer("ZONING_WOMAN_9"));
		assertNull(e.getAnswers().getAnswer("ZONING_WOMAN_1"));
		// coming back colours the zones already chosen
		a = start(EvalBodyZoningActivity.class, e);
		assertEquals(R.drawable.zoning_rect4_brown, background(a, R.id.btnZoneWoman6));
	}

	@Test
	@Config(qualifiers = "w1280dp-h400dp")
	public void zoningFitsTheBodyIntoAShortWideScreen() {
		// On a screen 400 dp high, the height factor is the smaller one, so the diagram's layout
		// height becomes 670 × 400 / 670 = 400.
		Activity a = start(EvalBodyZoningActivity.class, eval(1, 1));
		// the 670 dp high diagram takes the smaller factor, 400 / 670
		assertEquals(400, a.findViewById(R.id.layoutZoningWoman).getLayoutParams().height);
	}

	/** Saves a patient "Durand Marie" (gender 0 man, 1 woman) and makes it LpgApp's current patient. */
	private static long patient(int gender) {
		// An epoch birth date gives the same patient in every run; gender decides which page and
		// diagrams the screens show.
		Visit v = new Visit();
		v.setLastName("Durand");
		v.setFirstName("Marie");
		v.setBirthDate(new Date(0));
		v.setGender(gender);
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		long id = dal.savePatient(v);
		// The stored copy, reloaded by id, becomes the current patient, whose name the menu shows.
		LpgApp.setCurrentPatient(dal.getPatient(id));
		return id;
	}

	/** A new evaluation of the given type for a new patient, as the menu makes it. */
	private static ProtocolRecommendation eval(int gender, int type) {
		// Each call stores a new patient, so one test calling eval twice works with two patients.
		patient(gender);
		return menu(type);
	}

	/** A new evaluation of the given type for the current patient, from the menu. */
	private static ProtocolRecommendation menu(int type) {
		Activity a = Robolectric.buildActivity(EvalMenuActivity.class).setup().get();
		// Type 1 clicks Body and any other value Face; the evaluation is read from the intent the
		// menu fires, and no screen is started from it.
		click(a, type == 1 ? R.id.btnBody : R.id.btnFace);
		return ev(next(a, EvalQuestionsActivity.class));
	}

	/**
	 * setText fires the field's text listeners, which is how the BMI updates in these tests
	 * without any other action.
	 */
	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
