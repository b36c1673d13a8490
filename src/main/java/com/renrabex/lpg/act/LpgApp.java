/*
 * Process-wide state holder: the application context, the logged-in doctor, the current patient
 * Visit, the SessionManager, and the current language and country strings, all read by activities
 * through static methods. onCreate must run first, since it sets appContext, which getAppContext,
 * the external-directory helpers and setLanguage rely on. It then starts the security provider
 * install, crash reporting, analytics, database creation and the session manager. The country and
 * language checks compare the stored strings with fixed names or codes and return false while
 * nothing is set.
 */
package com.renrabex.lpg.act;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renrabex.lpg.R;

import lib.analytics.tracking.Analytics;
import app.backup.SessionManager;
import app.backup.LpgWorldSqliteDal;
import app.model.Doctor;
import app.model.Visit;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		formUri = "http://reports.example/crashreportsviewer/acra-report/submit.php",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text
		)

public class LpgApp extends Application  {
	/**
	 * Assigned in onCreate; null until then.
	 */
	private static Context appContext;
	private static String logTag = "LpgApp";
	private static Doctor currentDoctor = null;
	private static Visit currentPatient = null;
	private static SessionManager sessionManager;
	/**
	 * Language code such as "fr", compared by isFrench and isLanguage and saved by LoginDialog
	 * after login.
	 */
	static String currentLanguage = null;
	/**
	 * A country display name as chosen in the LoginDialog spinner, e.g. "France".
	 */
	static String currentCountry = null;
 	
	/**
	 * getAppContext: returns Context
	 * 
	 * @return Context
	 */
	public static Context getAppContext() {
		return appContext;
	}
	/**
	 * backupDirectory: returns application backup directory path
	 * 
	 * @return String path
	 */
	public static String backupDirectory() {
		// Builds the "backup" subfolder under the root chosen by externalFilesRoot and creates it
		// if it does not yet exist.
		String root = externalFilesRoot();
		File backupDir = new File(root, "backup");
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		return backupDir.getAbsolutePath();
	}

	public static String getCountry() {
		return currentCountry;
	}
	/**
	 * getCurrentDoctor: returns the current Doctor from application context
	 * 
	 * @return Doctor
	 */	
	public static Doctor getCurrentDoctor() {
		// Each read logs the doctor's details, or "Doctor NULL" when nobody is logged in.
		if(currentDoctor!=null)
			currentDoctor.logDetails();
		else Log.i(logTag, "Doctor NULL");
		return currentDoctor;
	}
	/**
	 * getLanguage
	 * @return language code
	 */
	public static String getLanguage() {
		return currentLanguage;
	}	
	/**
	 * getCurrentPatient: returns the current Patient from application context
	 * 
	 * @return Visit
	 */	
	public static Visit getCurrentPatient() {
		if(currentPatient==null)
			Log.i(logTag, "Cannot get current patient : Patient NULL");
		return currentPatient;
	}
	/**
	 * getExternalDirectory: returns application external storage directory given a sub-directory name
	 * 
	 * @param dirName
	 * @return String path
	 */	
	public static String getExternalDirectory(String dirName) {
		String dirPath = null;
		// Uses the first external files directory reported and creates the subfolder on demand;
		// returns null when no directory is reported.
		File[] mediaStorageDirectories = ContextCompat.getExternalFilesDirs(LpgApp.appContext, null);
		if (mediaStorageDirectories != null && mediaStorageDirectories.length > 0) {
			File mediaStorageDirectory = new File(mediaStorageDirectories[0], dirName);			
			dirPath = mediaStorageDirectory.getAbsolutePath();
		}
		if (dirPath != null) {
			File dirFile = new File(dirPath);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
		}
		return dirPath;
	}	

	public static SessionManager getSessionManager() {
		return sessionManager;
	}	
	/**
	 * externalFilesRoot: returns root path application external storage 
	 * @return String path
	 */	
	private static String externalFilesRoot() {
		String result = null;
		File appFilesDir = null;
		File[] locations = ContextCompat.getExternalFilesDirs(LpgApp.appContext, null);
		// With a single location it is used; with more than one, index 0 is taken when primary
		// storage is removable, otherwise index 1, e.g. a second volume such as an SD card.
		if (locations.length > 0) {
			if (locations.length == 1) {
				appFilesDir = locations[0];
			} else {
				if (Environment.isExternalStorageRemovable()) {
					appFilesDir = locations[0];
				} else {
					appFilesDir = locations[1];
				}
			}
			if (appFilesDir != null) {
				result = appFilesDir.getAbsolutePath();
			}
		}
		return result;
	}
	
