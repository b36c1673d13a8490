/*
 * Saves and restores one integer preference, "_ShowCGU", between the app's private shared
 * preferences and a text file named "prefs" in a given directory. exportPrefs writes one
 * "key,value" record; importPrefs reads lines back and hands each two-field line to applyPref,
 * which stores only that key. Each getter and setter reopens the same preferences file, and
 * setters commit before returning.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrabex.lpg.act.LpgApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * quick and dirty hard-coded store for preferences used to save settings
 * from shared preferences
 *
*/
public class PrefsStore {


	public static String exportPrefs(File dir) {
		PrefsStore store = new PrefsStore();
		File prefsFile;
		String savePath = null;
		try {
			prefsFile = new File(dir, "prefs");
			FileWriter writer = new FileWriter(prefsFile);

			try {
				// The record ends with "\r" alone, which BufferedReader.readLine still treats as a
				// line end on import. An unset value is written as 0.
				writer.append(String.format("%s,%d\r", "_ShowCGU",store.getIntOrDefault("_ShowCGU",0)));
				writer.flush();
			} finally {
				writer.close();
			}

			// Stays null when writing fails, so callers get null instead of a path.
			savePath = prefsFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();

		}
		return savePath;
	}

	public static void importPrefs(File prefsFile) {
		PrefsStore store = new PrefsStore();
		// A missing file is a silent no-op.
		if (!prefsFile.exists()) return;
		try {
			InputStream in = new FileInputStream(prefsFile);
			InputStreamReader inReader = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(inReader);


			try {
				String line = "";
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split(",");

					// Only lines with exactly one comma are applied; "a,b,c" or a bare "a" is
					// ignored.
					if ((fields != null) && (fields.length == 2)) {
						store.applyPref(fields[0], fields[1]);
					}

				}
			} finally {
				reader.close();
				inReader.close();
			}


		} catch (IOException e) {

			e.printStackTrace();

		}
	}

	private void applyPref(String key, String value) {
		if ("_ShowCGU".equals(key)) {
			// A non-numeric value throws NumberFormatException, which the IOException handler does
			// not catch, so it leaves importPrefs.
			putInt(key, Integer.parseInt(value));
		}
	}

	//region public methods to manage content values
	public int getInt(String key) {
		SharedPreferences pref = LpgApp.getAppContext().getSharedPreferences("LpgPrefs", Context.MODE_PRIVATE);
		// A missing key reads as 0, the same as a stored 0; contains tells the two apart.
		return pref.getInt(key, 0);
	}

	public int getIntOrDefault(String key, int defaultValue) {
		SharedPreferences pref = LpgApp.getAppContext().getSharedPreferences("LpgPrefs", Context.MODE_PRIVATE);
		return pref.getInt(key, defaultValue);
	}

	public long getLong(String key) {
		SharedPreferences pref = LpgApp.getAppContext().getSharedPreferences("LpgPrefs", Context.MODE_PRIVATE);
		return pref.getLong(key, 0);
	}

	public String getString(String key) {
		SharedPreferences pref = LpgApp.getAppContext().getSharedPreferences("LpgPrefs", Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}

	public void putInt(String key, int value) {
		SharedPreferences pref = LpgApp.getAppContext().getSharedPreferences("LpgPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		// commit writes before returning, so a read right after sees the new value.
		editor.commit();
	}

	public void putLong(String key, long value) {
		SharedPreferences pref = LpgApp.getAppContext().getSharedPreferences("LpgPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public void putString(String key, String value) {
		SharedPreferences pref = LpgApp.getAppContext().getSharedPreferences("LpgPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public boolean contains(String key) {
		SharedPreferences pref = LpgApp.getAppContext().getSharedPreferences("LpgPrefs", Context.MODE_PRIVATE);
		return pref.contains(key);

	}
	//endregion

}
