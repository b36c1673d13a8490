/*
 * Checks what exists once the application object is created from the manifest, before any activity
 * runs: it is an LpgApp, it is the static app context, the database file is present and a session
 * manager is set. The launcher is then built and its two spinners are checked for their default
 * values. A second test writes the sign-in library's shared preferences step by step and shows
 * that a saved default account is read back only once a parseable entry exists for the stored id.
 */
package com.renrabex.lpg.act;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;

import app.backup.LpgWorldSqliteDal;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.renrabex.lpg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application starts and the launcher shows its spinners; the stored sign-in account is read back. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartsAndLauncherShowsCountryAndLanguage() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof LpgApp);
		assertSame(app, LpgApp.getAppContext());
		// isFile proves that the database was created during application start, before any
		// activity ran.
		assertTrue(app.getDatabasePath(LpgWorldSqliteDal.DATABASE_NAME).isFile());
		assertNotNull(LpgApp.getSessionManager());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(CountryChooseActivity.class.getName(), launch.getComponent().getClassName());
		CountryChooseActivity screen = Robolectric.buildActivity(CountryChooseActivity.class, launch).setup().get();
		Spinner country = screen.findViewById(R.id.spinnerCountry), lang = screen.findViewById(R.id.spinnerLang);
		assertTrue(country.isShown() && lang.isShown());
		assertEquals("United States", country.getSelectedItem()); // the device locale, en-US
		assertEquals("English", lang.getSelectedItem());
		// Eight languages are offered; FirstRunTest maps the same eight positions to language
		// codes.
		assertEquals(8, lang.getCount());
	}

	@Test
	public void signInStoreReturnsTheDefaultAccountOrNull() {
		// Mode 0 is MODE_PRIVATE. This is the preferences file that Storage reads.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.signin", 0);
		Storage store = Storage.getInstance(RuntimeEnvironment.getApplication());
		assertNull(store.getSavedDefaultGoogleSignInAccount());
		// commit() writes synchronously, so the next read sees the value.
		prefs.edit().putString("defaultGoogleSignInAccount", "42").commit();
		assertNull(store.getSavedDefaultGoogleSignInAccount()); // an id without its account entry
		prefs.edit().putString("googleSignInAccount:42", "not json").commit();
		// An unparseable entry also yields null rather than an exception.
		assertNull(store.getSavedDefaultGoogleSignInAccount());
		// The entry key is the prefix googleSignInAccount: followed by the default id, so this
		// JSON is the account that the default id points to.
		prefs.edit().putString("googleSignInAccount:42", "{\"id\":\"42\",\"email\":\"doc@clinic.example\",\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"42\"}").commit();
		GoogleSignInAccount account = store.getSavedDefaultGoogleSignInAccount();
		assertEquals("42", account.getId());
		assertEquals("doc@clinic.example", account.getEmail());
	}
}
