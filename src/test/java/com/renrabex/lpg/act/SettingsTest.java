/*
 * Tests the settings screen under Robolectric. Each test builds the activity with a doctor already
 * current, clicks a button through the click helper, and checks what followed: the intent started
 * next, the state left in LpgApp, or the dialog shown. Setup and teardown both empty
 * FileProvider's static cache and reset the current doctor, so file URIs and logins never carry
 * from one test into the next. The PDF tests also check that each asset was actually copied into
 * the external pdf folder before its URI was handed on.
 */
package com.renrabex.lpg.act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.doctor.DoctorViewActivity;

import app.backup.PrefsStore;
import app.model.Doctor;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen and its documents. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Makes this doctor current as a side effect and returns it. The e-mail set here is the
	 * recipient the consent-form test expects in EXTRA_EMAIL, so the two must change together.
	 */
	private static Doctor loggedIn() {
		Doctor d = new Doctor();
		d.setRecordId(1001);
		d.setCompany("Clinique du Parc");
		d.setName("Claire Martin");
		d.setEmail("claire.martin@clinic.example");
		LpgApp.setCurrentDoctor(d);
		return d;
	}

	/**
	 * Clicks the view, runs the main-looper work the click posted, then takes the next started
	 * intent from the shadow. The result is null when the click started nothing, which the offline
	 * check relies on. Each call consumes one intent from the queue.
	 */
	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	/** FileProvider keeps the first storage root it sees in a static cache; each test has its own root. */
	private static void clearFileProviderCache() throws Exception {
		// The private field is looked up by name, so a FileProvider that renames it makes this
		// throw NoSuchFieldException and fails every test in setUp.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * Stores 1 under _ShowCGU and English as the default language before any screen is built. The
	 * doctor must be current by the time a test builds its first activity.
	 */
	@Before
	public void setUp() throws Exception {
		clearFileProviderCache();
		new PrefsStore().putInt("_ShowCGU", 1);
		LpgApp.setLanguage("en");
		loggedIn();
	}

	/**
	 * LpgApp.setCurrentDoctor is a static call, so without this reset the doctor would stay
	 * current for whichever test runs next.
	 */
	@After
	public void tearDown() throws Exception {
		clearFileProviderCache();
		LpgApp.setCurrentDoctor(null);
	}

	/** Home -> Settings shows the app name; Logout clears the doctor, closes, and Home asks for the login. */
	@Test
	public void logoutFromSettingsMakesHomeAskForLogin() {
		// setup() runs create, start and resume. Pausing Home after the click leaves Settings in
		// front, so the later resume() is where the login dialog must appear.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		Intent toSettings = click(home.get(), R.id.btn_settings);
		assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
		home.pause();
		// Settings is built from the captured intent, so it sees whatever extras Home put on it.
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
		assertEquals("LPG 1.0", ((TextView) s.findViewById(R.id.tvApp)).getText().toString());
		assertEquals(DoctorViewActivity.class.getName(), click(s, R.id.btn_doctor).getComponent().getClassName());

		// The logout click's started intent is ignored. What counts is that Settings finishes and
		// the current doctor becomes null.
		click(s, R.id.btn_logout);
		assertTrue(s.isFinishing());
		assertNull(LpgApp.getCurrentDoctor());
		// The latest dialog is checked both for its type and for still being shown, so a login
		// dialog that opened and closed again would fail.
		home.resume();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Facebook and website open their addresses; Terms opens InfoActivity; Language opens the chooser and reloads on OK. */
	@Test
	public void linksTermsAndLanguage() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Intent fb = click(s, R.id.btn_facebook);
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals("https://www.facebook.com/examplecompany", fb.getDataString());
		Intent web = click(s, R.id.btn_website);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.product.example", web.getDataString());
		assertEquals(InfoActivity.class.getName(), click(s, R.id.btn_cgu).getComponent().getClassName());

		// getIntExtra defaults to 0 here, so a missing FROM_SETTINGS extra fails the check just as
		// a wrong value would.
		Intent lang = click(s, R.id.btn_Language);
		assertEquals(CountryChooseActivity.class.getName(), lang.getComponent().getClassName());
		assertEquals(1, lang.getIntExtra("FROM_SETTINGS", 0));
		// Opened from settings, OK only finishes with RESULT_OK and starts nothing. Reloading is
		// left to Settings.
		CountryChooseActivity c = Robolectric.buildActivity(CountryChooseActivity.class, lang).setup().get();
		c.findViewById(R.id.btnOK).performClick();
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertNull("no new Home from settings", shadowOf(c).getNextStartedActivity());

		// Delivers the chooser's result to Settings by hand. Settings must then finish and start a
		// new SettingsActivity.
		shadowOf(s).receiveResult(lang, Activity.RESULT_OK, null);
		assertTrue(s.isFinishing());
		assertEquals(SettingsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	/** The consent form in the current language is copied to the pdf folder and mailed to the doctor; offline, the network dialog. */
	@Test
	public void consentFormIsMailedToTheDoctorOrNetworkDialog() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Both languages run on the same open Settings instance, so a language change made while
		// the screen is showing must still pick the matching asset: fr gets one file, en the
		// other.
		for (String lang : new String[] { "fr", "en" }) {
			LpgApp.setLanguage(lang);
			String asset = lang.equals("fr") ? "droit_a_l_image_lpg.pdf" : "use_of_image.pdf";
			Intent chooser = click(s, R.id.btn_pdf);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser wraps the real send intent in EXTRA_INTENT. Its recipient array must
			// hold exactly the current doctor's address.
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertArrayEquals(new String[] { "claire.martin@clinic.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
			Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
			// The URI only has to end in /pdf/ plus the asset name. The file-length check below
			// proves the asset was copied and not just named.
			assertTrue(pdf.toString().endsWith("/pdf/" + asset));
			assertTrue(new File(LpgApp.getExternalDirectory("pdf"), asset).length() > 0);
		}

		ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports being offline. The click then starts
		// nothing, and the latest alert carries the network title.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(click(s, R.id.btn_pdf));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(s.getString(R.string.alertTitleNetwork), shadowOf(dialog).getTitle().toString());
	}

	/** The user documentation opens in the current language (English for one without its own), and the book too. */
	@Test
	public void documentationAndBookOpenAsPdf() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each row pairs a language code with the asset it must open. The kr row checks the
		// fallback file.
		String[][] cases = { { "de", "doc_lpg_scan_v1.4_de.pdf" }, { "fr", "doc_lpg_scan_v1.4_fr.pdf" },
				{ "kr", "doc_lpg_scan_v1.4_en.pdf" } };
		for (String[] c : cases) {
			LpgApp.setLanguage(c[0]);
			assertPdfView(click(s, R.id.btn_doc), c[1]);
		}
		assertPdfView(click(s, R.id.btn_book_pdf), "book.pdf");
	}

	/**
	 * Checks an ACTION_VIEW intent typed application/pdf whose data ends in /pdf/ plus the asset,
	 * using the data string as the failure message. It also checks that the copied file in the
	 * external pdf folder is non-empty.
	 */
	private static void assertPdfView(Intent view, String asset) {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getDataString(), view.getDataString().endsWith("/pdf/" + asset));
		assertTrue(new File(LpgApp.getExternalDirectory("pdf"), asset).length() > 0);
	}
}
