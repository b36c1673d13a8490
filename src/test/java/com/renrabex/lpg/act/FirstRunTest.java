/*
 * Covers CountryChooseActivity in both of its modes and Home's one-time terms of use. Without the
 * FROM_SETTINGS extra, the Cancel button is gone and OK stores the choice, starts Home and
 * finishes. With it, Cancel is visible and OK returns RESULT_OK without starting anything. The
 * choice is kept in PrefsStore under _Gallery_TabIndex (country name) and _Gallery_SubCatIndex
 * (language code). Home starts InfoActivity for a result, and once that result is delivered it
 * warns unless the active network is Wi-Fi.
 */
package com.renrabex.lpg.act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import app.backup.PrefsStore;
import com.renrabex.lpg.R;

import java.io.InputStream;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Country and language, then the terms of use shown once from Home. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Before
	public void loggedOut() {
		// Each test starts logged out.
		LpgApp.setCurrentDoctor(null);
	}

	private static CountryChooseActivity chooser(boolean fromSettings) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountryChooseActivity.class);
		// The FROM_SETTINGS extra selects the mode that returns to Settings.
		if (fromSettings) intent.putExtra("FROM_SETTINGS", 1);
		return Robolectric.buildActivity(CountryChooseActivity.class, intent).setup().get();
	}

	private static void choose(Activity screen, String country, int language) {
		Spinner countries = screen.findViewById(R.id.spinnerCountry);
		for (int i = 0; i < countries.getCount(); i++)
			if (country.equals(countries.getItemAtPosition(i))) countries.setSelection(i);
		assertEquals(country, countries.getSelectedItem());
		((Spinner) screen.findViewById(R.id.spinnerLang)).setSelection(language);
	}

	@Test
	public void firstRunStoresFranceAndFrenchAndOpensHome() {
		CountryChooseActivity screen = chooser(false);
		assertEquals(View.GONE, screen.findViewById(R.id.btnCancel).getVisibility());
		choose(screen, "France", 0);
		screen.findViewById(R.id.btnOK).performClick();

		PrefsStore prefs = new PrefsStore();
		// The country's name and the language code land under these keys; other tests set the same
		// keys directly to pick a country or language.
		assertEquals("France", prefs.getString("_Gallery_TabIndex"));
		assertEquals("fr", prefs.getString("_Gallery_SubCatIndex"));
		assertTrue(LpgApp.isFrance() && LpgApp.isFrench());
		// Choosing French also changes the JVM's default locale.
		assertEquals(Locale.FRENCH.getLanguage(), Locale.getDefault().getLanguage());
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void fromSettingsEveryLanguageMapsBothWaysAndCountriesMatchTheAppsRules() {
		String[] codes = { "fr", "en", "it", "nl", "es", "de", "pl", "ko" };
		// For i 0 to 7 the country is France with language position i. For i 8 and 9 it is Canada
		// and then the United States, both with position 1 (English).
		// getDisplayCountry(Locale.ENGLISH) gives the labels the spinner shows.
		for (int i = 0; i < 10; i++) { // every language with France, then Canada and the US in English
			String country = i < 8 ? "France" : (i == 8 ? Locale.CANADA : Locale.US).getDisplayCountry(Locale.ENGLISH);
			int language = i < 8 ? i : 1;
			CountryChooseActivity screen = chooser(true);
			assertEquals(View.VISIBLE, screen.findViewById(R.id.btnCancel).getVisibility());
			choose(screen, country, language);
			screen.findViewById(R.id.btnOK).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			assertNull(shadowOf(screen).getNextStartedActivity()); // back to Settings, not Home
			// For example, i = 4 picks position 4, which must store "es".
			assertEquals(codes[language], LpgApp.getLanguage());
			// Each round makes exactly one of the three country checks true.
			assertEquals(i < 8, LpgApp.isFrance());
			assertEquals(i == 8, LpgApp.isCanada());
			assertEquals(i == 9, LpgApp.isUnitedStates());

			// A new instance reads the stored choice back into both spinners.
			CountryChooseActivity again = chooser(true); // the stored choice is shown again
			assertEquals(language, ((Spinner) again.findViewById(R.id.spinnerLang)).getSelectedItemPosition());
			assertEquals(country, ((Spinner) again.findViewById(R.id.spinnerCountry)).getSelectedItem());
			again.findViewById(R.id.btnCancel).performClick();
			// Cancel returns RESULT_CANCELED and finishes the activity.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
			assertTrue(again.isFinishing());
		}
	}

	private static String shownTitle(AlertDialog before) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog appeared after before, when there is no dialog at all, or
		// when it is no longer showing.
		return d == before || d == null || !d.isShowing() ? null : shadowOf(d).getTitle().toString();
	}

	@Test
	public void homeShowsFrenchTermsOnceAndWarnsWithoutWifi() throws Exception {
		// The French language code alone selects the French terms page.
		new PrefsStore().putString("_Gallery_SubCatIndex", "fr");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The flag is already 1 once Home is created, before the terms are accepted.
		assertEquals(1, new PrefsStore().getInt("_ShowCGU"));
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		// This is the request code Home uses for the terms page.
		assertEquals(9563, started.requestCode);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started.intent).setup().get();
		assertEquals("file:///android_asset/cgu_2017_fr.html", shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
		try (InputStream page = info.getAssets().open("cgu_2017_fr.html")) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Conditions générales d'utilisation"));
		}

		info.onBackPressed(); // read and accept first
		// Back before the box is ticked shows the alert and keeps the page open.
		assertEquals(info.getString(R.string.alertTitleCheckCGU), shownTitle(null));
		assertFalse(info.isFinishing());
		AlertDialog accept = ShadowAlertDialog.getLatestAlertDialog();
		accept.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Ticking the validation box is what finishes InfoActivity.
		info.findViewById(R.id.checkBoxValidate).performClick();
		assertTrue(info.isFinishing());

		// Passing the result back to Home makes it check the network next.
		shadowOf(home).receiveResult(started.intent, shadowOf(info).getResultCode(), null);
		assertEquals(home.getString(R.string.warning_title), shownTitle(accept)); // Robolectric's network is mobile data

		// Started intents are recorded application-wide, so earlier ones are cleared before the
		// second Home is checked.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity()); // shown once
	}

	@Test
	public void otherLanguagesGetEnglishTermsAndWifiGivesNoWarning() {
		// Any language other than French, here German, gets the English terms.
		new PrefsStore().putString("_Gallery_SubCatIndex", "de");
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Makes the active network a connected Wi-Fi network, so no warning is expected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent started = shadowOf(home).getNextStartedActivity();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
		assertEquals("file:///android_asset/cgu_20141023_en.html", shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
		info.findViewById(R.id.checkBoxValidate).performClick();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The warning also stays away when the terms page returns RESULT_CANCELED.
		shadowOf(home).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertNull(shownTitle(before));
	}
}
