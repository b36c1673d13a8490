/*
 * Drives backup and restore through SettingsActivity's buttons, Home's backup reminder and the
 * FileDialog picker. setUp runs AsyncTasks inline, marks the terms as already shown so Home does
 * not open them, and logs in doctor 1001, the doctor id under which addPatient saves. click()
 * performs a tap, drains the main looper and returns the next started intent.
 * restoreThroughSettings then feeds a picked path back to Settings as FileDialog's result.
 */
package com.renrabex.lpg.act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListAdapter;

import com.renrabex.lpg.R;
import com.renrabex.lpg.controls.FileDialog;

import app.backup.LpgWorldSqliteDal;
import app.backup.PrefsStore;
import app.model.Doctor;
import app.model.Visit;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Backup from Settings and Home's reminder, the file picker, and restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	private SettingsActivity settings;

	@Before
	public void setUp() {
		// With Runnable::run as executor, an AsyncTask's background work runs synchronously on the
		// calling thread; one looper idle then delivers its result and toast.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A value of 1 means the terms were already shown, so Home starts no terms page.
		new PrefsStore().putInt("_ShowCGU", 1);
		Doctor d = new Doctor();
		d.setRecordId(1001);
		LpgApp.setCurrentDoctor(d);
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The current doctor is static application state, so it is reset to keep later tests
		// logged out.
		LpgApp.setCurrentDoctor(null);
	}

	private static void addPatient(String lastName) {
		Visit p = new Visit();
		p.setLastName(lastName);
		p.setFirstName("Anna");
		p.setBirthDate(new Date(0));
		p.setDoctorId(1001);
		new LpgWorldSqliteDal().savePatient(p);
	}

	private static int patients() {
		// The tests use the size of the result of an empty search as the patient count.
		return new LpgWorldSqliteDal().searchPatients("").size();
	}

	private static File[] backups() {
		// The suffix filter keeps the prefs file out. listFiles returns null when the directory is
		// missing, and callers then fail on length.
		return new File(LpgApp.backupDirectory()).listFiles((dir, name) -> name.endsWith(".backup"));
	}

	private Intent click(int id) {
		settings.findViewById(id).performClick();
		// Idling runs the posted work (task results, toasts, started activities) before the intent
		// is read. getNextStartedActivity returns null when nothing was started, as after a
		// backup.
		ShadowLooper.idleMainLooper();
		return shadowOf(settings).getNextStartedActivity();
	}

	private static List<String> items(FileDialog fd) {
		List<String> names = new ArrayList<String>();
		ListAdapter a = fd.getListAdapter();
		for (int i = 0; i < a.getCount(); i++)
			names.add(a.getItem(i).toString());
		return names;
	}

	/** Taps the named entry; returns the picked path when the dialog closes with a file. */
	private static Intent tap(FileDialog fd, String name) {
		// The position is found by label, so a directory must be named with its trailing slash, as
		// in "old/".
		shadowOf(fd.getListView()).performItemClick(items(fd).indexOf(name));
		// FileDialog calls finish() only for a file, so isFinishing tells a picked file apart from
		// a directory change.
		return fd.isFinishing() ? shadowOf(fd).getResultIntent() : null;
	}

	private void restoreThroughSettings(Intent picked) {
		Intent pick = click(R.id.btn_Restore);
		// Delivers the picked intent to Settings as if the picker it started had finished with
		// RESULT_OK.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, picked);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void backupFromSettingsWritesDatabaseAndPrefs() throws Exception {
		addPatient("Durand");
		long start = System.currentTimeMillis();
		click(R.id.btn_Backup);
		assertEquals(settings.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
		// By the time the toast shows, the progress dialog has been created and already dismissed.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		File[] files = backups();
		assertEquals(1, files.length);
		// The name must be lpg_, eight digits, an underscore, six digits, then .backup.
		assertTrue(files[0].getName().matches("lpg_\\d{8}_\\d{6}\\.backup"));
		// The backup has the same length as the live database file.
		assertEquals(settings.getDatabasePath(LpgWorldSqliteDal.DATABASE_NAME).length(), files[0].length());
		assertTrue(new File(LpgApp.backupDirectory(), "prefs").exists());
		// A timestamp at or after start proves that this backup recorded when it ran.
		assertTrue(new PrefsStore().getLong("_LastDataBackup") >= start);
	}

	/** Home's reminder (first run with patients) asks, and Yes backs up. */
	@Test
	public void homeReminderBacksUp() {
		addPatient("Durand");
		// With a patient stored and no earlier backup, Home asks for a backup while it is being
		// created.
		Robolectric.buildActivity(HomeActivity.class).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.alertTitleBackup), shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, backups().length);
		assertEquals(settings.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
	}

	/** FileDialog lists directories and the files with the filter's extensions, opens a directory, returns a file. */
	@Test
	public void fileDialogListsFilteredFilesAndReturnsTheTappedOne() throws Exception {
		File dir = new File(LpgApp.backupDirectory());
		File sub = new File(dir, "old");
		sub.mkdirs();
		// The fixture covers an uppercase extension, a .txt file, a name that only contains
		// .backup, and a backup file inside a subdirectory.
		for (String name : new String[] { "a.backup", "B.BACKUP", "notes.txt", "a.backup.txt", "old/c.backup" })
			new File(dir, name).createNewFile();
		Intent pick = click(R.id.btn_Restore);
		assertEquals(FileDialog.class.getName(), pick.getComponent().getClassName());
		FileDialog fd = Robolectric.buildActivity(FileDialog.class, pick).setup().get();
		// ".." comes first because the backup directory has a parent, then directories, then files
		// in Arrays.sort order. File ordering is case-sensitive here, so "B.BACKUP" (0x42) sorts
		// before "a.backup" (0x61). The extension match ignores case, so B.BACKUP is kept, while
		// notes.txt and a.backup.txt are dropped.
		assertEquals(List.of("..", "old/", "B.BACKUP", "a.backup"), items(fd));

		assertNull(tap(fd, "old/"));
		// After the tap the dialog shows "old": its parent plus its one matching file.
		assertEquals(List.of("..", "c.backup"), items(fd));
		Intent result = tap(fd, "c.backup");
		assertEquals(Activity.RESULT_OK, shadowOf(fd).getResultCode());
		// "RESULT_PATH" is the extra key FileDialog writes.
		assertEquals(new File(sub, "c.backup").getAbsolutePath(), result.getStringExtra("RESULT_PATH"));
	}

	/** Back up two patients, add a third, pick the backup in the file dialog: two patients and the prefs are back. */
	@Test
	public void restoreBringsBackTheBackedUpData() {
		addPatient("Durand");
		addPatient("Martin");
		click(R.id.btn_Backup);
		addPatient("Petit");
		// Changed after the backup, so that reading 1 after the restore shows the prefs were
		// restored too.
		new PrefsStore().putInt("_ShowCGU", 0);
		assertEquals(3, patients());

		FileDialog fd = Robolectric.buildActivity(FileDialog.class, click(R.id.btn_Restore)).setup().get();
		// One backup click was made, so backups()[0] is the only backup.
		restoreThroughSettings(tap(fd, backups()[0].getName()));
		assertEquals(settings.getString(R.string.backup_restored), ShadowToast.getTextOfLatestToast());
		assertEquals(2, patients());
		assertEquals(1, new PrefsStore().getInt("_ShowCGU"));
		addPatient("Petit");
		// Saving works again after the restore, so the restored database is usable.
		assertEquals(3, patients());
	}

	/** A text file renamed .backup, or a missing file, is refused with the error toast and changes nothing. */
	@Test
	public void restoreOfANonDatabaseFileShowsTheError() throws Exception {
		addPatient("Durand");
		File fake = new File(LpgApp.backupDirectory(), "lpg_fake.backup");
		FileWriter w = new FileWriter(fake);
		w.write("just some text, not a database\n");
		w.close();
		// The second file is never created, so it covers a path that does not exist.
		for (File f : new File[] { fake, new File(fake.getParent(), "gone.backup") }) {
			ShadowToast.reset();
			restoreThroughSettings(new Intent().putExtra("RESULT_PATH", f.getAbsolutePath()));
			// Both cases give the same error toast, and the patient count stays at 1.
			assertEquals("Error :false", ShadowToast.getTextOfLatestToast());
			assertEquals(1, patients());
		}
	}
}
