/*
 * Tests the patient list: sorting and search, the action dialog a row opens, the delete
 * confirmation, and reloading when the list comes back. addPatient stores patients straight
 * through LpgWorldSqliteDal before the list is built, and PatientEditTest uses it too. choose taps
 * a row, then an item of the dialog it opens, and runs the main looper after each, so the next
 * started intent can then be read from the shadow. Depending on the action, a pick starts a screen
 * or asks for confirmation, and some actions make the row's patient LpgApp's current one.
 */
package com.renrabex.lpg.act.patient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;
import com.renrabex.lpg.act.eval.EvalListActivity;
import com.renrabex.lpg.act.eval.EvalMenuActivity;
import com.renrabex.lpg.act.visit.VisitEditActivity;
import com.renrabex.lpg.act.visit.VisitListActivity;

import app.backup.LpgWorldSqliteDal;
import app.model.Visit;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The patient hub. */
@RunWith(RobolectricTestRunner.class)
public class PatientListTest {

	static long addPatient(String last, String first, int gender) {
		Visit p = new Visit();
		p.setLastName(last);
		p.setFirstName(first);
		p.setGender(gender);
		p.setBirthDate(new Date());
		return new LpgWorldSqliteDal().savePatient(p);
	}

	private static ListView list(PatientListActivity a) {
		return a.getListView();
	}

	/** Taps the row, then the action at index which of the patient's choice dialog. */
	private static void choose(PatientListActivity a, int row, int which) {
		list(a).performItemClick(null, row, 0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsSearchesAndOpensEachChoice() {
		long anne = addPatient("Martin", "Anne", 1);
		addPatient("Durand", "Paul", 0);
		addPatient("Dupont", "Claire", 1);
		PatientListActivity a = Robolectric.buildActivity(PatientListActivity.class).setup().get();
		// The list is sorted by last name: Dupont, Durand, Martin.
		assertEquals(3, list(a).getAdapter().getCount());
		assertEquals("Dupont Claire", list(a).getAdapter().getItem(0).toString());
		EditText search = (EditText) a.findViewById(R.id.etSearch);
		// Search matches any part of the name and ignores case: "ur" fits only Durand, and "ann"
		// matches Anne.
		search.setText("ur");
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("Durand Paul", list(a).getAdapter().getItem(0).toString());
		search.setText("ann");
		assertEquals("Martin Anne", list(a).getAdapter().getItem(0).toString());

		// The dialog lists every action in this array: 0 view, 1 edit, 2 visit list, 3 new visit,
		// 4 evaluation list, 5 evaluation menu; 6 is delete, tested below.
		String[] actions = a.getResources().getStringArray(R.array.patient_list_actions);
		Class<?>[] targets = { PatientEditActivity.class, PatientEditActivity.class, VisitListActivity.class,
				VisitEditActivity.class, EvalListActivity.class, EvalMenuActivity.class };
		for (int which = 0; which < targets.length; which++) {
			// The filter still shows only Anne, so row 0 is her; the current patient is cleared on
			// each pass to see which actions set it.
			LpgApp.setCurrentPatient(null);
			choose(a, 0, which);
			assertEquals(actions.length, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
			IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
			// Intents started for a result are read from that queue, and the others from the plain
			// one.
			Intent i = r != null ? r.intent : shadowOf(a).getNextStartedActivity();
			assertEquals(targets[which].getName(), i.getComponent().getClassName());
			// Cases fall through: the new visit also carries the patient id like the visit list,
			// and actions 2 to 5 all set the current patient, while view and edit leave it unset.
			switch (which) {
				case 0: case 1:
					assertEquals(PatientEditActivity.REQUEST_CODE, r.requestCode);
					assertEquals(anne, i.getLongExtra(PatientEditActivity.EXTRA_PATIENT_KEY, -1));
					assertEquals(which == 0 ? "view" : "edit", i.getStringExtra(PatientEditActivity.EXTRA_PATIENT_MODE));
					assertNull(LpgApp.getCurrentPatient());
					break;
				case 3:
					assertEquals(VisitEditActivity.editRequestCode, r.requestCode);
					assertFalse(i.hasExtra(VisitEditActivity.visitIdKey));
					// fall through
				case 2:
					assertEquals(anne, i.getLongExtra(VisitListActivity.patientIdKey, -1));
					// fall through
				default:
					// Only the evaluation list's patient extra is checked; the evaluation menu is
					// checked only through the current patient.
					if (which == 4) assertEquals(anne, i.getLongExtra(EvalListActivity.PATIENT_ID_KEY, -1));
					Visit current = LpgApp.getCurrentPatient();
					assertEquals(anne, current.getId());
					assertEquals(1, current.getGender());
					assertNotNull(current.getAnswers());
			}
		}

		// New patient opens the editor in edit mode with no key, which is the new-patient form.
		a.findViewById(R.id.btnNewPatient).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PatientEditActivity.class.getName(), i.getComponent().getClassName());
		assertFalse(i.hasExtra(PatientEditActivity.EXTRA_PATIENT_KEY));
		assertEquals("edit", i.getStringExtra(PatientEditActivity.EXTRA_PATIENT_MODE));
	}

	@Test
	public void deleteAsksForConfirmation() {
		long gone = addPatient("Adam", "Eve", 1);
		addPatient("Bernard", "Luc", 0);
		PatientListActivity a = Robolectric.buildActivity(PatientListActivity.class).setup().get();
		// Row 0 is Adam Eve by sort order, and action 6 is delete.
		choose(a, 0, 6);
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.alertMsgAreYouSure), shadowOf(ad).getMessage().toString());
		// The negative button keeps both rows and the stored patient.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list(a).getAdapter().getCount());
		assertNotNull(new LpgWorldSqliteDal().getPatient(gone));

		choose(a, 0, 6);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("Bernard Luc", list(a).getAdapter().getItem(0).toString());
		assertNull(new LpgWorldSqliteDal().getPatient(gone));
	}

	@Test
	public void reloadsOnResumeAndASaveReturnsToTheSameList() throws Exception {
		addPatient("Adam", "Eve", 1);
		ActivityController<PatientListActivity> c = Robolectric.buildActivity(PatientListActivity.class).setup();
		PatientListActivity a = c.get();
		a.findViewById(R.id.btnNewPatient).performClick();
		// Pausing and stopping the list puts it behind the editor, as the new screen would.
		c.pause().stop();

		// The editor opened by New saves and goes back to the list.
		PatientEditActivity edit = Robolectric.buildActivity(PatientEditActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.etLastname)).setText("Zola");
		((EditText) edit.findViewById(R.id.etFirstname)).setText("Emile");
		edit.findViewById(R.id.btnPatientSave).performClick();
		Intent back = shadowOf(edit).getNextStartedActivity();
		assertEquals(PatientListActivity.class.getName(), back.getComponent().getClassName());
		// singleTask: the running list is brought back (and the editor above it cleared), not a second one.
		ActivityInfo info = a.getPackageManager().getActivityInfo(new ComponentName(a, PatientListActivity.class), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);

		// Coming back reloads from storage, and Zola sorts after Adam, at row 1.
		c.restart().resume();
		assertEquals(2, list(a).getAdapter().getCount());
		assertEquals("Zola Emile", list(a).getAdapter().getItem(1).toString());
		// Another resume reloads again without doubling the rows.
		c.pause().resume();
		assertEquals(2, list(a).getAdapter().getCount());
	}
}
