/*
 * Robolectric tests that drive the visit screens end to end against the database reached through
 * LpgWorldSqliteDal. Helpers write patients and visits straight into the database, start each
 * screen with Robolectric, and look up dialogs through the shadows. A screen's started intent is
 * taken from its shadow and used to start the next screen. Results are fed back with
 * receiveResult, which is the step that makes the caller reload.
 */
package com.renrabex.lpg.act.visit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;
import com.renrabex.lpg.act.patient.PatientListActivity;

import app.backup.LpgWorldSqliteDal;
import app.model.Evaluation;
import app.model.Visit;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** New visit, visit list, view/edit/delete a visit. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {

	/**
	 * Helpers and assertions all read and write through this one object, so what a screen saves is
	 * what the asserts see.
	 */
	private static final LpgWorldSqliteDal dal = new LpgWorldSqliteDal();

	private static long patient(String last, String first, int gender) {
		Visit p = new Visit();
		p.setLastName(last);
		p.setFirstName(first);
		p.setGender(gender);
		p.setBirthDate(new Date());
		return dal.savePatient(p);
	}

	/**
	 * The month is zero-based in GregorianCalendar, and the comment is built from it. For example,
	 * month 2 gives the fifth of March 2024 and the comment "c2", which the view test expects.
	 */
	private static long visit(long patientId, int face, String protocol, int month) {
		Evaluation v = new Evaluation();
		v.setId(-1);
		v.setDate(new GregorianCalendar(2024, month, 5).getTime());
		v.setComment("c" + month);
		v.setPatientId(patientId);
		v.setType(face);
		v.setProtocol(protocol);
		return dal.saveVisit(v);
	}

	/**
	 * Runs the tasks queued on the main looper, so dialog clicks and posted work take effect
	 * before the next assert.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() runs the lifecycle through resume, so list screens have already loaded their rows
	 * when this returns.
	 */
	private static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static Intent visitsOf(long patientId) {
		return new Intent(RuntimeEnvironment.getApplication(), VisitListActivity.class)
				.putExtra(VisitListActivity.patientIdKey, patientId);
	}

	private static SpinnerAdapter protocols(Activity a) {
		return ((Spinner) a.findViewById(R.id.spProtocol)).getAdapter();
	}

	/**
	 * Prefix match, so a protocol is found whatever duration suffix follows its name.
	 */
	private static boolean listed(SpinnerAdapter s, String prefix) {
		for (int i = 0; i < s.getCount(); i++) if (s.getItem(i).toString().startsWith(prefix)) return true;
		return false;
	}

	/**
	 * Clicks the given button of the most recent alert dialog and lets its handler run.
	 */
	private static void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void newVisitFromThePatientListIsSaved() {
		long id = patient("Martin", "Anne", 1);
		PatientListActivity list = start(PatientListActivity.class, null);
		list.getListView().performItemClick(null, 0, 0);
		idle();
		// Item 3 of the patient action dialog starts the visit editor for a result with the
		// patient id.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // New visit
		idle();
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;

		VisitEditActivity a = start(VisitEditActivity.class, intent);
		assertEquals("Martin Anne", a.getActionBar().getTitle().toString());
		SpinnerAdapter s = protocols(a);
		// One prompt entry, then four entries, then nine. Item 5 is the first entry after the
		// group of four.
		assertEquals(1 + 4 + 9, s.getCount());
		assertEquals(a.getString(R.string.chooseFromList), s.getItem(0));
		assertEquals("Express Light Legs / 20\"", s.getItem(1));
		assertEquals("Pear Shape Reshaping / 35\"", s.getItem(5));

		a.findViewById(R.id.rbTypeFace).performClick();
		s = protocols(a);
		// Switching to face rebuilds the adapter, so it is fetched again.
		assertEquals(1 + 4 + 8, s.getCount());
		assertEquals(a.getString(R.string.chooseFromList), s.getItem(0));
		assertFalse(listed(s, "Total Eye Area"));
		assertEquals("Skin Renewal / 30\"", s.getItem(10));

		a.findViewById(R.id.btnDate).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 2 is zero-based, as in the helper.
		d.updateDate(2024, 2, 5);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(((TextView) a.findViewById(R.id.btnDate)).getText().toString().contains("2024"));
		((Spinner) a.findViewById(R.id.spProtocol)).setSelection(10);
		((EditText) a.findViewById(R.id.etComment)).setText("first face");
		shadowOf(a).clickMenuItem(R.id.menu_patient_save);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		List<Evaluation> saved = dal.getVisits(id);
		assertEquals(1, saved.size());
		Evaluation v = saved.get(0);
		assertEquals(1, v.getType());
		assertEquals("Skin Renewal / 30\"", v.getProtocol());
		assertEquals("first face", v.getComment());
		Calendar c = Calendar.getInstance();
		c.setTime(v.getDate());
		// Packs year, month and day into one number so one assert compares all three, e.g.
		// 2024*10000 + 2*100 + 5 = 20240205.
		assertEquals(2024 * 10000 + 2 * 100 + 5, c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DATE));
	}

	@Test
	public void manProtocolListsAndCancelSavesNothing() {
		long id = patient("Durand", "Paul", 0);
		LpgApp.setCurrentPatient(dal.getPatient(id));
		VisitEditActivity a = start(VisitEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				VisitEditActivity.class).putExtra(VisitEditActivity.patientIdKey, id));
		// For gender 0 the body list has 1 + 4 + 3 entries, fewer than for gender 1.
		assertEquals(1 + 4 + 3, protocols(a).getCount());
		a.findViewById(R.id.rbTypeFace).performClick();
		assertEquals(1 + 3 + 8, protocols(a).getCount());
		assertFalse(listed(protocols(a), "Men Total Eye Area"));
		((Spinner) a.findViewById(R.id.spProtocol)).setSelection(2);
		// Cancel must store nothing, even after a protocol was selected.
		shadowOf(a).clickMenuItem(R.id.menu_patient_cancel);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(dal.getVisits(id).isEmpty());
	}

	@Test
	public void visitListIsNewestFirstNumberedPerTypeColouredAndLongPressDeletes() {
		long id = patient("Martin", "Anne", 1);
		long other = patient("Durand", "Paul", 0);
		// The visits are inserted out of date order, and another patient gets one, to check
		// sorting and filtering.
		visit(id, 0, "Body Jan", 0);
		visit(id, 1, "Face Mar", 2);
		visit(id, 0, "Body Feb", 1);
		visit(other, 0, "Other", 3);
		VisitListActivity a = start(VisitListActivity.class, visitsOf(id));
		assertEquals("Martin Anne", a.getActionBar().getTitle().toString());
		ListView lv = a.getListView();
		// Prefix and suffix per row, newest first. Numbers count within each type from the oldest:
		// the one face visit is 1, and the body visits are 2 (Feb) and 1 (Jan). Face rows are red,
		// body rows are blue.
		String[] rows = { "1. ", "Face Mar", "2. ", "Body Feb", "1. ", "Body Jan" };
		int[] colours = { R.color.visit_bck_red, R.color.visit_bck_blue, R.color.visit_bck_blue };
		assertEquals(3, lv.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			TextView row = (TextView) lv.getAdapter().getView(i, null, lv);
			assertTrue(row.getText().toString().startsWith(rows[2 * i]));
			assertTrue(row.getText().toString().endsWith(rows[2 * i + 1]));
			assertEquals(a.getResources().getColor(colours[i]), ((ColorDrawable) row.getBackground()).getColor());
		}

		// Row 1 is Body Feb. The negative button must leave all three visits in place.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, dal.getVisits(id).size());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(2, dal.getVisits(id).size());
		// The remaining visits are still read newest first, so Body Jan is second.
		assertEquals("Body Jan", dal.getVisits(id).get(1).getProtocol());
		assertEquals(1, dal.getVisits(other).size());
	}

	@Test
	public void visitViewShowsEditsAndDeletes() {
		long id = patient("Martin", "Anne", 1);
		LpgApp.setCurrentPatient(dal.getPatient(id));
		long vid = visit(id, 1, "Express Radiance / 10\"", 2);
		VisitListActivity list = start(VisitListActivity.class, visitsOf(id));
		// Tapping a row opens the view screen for a result, carrying the visit id.
		list.getListView().performItemClick(null, 0, 0);
		IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(vid, open.intent.getLongExtra(VisitViewActivity.visitIdKey, -1));

		VisitViewActivity view = start(VisitViewActivity.class, open.intent);
		int[] fields = { R.id.tvType, R.id.tvProtocol, R.id.tvDate, R.id.tvComment, R.id.tvPatient };
		// Type 1 shows as the face label, and the date uses the device's short date format.
		String[] shown = { view.getString(R.string.eval_face), "Express Radiance / 10\"",
				android.text.format.DateFormat.getDateFormat(view).format(new GregorianCalendar(2024, 2, 5).getTime()),
				"c2", "Martin Anne" };
		for (int i = 0; i < fields.length; i++)
			assertEquals(shown[i], ((TextView) view.findViewById(fields[i])).getText().toString());

		shadowOf(view).clickMenuItem(R.id.menu_visit_edit);
		IntentForResult edit = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(VisitEditActivity.editRequestCode, edit.requestCode);
		VisitEditActivity e = start(VisitEditActivity.class, edit.intent);
		assertTrue(((RadioButton) e.findViewById(R.id.rbTypeFace)).isChecked());
		Spinner sp = (Spinner) e.findViewById(R.id.spProtocol);
		// The stored protocol is preselected at position 1 of the face list.
		assertEquals(1, sp.getSelectedItemPosition());
		assertEquals("c2", ((EditText) e.findViewById(R.id.etComment)).getText().toString());
		sp.setSelection(10);
		shadowOf(e).clickMenuItem(R.id.menu_patient_save);
		// Passing the editor's result code back makes the view screen reload the edited visit.
		shadowOf(view).receiveResult(edit.intent, shadowOf(e).getResultCode(), null);
		assertEquals("Skin Renewal / 30\"", ((TextView) view.findViewById(R.id.tvProtocol)).getText().toString());
		// The edit updated the visit in place, and the date month is unchanged.
		assertEquals(1, dal.getVisits(id).size());
		// The double-brace initializer sets the calendar's time before MONTH is read.
		assertEquals(2, new GregorianCalendar() {{ setTime(dal.getVisit(vid).getDate()); }}.get(Calendar.MONTH));

		shadowOf(view).clickMenuItem(R.id.menu_visit_delete);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(dal.getVisit(vid));
		shadowOf(view).clickMenuItem(R.id.menu_visit_delete);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());
		assertNull(dal.getVisit(vid));
		// Feeding the view's result to the list makes it reload, and it is now empty.
		shadowOf(list).receiveResult(open.intent, shadowOf(view).getResultCode(), null);
		assertEquals(0, list.getListView().getAdapter().getCount());
	}
}
