/*
 * Tests the doctor screen against an in-process LoginBackendServer that serves a temporary copy of
 * stubs/doctors.csv. A saved e-mail can then be checked in three places: the current doctor in
 * LpgApp, the local SQLite row, and the CSV file the server writes back. setUp points
 * LoginService's static URL at the server, makes AsyncTasks run inline, and logs doctor 1001 in
 * through the backend. tearDown undoes the static changes and deletes the copy.
 */
package com.renrabex.lpg.act.doctor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import app.backup.LoginService;
import app.backup.LpgWorldSqliteDal;
import app.model.Doctor;
import app.model.DoctorLink;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.LoginBackendServer;

/** The doctor screen and the e-mail change sent to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DoctorViewTest {
	/**
	 * A per-test copy, so the server's writes never touch the stub file and each test starts from
	 * the same content.
	 */
	private Path data;
	private LoginBackendServer server;
	private String oldUrl;

	@Before
	public void setUp() throws Exception {
		data = Files.createTempFile("doctors", ".csv");
		Files.copy(Paths.get("stubs/doctors.csv"), data, StandardCopyOption.REPLACE_EXISTING);
		server = LoginBackendServer.start(0, data);
		// backendUrl is a static field read by every LoginService, so the previous value is kept
		// here and put back in tearDown.
		oldUrl = LoginService.backendUrl;
		LoginService.backendUrl = server.getBaseUrl();
		// Runs each AsyncTask body on the calling thread, so the work behind a save finishes
		// within the click and the looper idle that follows it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// logged in as the login dialog does it: details from the backend, stored locally, set in LpgApp
		DoctorLink link = new LoginService().readDoctorDetails("1001", "secret1", false);
		// The password and access level go in with the doctor, so the local row matches what the
		// backend returned for 1001.
		new LpgWorldSqliteDal().insertDoctorWithCredentials(link.getDoctor(), link.getPassword(), link.getDoctor().getAccess());
		LpgApp.setCurrentDoctor(link.getDoctor());
	}

	@After
	public void tearDown() throws Exception {
		// The server is stopped before its data file is deleted, and the static URL and current
		// doctor are restored so later tests start clean.
		server.stop();
		LoginService.backendUrl = oldUrl;
		LpgApp.setCurrentDoctor(null);
		Files.delete(data);
	}

	private static String text(DoctorViewActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Types the address and clicks Save. Idling the main looper then delivers whatever the save
	 * posted, such as the toast or the network dialog.
	 */
	private static void save(DoctorViewActivity a, String email) {
		((TextView) a.findViewById(R.id.etEmail)).setText(email);
		a.findViewById(R.id.btnSave).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void showsTheDoctorAndSavesTheNewEmail() throws Exception {
		DoctorViewActivity a = Robolectric.buildActivity(DoctorViewActivity.class).setup().get();
		assertEquals("Clinique du Parc", text(a, R.id.tvCompany));
		assertEquals("Claire Martin", text(a, R.id.tvName));
		assertEquals("12 rue des Fleurs", text(a, R.id.tvAddress));
		assertEquals("75001", text(a, R.id.tvZip));
		assertEquals("Paris", text(a, R.id.tvCity));
		assertEquals("France", text(a, R.id.tvCountry));
		assertEquals("+33 1 00 00 00 01", text(a, R.id.tvPhone));
		assertEquals("claire.martin@clinic.example", text(a, R.id.etEmail));

		save(a, "claire+lpg@new.example");
		// A successful save must reach three places: the app's current doctor, the local row
		// (other fields such as the phone kept), and the backend file, where the old address must
		// no longer appear.
		assertEquals(a.getString(R.string.doctor_view_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("claire+lpg@new.example", LpgApp.getCurrentDoctor().getEmail());
		Doctor stored = new LpgWorldSqliteDal().getDoctor("1001");
		assertEquals("claire+lpg@new.example", stored.getEmail());
		assertEquals("+33 1 00 00 00 01", stored.getPhone());
		String file = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
		assertTrue(file.contains("1001;secret1;1;claire+lpg@new.example;Clinique du Parc"));
		assertFalse(file.contains("claire.martin@"));
	}

	/** A refusal (unknown id) shows the error; no network shows the network dialog; neither changes anything. */
	@Test
	public void refusalOrNoNetworkChangesNothing() throws Exception {
		// A copy of doctor 1001 stored locally under id 9999, an id the backend refuses. Its
		// e-mail must stay unchanged both in the app and in the local row.
		Doctor unknown = new LpgWorldSqliteDal().getDoctor("1001");
		unknown.setRecordId(9999);
		new LpgWorldSqliteDal().insertDoctor(unknown);
		LpgApp.setCurrentDoctor(unknown);
		// Snapshot of the backend file, compared byte for byte at the end to prove neither save
		// reached it.
		byte[] before = Files.readAllBytes(data);
		DoctorViewActivity a = Robolectric.buildActivity(DoctorViewActivity.class).setup().get();
		save(a, "x@new.example");
		assertEquals(a.getString(R.string.doctor_view_save_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("claire.martin@clinic.example", LpgApp.getCurrentDoctor().getEmail());
		assertEquals("claire.martin@clinic.example", new LpgWorldSqliteDal().getDoctor("9999").getEmail());

		// A fresh screen for doctor 1001 with the network off. The toast list is reset first, so
		// the null check below shows that this second save raised no toast.
		LpgApp.setCurrentDoctor(new LpgWorldSqliteDal().getDoctor("1001"));
		a = Robolectric.buildActivity(DoctorViewActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowToast.reset();
		save(a, "y@new.example");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.alertTitleNetwork), shadowOf(dialog).getTitle().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("claire.martin@clinic.example", new LpgWorldSqliteDal().getDoctor("1001").getEmail());
		assertArrayEquals(before, Files.readAllBytes(data));
	}
}
