/*
 * Checks the patient editor in its two modes, chosen by the mode extra: "edit" for new and
 * existing patients and "view" for read-only display. open builds the activity with or without the
 * patient key, so a missing key means a new patient. The tests fill the fields, answer the
 * questionnaire, pick dates through the date dialog and press Save, then read the result back
 * through LpgWorldSqliteDal or by reopening the editor. idle runs the main looper after clicks and
 * selections, so queued work has run before each check.
 */
package com.renrabex.lpg.act.patient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrabex.lpg.R;

import app.backup.LpgWorldSqliteDal;
import app.model.AnswerMap;
import app.model.Patient;
import app.model.Visit;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** New, edit and view a patient. */
@RunWith(RobolectricTestRunner.class)
public class PatientEditTest {

	/**
	 * The ten text fields; the first test fills them with value0 to value9, so each field's round
	 * trip can be told apart.
	 */
	static final int[] FIELDS = { R.id.etLastname, R.id.etFirstname, R.id.etPhone, R.id.etEmail, R.id.etAddress,
			R.id.etZip, R.id.etCity, R.id.etCountry, R.id.etComment, R.id.etMotivation };
	/** One answer per question, with the sub-questions opened by their parent's answer. */
	static final int[] ANSWERS = { R.id.radio_p1q1c, R.id.radio_p1q12b, R.id.radio_p1q2b, R.id.radio_p1q21d,
			R.id.radio_p1q3b, R.id.radio_p1q32a, R.id.radio_p2q1b, R.id.radio_p2q2a, R.id.radio_p2q3b, R.id.radio_p2q4a,
			R.id.radio_p2q5b, R.id.radio_p2q6a, R.id.radio_p2q7b, R.id.radio_p3_q1a, R.id.radio_p3_q2a };

