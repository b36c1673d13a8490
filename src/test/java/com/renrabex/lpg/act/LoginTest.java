/*
 * Logs in through the LoginDialog that Home shows, against LoginBackendServer. The server is
 * started on a free port from a temp copy of stubs/doctors.csv, and its base URL replaces the
 * static LoginService.backendUrl until @After restores it. Fields are checked before any request
 * is made. A backend error text is shown on the password field. In France a stored doctor needs
 * access 1. Outside France a doctor is stored by email and checked locally at the next login. The
 * last test round-trips CryptHelper.
 */
package com.renrabex.lpg.act;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.backup.CryptHelper;
import app.backup.LoginService;
import app.backup.LpgWorldSqliteDal;
import app.backup.PrefsStore;
import app.model.Doctor;
import backend.LoginBackendServer;
import com.renrabex.lpg.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Logging in through LoginDialog on Home, against the login backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static final int USER = R.id.loginUsernameEditText, PASSWORD = R.id.loginPasswordEditText;
	private final String defaultBackend = LoginService.backendUrl;
	private LoginBackendServer server;
	private Path doctors;

	@Before
	public void startBackend() throws Exception {
		// Working on a temp copy keeps a test's appended lines out of stubs/doctors.csv.
		doctors = Files.createTempFile("doctors", ".csv");
		doctors.toFile().deleteOnExit();
		Files.copy(Paths.get("stubs/doctors.csv"), doctors, StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the OS choose a free port.
		server = LoginBackendServer.start(0, doctors);
		LoginService.backendUrl = server.getBaseUrl();
		LpgApp.setCurrentDoctor(null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the login task runs when clicked
	}

	@After
	public void stopBackend() {
		server.stop();
		LoginService.backendUrl = defaultBackend;
	}

	/** Home in the given country, the terms already shown. */
	private static HomeActivity home(String country) {
		PrefsStore prefs = new PrefsStore();
		// The country is given by its display name. _ShowCGU 1 keeps Home from opening the terms
		// page.
		prefs.putString("_Gallery_TabIndex", country);
		prefs.putInt("_ShowCGU", 1);
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private static LoginDialog logIn(HomeActivity home, String user, String password) {
		// Home shows this dialog when nobody is logged in.
		LoginDialog dialog = home.loginDialog;
		((EditText) dialog.findViewById(USER)).setText(user);
		((EditText) dialog.findViewById(PASSWORD)).setText(password);
		dialog.findViewById(R.id.loginBtn).performClick();
		// Idling delivers the login task's result to the dialog.
		shadowOf(getMainLooper()).idle();
		return dialog;
	}

	private static String error(LoginDialog dialog, int field) {
		CharSequence error = ((EditText) dialog.findViewById(field)).getError();
		// Returns null when the field has no error.
		return error == null ? null : error.toString();
	}

	private static String title(HomeActivity home) {
		// After a login the title names the doctor; after a logout it reverts to Home's own title.
		return home.getActionBar().getTitle().toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void newUserInFranceLogsInAsABackendDoctorThenWrongAndEmptyPasswordsAreRefused() {
		CountryChooseActivity chooser = Robolectric.buildActivity(CountryChooseActivity.class).setup().get();
		Spinner countries = chooser.findViewById(R.id.spinnerCountry);
		countries.setSelection(((ArrayAdapter<String>) countries.getAdapter()).getPosition("France"));
		((Spinner) chooser.findViewById(R.id.spinnerLang)).setSelection(0);
		chooser.findViewById(R.id.btnOK).performClick();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
				shadowOf(chooser).getNextStartedActivity()).setup();
		HomeActivity home = controller.get();
		Intent terms = shadowOf(home).getNextStartedActivity();
		// Validates the terms and returns the result; the alert then clicked is Home's Wi-Fi
		// warning, since Robolectric's default network is not Wi-Fi.
		Robolectric.buildActivity(InfoActivity.class, terms).setup().get().findViewById(R.id.checkBoxValidate).performClick();
		shadowOf(home).receiveResult(terms, Activity.RESULT_CANCELED, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Wi-Fi warning
		assertFalse(new LpgWorldSqliteDal().doctorIdExists("1001")); // only the backend knows her

		LoginDialog dialog = logIn(home, "1001", "secret1");
		assertFalse(dialog.isShowing());
		// The title joins the backend's clinic and name, then " / " and the city.
		assertEquals("Clinique du Parc Claire Martin / Paris", title(home));
		assertTrue(new LpgWorldSqliteDal().authenticateDoctor("1001", "secret1")); // stored with her password and access

		home.findViewById(R.id.btn_settings).performClick();
		// Home is paused while Settings runs. Logout finishes Settings, and resuming Home resets
		// the title and shows the dialog again.
		controller.pause();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		settings.findViewById(R.id.btn_logout).performClick();
		assertTrue(settings.isFinishing());
		controller.resume();
		assertEquals(home.getString(R.string.title_activity_home), title(home));

		LoginDialog again = home.loginDialog;
		assertTrue(again.isShowing());
		assertEquals("1001", ((EditText) again.findViewById(USER)).getText().toString()); // remembered
		logIn(home, "1001", "secret2");
		// The app's own message appears, not the backend's "Wrong password", so the now-stored
		// doctor's password is checked locally.
		assertEquals(home.getString(R.string.error_incorrect_password), error(again, PASSWORD));
		logIn(home, "1001", "");
		assertEquals(home.getString(R.string.error_field_required), error(again, PASSWORD));
		assertTrue(again.isShowing());
		assertNull(LpgApp.getCurrentDoctor());
	}

	@Test
	public void emptyFieldsAndShortPasswordsAreRefusedAndBackClosesHome() {
		HomeActivity home = home("France");
		// Empty fields are flagged before any request is made.
		LoginDialog dialog = logIn(home, "", "");
		assertEquals(home.getString(R.string.error_field_required), error(dialog, USER));
		assertEquals(home.getString(R.string.error_field_required), error(dialog, PASSWORD));
		logIn(home, "1001", "abc");
		assertNull(error(dialog, USER));
		// A three-character password is refused as invalid, and the user field's earlier error is
		// cleared.
		assertEquals(home.getString(R.string.error_invalid_password), error(dialog, PASSWORD));
		assertFalse(new LpgWorldSqliteDal().doctorIdExists("1001")); // the backend was not asked

		home.onBackPressed(); // Home itself ignores back
		assertFalse(home.isFinishing());
		// Back on the dialog closes it and finishes Home with it.
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		assertTrue(home.isFinishing());
	}

	@Test
	public void backendFailuresAreShownOnTheFields() {
		HomeActivity home = home("France");
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the network error appears before any request is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		LoginDialog dialog = logIn(home, "1001", "secret1");
		assertEquals(home.getString(R.string.error_network_not_available), error(dialog, PASSWORD));

		shadowOf(cm).setActiveNetworkInfo(network);
		logIn(home, "1001", "secret2");
		// The backend's error text is shown as it arrives.
		assertEquals("Wrong password", error(dialog, PASSWORD)); // the backend's error answer
		logIn(home, "9999", "secret1");
		assertEquals("Unknown doctor", error(dialog, PASSWORD));
		LoginService.backendUrl = server.getBaseUrl() + "/gone"; // no answer: no doctor
		logIn(home, "1001", "secret1");
		// When there is no answer, the error goes on the username field instead.
		assertEquals(home.getString(R.string.error_incorrect_username), error(dialog, USER));
		assertTrue(dialog.isShowing());
		assertFalse(new LpgWorldSqliteDal().doctorIdExists("1001"));
	}

	@Test
	public void inFranceTheStoredDoctorNeedsAccessOne() {
		HomeActivity home = home("France");
		LoginDialog dialog = logIn(home, "1003", "nope4321"); // right password, access 0
		assertEquals(home.getString(R.string.error_incorrect_password), error(dialog, PASSWORD));
		// The doctor is stored even though the login is refused.
		assertEquals("Lyon", new LpgWorldSqliteDal().getDoctor("1003").getCity()); // stored by id all the same
		assertTrue(dialog.isShowing());
		// one stored without an access value is refused too
		Doctor d = new Doctor();
		d.setRecordId(1005);
		// The doctor is stored with no access value at all.
		new LpgWorldSqliteDal().insertDoctorWithCredentials(d, "secret5", null);
		logIn(home, "1005", "secret5");
		assertEquals(home.getString(R.string.error_incorrect_password), error(dialog, PASSWORD));
	}

	@Test
	public void aPasswordWithReservedCharactersReachesTheBackendWhole() throws Exception {
		// Appends a doctor with access 1 whose password holds &, +, a space and %, characters that
		// change meaning once URL-encoded. The record is added after the server started, and the
		// login still succeeds.
		Files.write(doctors, "1004;s&cret+1 %;1;ana@clinic.example;Clinique Sud;Ana Roux;1 rue;13001;Marseille;France;+33\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		HomeActivity home = home("France");
		assertFalse(logIn(home, "1004", "s&cret+1 %").isShowing());
		assertEquals("Clinique Sud Ana Roux / Marseille", title(home));
	}

	@Test
	public void outsideFranceTheDoctorIsStoredByEmailAndKnownNextTime() {
		// Any country other than France uses the email as user name.
		HomeActivity home = home("United Kingdom");
		LoginDialog dialog = logIn(home, "tom.jones@clinic.example", "pass1234");
		assertFalse(dialog.isShowing());
		assertEquals("Riverside Clinic Tom Jones / London", title(home));
		assertTrue(new LpgWorldSqliteDal().doctorEmailExists("tom.jones@clinic.example"));

		LpgApp.setCurrentDoctor(null);
		LoginService.backendUrl = server.getBaseUrl() + "/gone"; // known locally: the backend is not asked
		HomeActivity next = home("United Kingdom");
		// The dialog is prefilled with the last user name.
		assertEquals("tom.jones@clinic.example", ((EditText) next.loginDialog.findViewById(USER)).getText().toString());
		LoginDialog again = logIn(next, "tom.jones@clinic.example", "other-password"); // checked against the stored one
		assertEquals(home.getString(R.string.error_incorrect_password), error(again, PASSWORD));
		assertNull(LpgApp.getCurrentDoctor());
		// The right password succeeds even though the backend URL gives no answer.
		assertFalse(logIn(next, "tom.jones@clinic.example", "pass1234").isShowing());
		assertEquals("Riverside Clinic Tom Jones / London", title(next));
	}

	@Test
	public void cryptHelperRoundTrip() throws Exception {
		CryptHelper crypt = new CryptHelper();
		for (String text : new String[] { "1001", "0123456789abcdef", "claire.martin@clinic.example é" }) {
			String hex = crypt.encodeHex(crypt.encrypt(text));
			// The output must be lowercase hex in whole groups of 32 digits, that is, whole
			// 16-byte blocks.
			assertTrue(hex, hex.matches("([0-9a-f]{32})+"));
			// The text with é checks that decrypt returns the UTF-8 bytes of the input.
			assertEquals(text, new String(crypt.decrypt(hex), StandardCharsets.UTF_8));
		}
	}
}
