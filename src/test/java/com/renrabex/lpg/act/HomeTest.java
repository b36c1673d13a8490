/*
 * Tests what HomeActivity decides while it is being created: the storage encryption dialog, a
 * version check repeated weekly, and a backup reminder after two weeks when patients exist.
 * homeAlert builds a fresh Home on each call and reports only an alert that is new and showing.
 * The PrefsStore timestamps carry over between calls within a test, so a test moves them back in
 * time to make a check due.
 */
package com.renrabex.lpg.act;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;

import app.backup.LpgWorldSqliteDal;
import app.backup.PrefsStore;
import app.model.Visit;
import com.renrabex.lpg.R;
import com.renrabex.lpg.act.patient.PatientListActivity;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Home's buttons and the checks it runs when created. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final PrefsStore prefs = new PrefsStore();

	@Before
	public void termsShown() {
		LpgApp.setCurrentDoctor(null);
		prefs.putInt("_ShowCGU", 1);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the backup task runs when started
	}

	private HomeActivity home;

	/** Creates Home; returns the title of the alert it shows, or null. */
	private String homeAlert() {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Comparing with the dialog that existed before creation keeps an older alert from
		// counting.
		return shown == before || !shown.isShowing() ? null : shadowOf(shown).getTitle().toString();
	}

	private static void addPatient() {
		Visit patient = new Visit();
		patient.setLastName("Durand");
		patient.setFirstName("Anne");
		patient.setBirthDate(new Date(0));
		// Unlike BackupRestoreTest, no doctor id is set on this patient.
		new LpgWorldSqliteDal().savePatient(patient);
	}

	@Test
	public void buttonsOpenPatientsAndSettings() {
		// Called only to build Home; its alert is ignored.
		homeAlert();
		home.findViewById(R.id.btn_patient).performClick();
		assertEquals(PatientListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.btn_settings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void encryptionDialogShowsForAnyStatusAboveZero() {
		DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
		// UNSUPPORTED is 0, so no dialog appears. INACTIVE (1) and ACTIVE (3) both bring up the
		// dialog.
		shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED);
		assertNull(homeAlert());
		for (int status : new int[] { DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE, DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE }) {
			shadowOf(dpm).setStorageEncryptionStatus(status);
			assertEquals(home.getString(R.string.dialog_encrypt_title), homeAlert());
		}
	}

	@Test
	public void versionIsCheckedOnFirstRunThenWeekly() {
		homeAlert();
		// The check shows this toast each time it runs.
		assertTrue(ShadowToast.showedToast("VERIFY_REVISION"));
		long firstCheck = prefs.getLong("_LastVersionCheck");
		assertTrue(firstCheck > 0);

		// Six days ago is not yet due, so neither a toast nor a new timestamp follows. Eight days
		// ago is due, and the timestamp is renewed. The limit therefore lies between six and eight
		// days.
		prefs.putLong("_LastVersionCheck", firstCheck - 6 * DAY);
		int toasts = ShadowToast.shownToastCount();
		homeAlert();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(firstCheck - 6 * DAY, prefs.getLong("_LastVersionCheck"));

		prefs.putLong("_LastVersionCheck", firstCheck - 8 * DAY);
		homeAlert();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(prefs.getLong("_LastVersionCheck") >= firstCheck);
	}

	@Test
	public void backupIsOfferedOnFirstRunOrAfterTwoWeeksWhenPatientsExistAndYesBacksUp() throws Exception {
		// A first run with no patient records _LastDataBackup but offers nothing.
		assertNull(homeAlert()); // first run, no patient
		long firstRun = prefs.getLong("_LastDataBackup");
		addPatient();
		// Thirteen days back gives no alert and fifteen days back does, so the limit lies between
		// them.
		prefs.putLong("_LastDataBackup", firstRun - 13 * DAY);
		assertNull(homeAlert());
		prefs.putLong("_LastDataBackup", firstRun - 15 * DAY);
		assertEquals(home.getString(R.string.alertTitleBackup), homeAlert());
		// Zero counts as never backed up.
		prefs.putLong("_LastDataBackup", 0); // first run
		assertEquals(home.getString(R.string.alertTitleBackup), homeAlert());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(home.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
		File[] written = new File(LpgApp.backupDirectory()).listFiles();
		// The backup directory holds exactly these two files.
		assertEquals(2, written.length); // the database copy and the preferences
		for (File f : written)
			assertTrue(f.getName(), f.getName().equals("prefs") || f.getName().matches("lpg_\\d{8}_\\d{6}\\.backup") && f.length() > 0);
		assertTrue(prefs.getLong("_LastDataBackup") >= firstRun);
		// The timestamp was just renewed, so the next Home offers nothing.
		assertNull(homeAlert()); // done just now
	}
}