	private static PatientEditActivity open(Long id, String mode) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PatientEditActivity.class);
		// Only an existing patient gets the key; without it the editor opens a new patient.
		if (id != null) i.putExtra(PatientEditActivity.EXTRA_PATIENT_KEY, id.longValue());
		i.putExtra(PatientEditActivity.EXTRA_PATIENT_MODE, mode);
		return Robolectric.buildActivity(PatientEditActivity.class, i).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the button's date dialog, sets the date and confirms with the positive button; the
	 * month is zero-based, so 2 is March.
	 */
	private static void pickDate(Activity a, int button, int y, int m, int d) {
		a.findViewById(button).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateDate(y, m, d);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so the dialog's result has reached the button text before it is read.
		idle();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	@Test
	public void newPatientIsSavedWithItsAnswersAndEditLoadsEveryValueBack() {
		PatientEditActivity a = open(null, "edit");
		for (int i = 0; i < FIELDS.length; i++) type(a, FIELDS[i], "value" + i);
		pickDate(a, R.id.btnBirthdate, 1984, 2, 5);
		String birth = text(a, R.id.btnBirthdate);
		// Day 5, month index 2 shows as 05/03/1984, then the age in years, which depends on the
		// current date and is not checked.
		assertTrue(birth, birth.startsWith("05/03/1984 (") && birth.endsWith(" years)"));
		for (int id : ANSWERS) click(a, id);
		pickDate(a, R.id.btnDate11, 2020, 0, 2);
		pickDate(a, R.id.btnDate31, 2021, 6, 14);
		String date11 = text(a, R.id.btnDate11), date31 = text(a, R.id.btnDate31);
		type(a, R.id.editWhichQ1, "pill");
		type(a, R.id.editWhichQ2, "aspirin");
		click(a, R.id.btnPatientSave);
		// Save returns RESULT_OK and starts the patient list.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(PatientListActivity.class.getName(), back.getComponent().getClassName());

		List<Patient> all = new LpgWorldSqliteDal().searchPatients("");
		assertEquals(1, all.size());
		// A patient prints as last name then first name.
		assertEquals("value0 value1", all.get(0).toString());
		AnswerMap answers = new LpgWorldSqliteDal().getPatient(all.get(0).getId()).getAnswers();
		// 15 radio answers, 2 dates and 2 which texts give 19 keys.
		assertEquals(19, answers.keys().size());
		// Answers store the choice's position from 1: radio_p1q1c, the third choice, gives "3",
		// and radio_p1q21d, the fourth, gives "4".
		assertEquals("3", answers.getAnswer("EQS_P1_1"));
		assertEquals("4", answers.getAnswer("EQS_P1_21"));

		PatientEditActivity e = open(all.get(0).getId(), "edit");
		for (int i = 0; i < FIELDS.length; i++) assertEquals("value" + i, text(e, FIELDS[i]));
		assertEquals(birth, text(e, R.id.btnBirthdate));
		// Gender was never touched, so the default position 1, a woman, was saved and loads back.
		assertEquals(1, ((Spinner) e.findViewById(R.id.spGender)).getSelectedItemPosition());
		for (int id : ANSWERS) assertTrue(((RadioButton) e.findViewById(id)).isChecked());
		assertEquals(date11, text(e, R.id.btnDate11));
		assertEquals(date31, text(e, R.id.btnDate31));
		assertEquals("pill", text(e, R.id.editWhichQ1));
		assertEquals("aspirin", text(e, R.id.editWhichQ2));
		// The sub-question blocks are reopened from the loaded answers, not only by clicks.
		assertTrue(shown(e, R.id.subquestions1layout) && shown(e, R.id.subquestions2layout_p3));

		// Saving the edit updates the same patient and replaces its answers.
		long id = all.get(0).getId();
		type(e, R.id.etCity, "Lyon");
		click(e, R.id.radio_p2q1a);
		click(e, R.id.btnPatientSave);
		assertEquals(1, new LpgWorldSqliteDal().searchPatients("").size());
		// Switching p2q1 from b to a keeps the count at 19, one value per key.
		assertEquals(19, new LpgWorldSqliteDal().getPatient(id).getAnswers().keys().size());
		PatientEditActivity v = open(id, "view");
		assertEquals("Lyon", text(v, R.id.etCity));
		assertTrue(((RadioButton) v.findViewById(R.id.radio_p2q1a)).isChecked());

		// a patient stored without a birth date is saved and opens too
		Visit undated = new Visit();
		undated.setLastName("Roux");
		undated.setFirstName("Ana");
		// savePatient returns the new id, which open uses directly; this patient has no birth date
		// set.
		assertEquals("Roux", text(open(new LpgWorldSqliteDal().savePatient(undated), "view"), R.id.etLastname));
	}

	@Test
	public void lastAndFirstNameAreRequired() {
		PatientEditActivity a = open(null, "edit");
		String required = a.getString(R.string.error_field_required);
		EditText last = (EditText) a.findViewById(R.id.etLastname), first = (EditText) a.findViewById(R.id.etFirstname);
		// With both names empty, each gets the required error and the last name takes the focus.
		click(a, R.id.btnPatientSave);
		assertEquals(required, last.getError());
		assertEquals(required, first.getError());
		assertTrue(last.isFocused());

		// An edited patient whose first name is emptied keeps its stored name.
		long id = PatientListTest.addPatient("Martin", "Anne", 1);
		a = open(id, "edit");
		first = (EditText) a.findViewById(R.id.etFirstname);
		// Two spaces count as an empty first name.
		first.setText("  ");
		click(a, R.id.btnPatientSave);
		assertEquals(required, first.getError());
		assertTrue(first.isFocused());
		// Nothing was started and the editor is still open, so the failed save stays on the form.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		assertEquals(1, new LpgWorldSqliteDal().searchPatients("").size());
		assertEquals("Anne", new LpgWorldSqliteDal().getPatient(id).getFirstName());
	}

	@Test
	public void genderHidesPageOneAndAnswersShowSubQuestions() {
		PatientEditActivity a = open(null, "edit");
		Spinner gender = (Spinner) a.findViewById(R.id.spGender);
		// A new patient defaults to position 1, a woman, so page 1 is shown.
		assertEquals(1, gender.getSelectedItemPosition());
		assertTrue(shown(a, R.id.layoutPage1));
		// Page 1: any answer after the first shows the sub-questions; page 3: only the first does.
		int[][] rules = { { R.id.subquestions1layout, R.id.radio_p1q1a, R.id.radio_p1q1e, R.id.radio_p1q1a, R.id.radio_p1q1b },
				{ R.id.subquestions2layout, R.id.radio_p1q2a, R.id.radio_p1q2b },
				{ R.id.subquestions3layout, R.id.radio_p1q3a, R.id.radio_p1q3b },
				{ R.id.subquestions1layout_p3, R.id.radio_p3_q1b, R.id.radio_p3_q1a },
				{ R.id.subquestions2layout_p3, R.id.radio_p3_q2b, R.id.radio_p3_q2a } };
		// Each row is a block followed by answers clicked in order; after the k-th click the block
		// must show only when k is even, so for question 1 that is a hidden, e shown, a hidden, b
		// shown.
		for (int[] rule : rules) {
			assertFalse(shown(a, rule[0]));
			for (int k = 1; k < rule.length; k++) {
				click(a, rule[k]);
				assertEquals(k % 2 == 0, shown(a, rule[0]));
			}
		}

		// A man: page 1 is hidden, and stays hidden when he is opened again.
		gender.setSelection(0);
		// Idles so the spinner's selection reaches its listener before page 1 is checked.
		idle();
		assertFalse(shown(a, R.id.layoutPage1));
		type(a, R.id.etLastname, "Durand");
		type(a, R.id.etFirstname, "Paul");
		click(a, R.id.btnPatientSave);
		// He is the only Durand, so the search by last name finds him first.
		long id = new LpgWorldSqliteDal().searchPatients("Durand").get(0).getId();
		assertEquals(0, new LpgWorldSqliteDal().getPatient(id).getGender());
		assertFalse(shown(open(id, "edit"), R.id.layoutPage1));
	}

	@Test
	public void helpButtonsShowTheirPopups() {
		PatientEditActivity a = open(null, "edit");
		// Buttons and texts are parallel arrays: button i must show string i.
		int[] buttons = { R.id.btn_help_p1q1, R.id.btn_help_p1q2, R.id.btn_help_p1q3, R.id.btn_help_p2q1,
				R.id.btn_help_p2q2, R.id.btn_help_p2q3, R.id.btn_help_p2q4, R.id.btn_help_p2q5, R.id.btn_help_p2q6,
				R.id.btn_help_p2q7 };
		int[] texts = { R.string.page1_q1_popup, R.string.page1_q2_popup, R.string.page1_q3_popup,
				R.string.page2_q1_popup, R.string.page2_q2_popup, R.string.page2_q3_popup, R.string.page2_q4_popup,
				R.string.page2_q5_popup, R.string.page2_q6_popup, R.string.page2_q7_popup };
		for (int i = 0; i < buttons.length; i++) {
			click(a, buttons[i]);
			android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(p.isShowing());
			TextView tv = (TextView) ((ViewGroup) p.getContentView()).getChildAt(0);
			assertEquals(a.getString(texts[i]), tv.getText().toString());
			// Each popup is closed before the next button is tried.
			p.dismiss();
		}
	}

	@Test
	public void viewModeIsReadOnly() {
		Visit p = new Visit();
		p.setLastName("Martin");
		p.setFirstName("Anne");
		p.setGender(1);
		p.setBirthDate(new java.util.Date());
		// putInt with 2 is the second choice, so radio_p2q1b should load checked.
		p.getAnswers().putInt("EQS_P2_1", 2);
		long id = new LpgWorldSqliteDal().savePatient(p);
		PatientEditActivity a = open(id, "view");
		assertEquals(View.GONE, a.findViewById(R.id.btnPatientSave).getVisibility());
		for (int f : FIELDS) assertFalse(a.findViewById(f).isEnabled());
		for (int v : new int[] { R.id.spGender, R.id.btnBirthdate, R.id.btnDate11, R.id.btnDate31, R.id.editWhichQ1,
				R.id.radio_p2q1a })
			assertFalse(a.findViewById(v).isEnabled());
		// Unlike radio_p2q1a, the checked radio_p2q1b stays enabled in view mode.
		assertTrue(((RadioButton) a.findViewById(R.id.radio_p2q1b)).isChecked());
		assertTrue(a.findViewById(R.id.radio_p2q1b).isEnabled());
		click(a, R.id.btnPatientCancel);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
