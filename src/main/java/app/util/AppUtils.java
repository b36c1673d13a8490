package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Small static helpers: units, network state, assets, app name, string arrays and ages.
 */
public class AppUtils {
	private static final String logTag = "AppUtils";

	/** Converts dp to pixels for the device density. */
	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/** Converts pixels to dp for the device density. */
	public static float pxToDp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	private static NetworkInfo activeNetwork(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/** True when a network connection is up. */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** True when the connection that is up is Wi-Fi. */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Copies assets/asset to destDir/asset. Returns false if the copy failed. */
	public static boolean copyAssetFile(Context context, String asset, String destDir) {
		try {
			InputStream in = context.getAssets().open(asset);
			OutputStream out = new FileOutputStream(new File(destDir, asset));
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			Log.e(logTag, "copyAssetFile " + asset + ": " + e);
			return false;
		}
	}

	/** The application label followed by the version name, e.g. "App 1.2". */
	public static String getAppName(Context context) {
		PackageManager pm = context.getPackageManager();
		String name = context.getApplicationInfo().loadLabel(pm).toString();
		try {
			String version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
			if (version != null) name += " " + version;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(logTag, e.toString());
		}
		return name;
	}

	/** A copy of the array without the entry at index; later entries move down by one. */
	public static String[] removeElement(String[] items, int index) {
		String[] result = new String[items.length - 1];
		System.arraycopy(items, 0, result, 0, index);
		System.arraycopy(items, index + 1, result, index, items.length - index - 1);
		return result;
	}

	/** The entries of a followed by those of b; a null array counts as empty. */
	public static String[] concat(String[] a, String[] b) {
		if (a == null) return b;
		if (b == null) return a;
		String[] result = new String[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** Index of the first item that starts with prefix; -1 if none does or prefix is null or empty. */
	public static int indexOfPrefix(String prefix, String[] items) {
		if (prefix == null || prefix.length() == 0) return -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i].startsWith(prefix)) return i;
		}
		return -1;
	}

	/** Age in whole years today of someone born on date. */
	public static int getAgeFromDate(Date date) {
		Calendar birth = Calendar.getInstance();
		birth.setTime(date);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) age--;
		return age;
	}
}