	public static Boolean isCanada() {
		Boolean isCA = false;
		if (getCountry() != null) {
			// The display name depends on the current default locale, which setLanguage changes,
			// so the stored country must have been read in the same locale to match.
			String sCA = Locale.CANADA.getDisplayCountry();
			isCA = (sCA.compareToIgnoreCase(getCountry()) == 0);
		}
		return isCA;
	}
	public static Boolean isFrance() {
		Boolean isFR = false;
		if (getCountry() != null) {
			// A fixed literal, compared ignoring case, so "FRANCE" also matches.
			String sFR = "France";
			isFR = (sFR.compareToIgnoreCase(getCountry()) == 0);
		}
		return isFR;
	}
	public static Boolean isFrench() {
		Boolean isFR = false;
		if (getLanguage() != null) {
			String sFR = "fr";
			// Exact, case-sensitive match: "FR" does not count as French here.
			isFR = (getLanguage().equals(sFR));
		}
		return isFR;
	} 
	public static Boolean isLanguage(String sLanguage) {
		Boolean isLang = false;
		if (getLanguage() != null) {
			isLang = (getLanguage().equals(sLanguage));
		}
		return isLang;
	}
	public static Boolean isUnitedStates() {
		Boolean isUS = false;
		if (getCountry() != null) {
			String sUS = Locale.US.getDisplayCountry();
			isUS = (sUS.compareToIgnoreCase(getCountry()) == 0);
		}
		return isUS;
	}
	public static void setCountry(String s) {
		currentCountry = s;		
	}	
	 
	
	/**
	 * setCurrentDoctor: set application context current Doctor
	 * 
	 * 
	 */	
	public static void setCurrentDoctor(Doctor d) {
		Log.i(logTag, "setCurrentDoctor");
		// Logs the doctor being replaced, not the new one.
		if(currentDoctor!=null) 
			currentDoctor.logDetails();
		else Log.i(logTag, "Doctor NULL");		
		currentDoctor = d;		
	} 
	/**
	 * setLanguage: stores the language code and applies it as the app locale
	 * @param s language code
	 */
	public static void setLanguage(String s) {
		currentLanguage = s;
		
		try {
			// Locale.setDefault also affects later display-name lookups such as isCanada,
			// isUnitedStates and LoginDialog's locale fallback. A null code throws in the Locale
			// constructor; it is caught and logged, and currentLanguage stays null.
			Locale locale = new Locale(currentLanguage);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;		
			// Updating the application's resources makes later getString calls on them return
			// strings in the new language.
			appContext.getResources().updateConfiguration(config, null);
		}
		catch(Exception e) {
			Log.e("SetCurrentLang", e.toString());
		}
	} 	
	
	
	/**
	 * setCurrentPatient: set application context current Patient
	 * 
	 * 
	 */	
	public static void setCurrentPatient(Visit v) {
		currentPatient = v;
	}
	
	
    private void setupActivityCallbacks() {
        // Installs the security provider asynchronously; on failure Google Play services shows a
        // notification for the error code.
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
				GoogleApiAvailability.getInstance().showErrorNotification(LpgApp.this, errorCode);
            }

            @Override
            public void onProviderInstalled() {
            }
        });
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so the static helpers and the code below can use the context.
		appContext = this;
 
		setupActivityCallbacks();
	       
        // acra Exception Handler
        ACRA.init(this);
        // Looks for crash reports pending from earlier runs as soon as the app starts.
        ACRA.getErrorReporter().checkReportsOnApplicationStart();	
        
		// analytics: logging off
    	Analytics.setLogEnabled(false);
        Analytics.init(this, "YOUR_ANALYTICS_API_KEY");
        
      
        // Runs during Application startup, before any activity is created.
        LpgWorldSqliteDal.createDatabase();
		
        sessionManager = new SessionManager(appContext);
         
	}
	

}
